package com.amazon.device.ads;

/**
 * Stand-in for Amazon APS's DTBAdCallback (the SDK needs Amazon's servers): the answer to a bid
 * request.
 */
public interface DTBAdCallback {
    void onFailure(AdError adError);

    void onSuccess(DTBAdResponse dtbAdResponse);
}
