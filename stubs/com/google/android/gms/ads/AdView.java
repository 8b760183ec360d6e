// Stand-in for the ad SDK: no ad is fetched or drawn.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * The banner: an empty view that a layout can hold.
 */
public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }
}
