/*
 * Stand-in for com.cyvania.kernel's interstitial ads (the maker's library, which no registry
 * serves). No ad service is behind it: nothing loads and nothing is shown, so no close callback
 * ever comes.
 */
package com.cyvania.kernel;

import android.app.Activity;
import android.content.Context;

public class InterstitialHelper {

    public interface Callback {
        void onClosed();
    }

    public static InterstitialHelper prepare(Context context, Object settings) {
        return new InterstitialHelper();
    }

    public void load(String adUnitId) { }

    /** Returns whether an interstitial was shown: never here. */
    public boolean show(Activity activity, Context context, Object settings, Callback callback) {
        return false;
    }
}
