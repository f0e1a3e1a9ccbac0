package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' OnPaidEventListener (the ad SDK needs Google's servers).
 */
public interface OnPaidEventListener {
    void onPaidEvent(AdValue value);
}
