package com.amazon.device.ads;

import android.view.View;

/**
 * Stand-in for what Amazon APS's ad views report (the SDK needs Amazon's servers), shared by the
 * banner and interstitial listeners.
 */
public interface DTBAdListener {
    void onAdLoaded(View adView);

    void onAdFailed(View adView);

    void onAdClicked(View adView);

    void onAdLeftApplication(View adView);

    void onAdOpen(View adView);

    void onAdClosed(View adView);

    void onImpressionFired(View view);
}
