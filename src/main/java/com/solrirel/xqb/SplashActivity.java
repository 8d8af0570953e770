/*
 * A launch screen that shows a dialog for overriding the server address when the application
 * meta-data "debuggable" is true; otherwise it moves on at once. Every route ends in init, which
 * refreshes the login user in AppContext, starts StartActivity and finishes, so the splash is left
 * off the back stack.
 */
package com.solrirel.xqb;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.solrirel.xqb.util.CommonUtil;
import com.solrirel.xqb.util.ServerUrls;

public class SplashActivity extends Activity {

    public static final String TAG = SplashActivity.class.getSimpleName();

    private Dialog configDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xqb_activity_splash);
        showConfigDialog();
    }

    private void init() {
        // 获取最新的登录用户
        ((AppContext) getApplicationContext()).getNewLoginUser();
        Intent intent = new Intent(this, StartActivity.class);
        startActivity(intent);
        finish();
    }

    private void showConfigDialog() {
        // The value is read from the manifest meta-data and unboxed by the if below.
        Boolean debuggable = (Boolean) CommonUtil.getApplicationMetaData(this, "debuggable");
        Log.d(TAG, "debuggable: " + debuggable);
        if (debuggable) {
            configDialog = new Dialog(this);
            configDialog.setTitle("配置");
            configDialog.setContentView(R.layout.xqb_app_config_dialog);
            View cancelBtn = configDialog.findViewById(R.id.cancelBtn);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel keeps the current server address but still continues to
                    // StartActivity.
                    init();
                }
            });

            View confirmBtn = configDialog.findViewById(R.id.confirmBtn);
            confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText ipAddressView = (EditText) configDialog.findViewById(R.id.ipAddress);
                    String serverIp = ipAddressView.getText().toString();
                    if (serverIp != null && serverIp.trim().length() > 0) {
                        if(!serverIp.startsWith("http://") && !serverIp.startsWith("https://")){
                            // SERVER_IP is a static field, so the new value lasts for the rest of
                            // the process.
                            ServerUrls.SERVER_IP = "http://" + serverIp;
                        }else{
                            ServerUrls.SERVER_IP = serverIp;
                        }
                    }
                    init();
                }
            });
            configDialog.show();
        } else {
            init();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
