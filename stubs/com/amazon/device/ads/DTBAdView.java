package com.amazon.device.ads;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for Amazon APS's banner view (the SDK needs Amazon's servers): fetchAd renders the bid's
 * rendering bundle as text and reports it loaded later, on the main looper; a destroyed view leaves
 * its parent and reports nothing more.
 */
public class DTBAdView extends TextView {
    private final DTBAdBannerListener listener;
    private boolean destroyed = false;

    public DTBAdView(Context context, DTBAdBannerListener listener) {
        super(context);
        this.listener = listener;
    }

    public void fetchAd(Bundle renderingBundle) {
        setText("Amazon ad " + renderingBundle.getInt("width") + "x"
                + renderingBundle.getInt("height") + " " + renderingBundle.getString("slotUUID"));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!destroyed) {
                listener.onAdLoaded(this);
            }
        });
    }

    public void destroy() {
        destroyed = true;
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
