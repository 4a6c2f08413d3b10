/*
 * Stand-in for the ad network's banner view (com.google.android.gms.ads.AdView), an ad service that
 * is not rebuilt here: an empty view that loads nothing and so takes no room.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) { }
}
