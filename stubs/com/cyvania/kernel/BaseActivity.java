/*
 * Stand-in for the base activity of com.cyvania.kernel, the maker's shared app library, which no
 * registry serves. It keeps only what MainActivity calls: the kernel sets up the banner through
 * loadBannerAd and has no ad or prompt service behind it.
 */
package com.cyvania.kernel;

import android.app.Activity;
import android.app.Application;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    public void setupKernel(Application app, Object settings, InterstitialHelper interstitial) {
        loadBannerAd();
    }

    public void resumeKernel() { }

    public void destroyKernel() { }

    public Activity getHost() {
        return this;
    }

    public void onInterstitialClosed() { }

    public void loadBannerAd() { }
}
