package com.amazon.device.ads;

/**
 * Stand-in for Amazon APS's DTBAdInterstitialListener (the SDK needs Amazon's servers): what
 * the interstitial reports.
 */
public interface DTBAdInterstitialListener extends DTBAdListener {
}
