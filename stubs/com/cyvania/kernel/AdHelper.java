/*
 * Stand-in for com.cyvania.kernel's ad helper (the maker's library, which no registry serves). No ad
 * service is behind it, so there is nothing to release.
 */
package com.cyvania.kernel;

import android.app.Activity;
import android.content.Context;

public class AdHelper {

    public AdHelper(Context context, Activity activity) { }

    public void destroy() { }
}
