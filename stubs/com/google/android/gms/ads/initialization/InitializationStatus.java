package com.google.android.gms.ads.initialization;

/**
 * Stand-in for Google Mobile Ads' InitializationStatus (the ad SDK needs Google's servers): the
 * project reads nothing from it.
 */
public class InitializationStatus {
}
