/*
 * Base activity that keeps its running request tasks in pendingRequestList. Their handlers remove
 * them either as the newest entry or by reference, and onStop cancels and forgets them all.
 */
package com.solrirel.xqb.forum;

import android.app.Activity;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class NLActivity extends Activity{
    protected List<AsyncTask> pendingRequestList = new ArrayList<AsyncTask>();

    /**
     * cancel(true) also interrupts tasks already running, and clearing the list afterwards leaves
     * nothing for the remove methods to find.
     */
    public void onStop() {
        super.onStop();

        for( AsyncTask task : pendingRequestList){
            task.cancel(true);
        }

        pendingRequestList.clear();
    }

    public void removeLatestRequestTask(){
        if(pendingRequestList.isEmpty())
            return;
        pendingRequestList.remove(pendingRequestList.size() - 1);
    }

    public void removeRequestTask(AsyncTask asyncTask){
        if(pendingRequestList.isEmpty())
            return;
        pendingRequestList.remove(asyncTask);
    }


    public void onResume() {
        super.onResume();
    }

    public void onPause() {
        super.onPause();
    }
}
