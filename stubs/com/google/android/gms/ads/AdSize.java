// Stand-in for the ad SDK: no ad is fetched or drawn.
package com.google.android.gms.ads;

public class AdSize {

    /**
     * The banner size.
     */
    public static final AdSize BANNER = new AdSize();
}
