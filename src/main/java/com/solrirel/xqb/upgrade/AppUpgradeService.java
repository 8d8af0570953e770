/*
 * Runs as a started service that downloads the newest apk for the app's channel and then opens the
 * system installer on the downloaded file. onStartCommand builds a GET request and hands it to an
 * XQHttRequestTask with a file parser. The task's post handler either starts the install activity
 * or logs the failure. Both branches call stopSelf, so the service ends once the download settles.
 */
package com.solrirel.xqb.upgrade;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.solrirel.xqb.AppContext;
import com.solrirel.xqb.XQHttRequestTask;
import com.solrirel.xqb.XQHttpClient;
import com.solrirel.xqb.util.ServerUrls;

import java.io.File;

/**
 * Downloads the latest apk of this app's channel and hands it to the package installer.
 */
public class AppUpgradeService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only, so bindService cannot connect to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The channel held by AppContext decides which apk URL is requested.
        XQHttpClient.XQRequest request = XQHttpClient.XQRequest.create()
                .setUrl(ServerUrls.downloadLatestApkURL(AppContext.instance.getChannel()))
                .setMethod("GET");
        XQHttRequestTask<File> requestTask = new XQHttRequestTask<File>(new XQHttpClient.FileResponseParser());
        requestTask.setOnPostHandler(new XQHttRequestTask.OnPostHandler<File>() {
            @Override
            public void onSuccess(XQHttpClient.Result<File> result) {
                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                installIntent.setDataAndType(Uri.fromFile(result.getData()),
                        "application/vnd.android.package-archive");
                // This flag is required because the activity is started from a Service context,
                // which has no task of its own.
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(installIntent);
                stopSelf();
            }

            @Override
            public void onFailure(XQHttpClient.Result<File> result) {
                Log.d(AppUpgradeService.class.getName(), "Fail to download the latest apk");
                stopSelf();
            }
        });
        requestTask.execute(request);
        // With START_NOT_STICKY, a process killed mid-download is not restarted, so no download
        // resumes until something starts the service again.
        return START_NOT_STICKY;
    }
}
