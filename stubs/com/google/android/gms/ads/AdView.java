/*
 * Stand-in for the ad network's banner view (com.google.android.gms.ads.AdView), an ad service that
 * is not rebuilt here: an empty view that loads nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) { }
}
