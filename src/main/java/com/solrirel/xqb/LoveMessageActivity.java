/*
 * Hosts the MessageCenterFragment declared in the layout and calls its onSelected once onCreate
 * has returned, by posting the call to the main thread; onStop also forwards to the fragment.
 */
package com.solrirel.xqb;

import android.os.Bundle;
import android.os.Handler;

import com.solrirel.xqb.forum.MessageCenterFragment;
import com.solrirel.xqb.forum.NLFragmentActivity;

public class LoveMessageActivity extends NLFragmentActivity {

    private MessageCenterFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nl_activity_love_message_center);
        fragment =
                (MessageCenterFragment) getSupportFragmentManager().findFragmentById(
                        R.id.nl_love_message_center_fragment);
        // Posting delays onSelected until the current main-loop message, which includes this
        // onCreate, has finished.
        Handler uiThread = new Handler();
        uiThread.post(new Runnable() {
            @Override
            public void run() {
                fragment.onSelected();
            }
        });
    }
    
    @Override
    public void onStop(){
        super.onStop();
        // The fragment's onStop is called directly here, in addition to the call the fragment
        // manager makes itself.
        fragment.onStop();
    }
}
