/*
 * Started service that polls for notifications through a Handler. onStartCommand cancels any
 * pending check and runs one at once. Each run posts itself again a minute later, until onDestroy
 * removes it. When no token is stored a run is skipped but still rescheduled. On success the
 * request's start time becomes the next since value, and a non-empty summary is handed to
 * MainActivity as JSON.
 */
package com.solrirel.xqb.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.solrirel.xqb.AppContext;
import com.solrirel.xqb.MainActivity;
import com.solrirel.xqb.MessageResult;
import com.solrirel.xqb.XQHttRequestTask;
import com.solrirel.xqb.XQHttpClient;
import com.solrirel.xqb.common.StringUtils;
import com.solrirel.xqb.util.GsonUtil;
import com.solrirel.xqb.util.ServerUrls;

import java.util.Date;
import java.util.Map;

/**
 * While a login token is stored, asks the server every minute for the notifications that arrived
 * since the previous check, and hands a non-empty summary to MainActivity.
 */
public class NewMessageMonitorService extends Service {

    private static final long CHECK_INTERVAL = 60 * 1000;

    /**
     * Created with the service on the main thread, so checkTask and its rescheduling run there.
     */
    private final Handler handler = new Handler();

    /**
     * Time of the previous successful check; 0 before the first one.
     */
    private long since;

    private final Runnable checkTask = new Runnable() {
        @Override
        public void run() {
            checkNotification();
            // Rescheduling follows every check whatever its outcome, so polling continues while
            // logged out.
            handler.postDelayed(this, CHECK_INTERVAL);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removing the pending run first keeps repeated start commands from stacking several
        // polling loops.
        handler.removeCallbacks(checkTask);
        checkTask.run();
        // START_STICKY asks the system to recreate the service after it is killed, and that
        // restarts polling.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(checkTask);
        super.onDestroy();
    }

    private void checkNotification() {
        String token = AppContext.instance.getLoginToken();
        if (StringUtils.isEmpty(token)) {
            return;
        }
        // Captured before the request is sent, so messages that arrive while it is in flight fall
        // into the next window.
        final long now = new Date().getTime();
        XQHttpClient.XQRequest request = XQHttpClient.XQRequest.create()
                .setUrl(ServerUrls.getMobileNotification())
                .addPara("token", token)
                .addPara("since", "" + (since == 0 ? now - 24 * 3600 * 1000 : since))
                .setMethod("GET");
        XQHttRequestTask<String> requestTask = new XQHttRequestTask<String>(new XQHttpClient.StringResponseParser());
        requestTask.setOnPostHandler(new XQHttRequestTask.OnPostHandler<String>() {
            @Override
            public void onSuccess(XQHttpClient.Result<String> result) {
                since = now;
                // A plain Gson with no Map deserializer registered, so content's values keep
                // Gson's default forms and summary comes back as a Map.
                MessageResult messageResult = new GsonBuilder().create()
                        .fromJson(result.getData(), MessageResult.class);
                Map<String, Object> summary = (Map<String, Object>) messageResult.getContent().get("summary");
                if (summary != null && summary.size() > 0) {
                    Intent intent = new Intent(NewMessageMonitorService.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("from", "message_monitor");
                    intent.putExtra("content", GsonUtil.toJSON(summary));
                    startActivity(intent);
                }
            }

            @Override
            public void onFailure(XQHttpClient.Result<String> result) {
                // since is left unchanged, so the next check asks for the same window again.
                Log.d(NewMessageMonitorService.class.getName(), "Fail to get notification summary");
            }
        });
        requestTask.execute(request);
    }
}
