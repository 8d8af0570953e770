package com.solrirel.xqb.common;

import android.content.Context;
import android.widget.Toast;

public class UIHelper {

    public static void ToastMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
