/*
 * FragmentActivity base with the same request bookkeeping: tasks in pendingRequestList are
 * cancelled and cleared in onStop, and removeLatestRequestTask drops the newest one once it
 * finishes.
 */
package com.solrirel.xqb.forum;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class NLFragmentActivity extends FragmentActivity {
    protected List<AsyncTask> pendingRequestList = new ArrayList<AsyncTask>();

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


    /**
     * onResume and onPause only delegate to FragmentActivity.
     */
    public void onResume() {
        super.onResume();
    }

    public void onPause() {
        super.onPause();
    }
}
