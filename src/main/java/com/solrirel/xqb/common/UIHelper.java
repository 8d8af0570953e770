/*
 * Forwards a toast request to NLUIUtils.showToast unchanged.
 */
package com.solrirel.xqb.common;

import android.content.Context;

import com.solrirel.xqb.util.NLUIUtils;

public class UIHelper {

    public static void ToastMessage(Context context, String message) {
        NLUIUtils.showToast(context, message);
    }
}
