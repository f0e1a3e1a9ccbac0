package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdLoadCallback, the base of the full-screen ads' load callbacks
 * (the ad SDK needs Google's servers).
 */
public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
