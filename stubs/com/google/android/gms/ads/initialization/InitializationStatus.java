// Stand-in for the ad SDK: no ad is fetched or drawn.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
