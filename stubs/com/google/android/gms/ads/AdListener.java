package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdListener, a banner's events (the ad SDK needs Google's
 * servers): each event does nothing unless overridden.
 */
public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdClicked() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
