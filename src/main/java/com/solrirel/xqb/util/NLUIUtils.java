/*
 * Static helpers that show a toast, an alert, a progress-style message, a two-button confirm and a
 * list picker, plus a dip-to-pixel conversion. Each dialog is built from the given Context and
 * shown at once. Only showMessage and showListDialog return their dialog, and the caller must
 * close the progress one itself.
 */
package com.solrirel.xqb.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.util.List;

public class NLUIUtils {

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void alert(Context context, String text) {
        new AlertDialog.Builder(context).setMessage(text).setPositiveButton("确定", null).show();
    }

    /**
     * 显示一个提示框（已显示），调用者负责关闭
     */
    public static Dialog showMessage(Context context, String text) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(text);
        dialog.show();
        return dialog;
    }

    public static int dip2px(Context context, int dip) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 3 dip at
        // density 1.5 gives 4.5 + 0.5 = 5.0, which becomes 5; plain truncation would give 4.
        return (int) (dip * scale + 0.5f);
    }

    /**
     * 两个按钮的确认框，listener 对应第二个按钮
     */
    public static void confirm(Context context, String title, String message, String[] btnTxt,
                               final View.OnClickListener listener) {
        // btnTxt[0] labels the negative button, which only closes the dialog, and btnTxt[1] labels
        // the positive one, so the array needs at least two entries.
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setNegativeButton(btnTxt[0], null)
                .setPositiveButton(btnTxt[1], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog's button has no View to pass on, so the listener receives
                        // null and must not use its argument.
                        listener.onClick(null);
                    }
                }).show();
    }

    public static Dialog showListDialog(Context context, String title, List<String> items,
                                        final AdapterView.OnItemClickListener listener) {
        final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title)
                .setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items), null)
                .create();
        // The item listener is attached to the ListView after create(), because setAdapter was
        // given no listener. The dialog is dismissed before the caller's handler runs, so a
        // handler that opens another screen does not leave the list showing.
        dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                listener.onItemClick(parent, view, position, id);
            }
        });
        dialog.show();
        return dialog;
    }
}
