package com.solrirel.xqb;

/**
 * class used to illustrate how a fragment cooperate with its activity/adapter, when a fragment is
 * selected, you can call {@link OnFragmentSelectedListener} to do something.
 * 
 */
public class FragmentSelectedListener {

    /**
     * Callback to run when its fragment becomes the selected one.
     */
    public interface OnFragmentSelectedListener {
        void onSelected();
    }
}
