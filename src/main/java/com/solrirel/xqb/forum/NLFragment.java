/*
 * Fragment base that keeps its running request tasks in pendingRequestList, cancels and clears
 * them all when the fragment stops, and lets a finishing handler drop the newest entry.
 */
package com.solrirel.xqb.forum;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class NLFragment extends Fragment {
    private static final String TAG = NLFragment.class.getSimpleName();
    protected List<AsyncTask> pendingRequestList = new ArrayList<AsyncTask>();

    public void onStop() {
        super.onStop();

        for( AsyncTask task : pendingRequestList){
            task.cancel(true);
        }

        pendingRequestList.clear();
    }

    /**
     * The empty check stops remove(-1) from throwing after onStop has cleared the list.
     */
    public void removeLatestRequestTask(){
        if(pendingRequestList.isEmpty())
            return;
        pendingRequestList.remove(pendingRequestList.size() - 1);
    }
}
