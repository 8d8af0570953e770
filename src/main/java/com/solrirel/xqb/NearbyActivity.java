/*
 * Activity that only inflates xqb_activity_nearby after the superclass onCreate; all screen
 * behaviour comes from that layout.
 */
package com.solrirel.xqb;

import android.os.Bundle;

import com.solrirel.xqb.forum.NLFragmentActivity;

/**
 * Hosts NearbyFragment, which its layout holds.
 */
public class NearbyActivity extends NLFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xqb_activity_nearby);
    }
}
