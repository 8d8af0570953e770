/*
 * Activity that only inflates xqb_activity_new_forum after the superclass onCreate; all screen
 * behaviour comes from that layout.
 */
package com.solrirel.xqb.forum;

import android.os.Bundle;

import com.solrirel.xqb.R;

/**
 * Hosts NewForumFragment, which its layout holds.
 */
public class NewForumActivity extends NLFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xqb_activity_new_forum);
    }
}
