package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdFormat (the ad SDK needs Google's servers).
 */
public enum AdFormat {
    BANNER,
    INTERSTITIAL,
    REWARDED
}
