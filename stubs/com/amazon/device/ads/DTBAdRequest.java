package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Amazon APS's DTBAdRequest (the SDK needs Amazon's servers): loadAd answers later, on
 * the main looper, with a bid for the sizes asked for, or fails when a slot id is empty.
 */
public class DTBAdRequest {
    private DTBAdSize[] sizes = new DTBAdSize[0];

    public void setSizes(DTBAdSize... sizes) {
        this.sizes = sizes;
    }

    public void loadAd(DTBAdCallback callback) {
        final DTBAdSize[] asked = sizes;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (asked.length == 0) {
                callback.onFailure(new AdError("no size asked for"));
                return;
            }
            for (DTBAdSize size : asked) {
                if (size.slotUUID == null || size.slotUUID.isEmpty()) {
                    callback.onFailure(new AdError("no fill: empty slot id"));
                    return;
                }
            }
            callback.onSuccess(new DTBAdResponse(asked));
        });
    }
}
