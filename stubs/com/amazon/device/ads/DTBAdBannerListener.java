package com.amazon.device.ads;

/**
 * Stand-in for Amazon APS's DTBAdBannerListener (the SDK needs Amazon's servers): what
 * the banner view reports.
 */
public interface DTBAdBannerListener extends DTBAdListener {
}
