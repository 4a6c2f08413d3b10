/*
 * Stand-in for com.cyvania.kernel's prompts (rate, share and the like) from the maker's library,
 * which no registry serves. It never shows one, so the ad and exit paths behind it go on.
 */
package com.cyvania.kernel;

import android.app.Activity;
import android.content.Context;

public class PromptHelper {

    /** Returns whether a prompt was shown on a tab change: never here. */
    public boolean showOnTabChange(Activity activity, Context context, Object settings, String promptConfig) {
        return false;
    }

    /** Returns whether a prompt was shown on exit: never here. */
    public boolean showOnExit(Activity activity, Context context, Object settings, String promptConfig) {
        return false;
    }
}
