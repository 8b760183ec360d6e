// Stand-in for the ad SDK: no ad is fetched or drawn.
package com.google.android.gms.ads;

/**
 * Callbacks of an ad. onAdClosed() is called when the ad is closed.
 */
public class AdListener {

    public void onAdClosed() {
    }
}
