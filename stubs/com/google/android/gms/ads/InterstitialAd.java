// Stand-in for the ad SDK: no ad is fetched or drawn.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * A full-screen ad. isLoaded() tells whether one is loaded; show() shows it, and here it closes at once.
 */
public class InterstitialAd {

    AdListener listener = new AdListener();
    boolean loaded = false;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        listener.onAdClosed();
    }
}
