package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;

/**
 * Stand-in for Google Mobile Ads' InterstitialAd (the ad SDK needs Google's servers): a
 * full-screen ad as FullScreenAd describes.
 */
public class InterstitialAd extends FullScreenAd {

    private InterstitialAd(String adUnitId, AdRequest request) {
        super(adUnitId, request);
    }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        deliver(new InterstitialAd(adUnitId, request), callback);
    }

    public void show(Activity activity) {
        open(activity);
    }
}
