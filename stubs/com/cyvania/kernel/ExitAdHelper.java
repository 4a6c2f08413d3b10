/*
 * Stand-in for com.cyvania.kernel's exit ad (the maker's library, which no registry serves). No ad
 * service is behind it: it never shows one, so back goes on to finish the activity.
 */
package com.cyvania.kernel;

import android.app.Activity;
import android.content.Context;

public class ExitAdHelper {

    public ExitAdHelper(Activity activity, Context context, Object settings, String adUnitId) { }

    /** Returns whether an exit ad was shown: never here. */
    public boolean tryShow(Context context, Object settings) {
        return false;
    }
}
