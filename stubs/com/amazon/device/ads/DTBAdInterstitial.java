package com.amazon.device.ads;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for Amazon APS's interstitial (the SDK needs Amazon's servers): fetchAd renders the
 * bid's rendering bundle and reports it loaded later, on the main looper; show() opens it in a
 * Dialog that reports opening, a click on its content and its dismissal.
 */
public class DTBAdInterstitial {
    private final Context context;
    private final DTBAdInterstitialListener listener;
    private TextView content;

    public DTBAdInterstitial(Context context, DTBAdInterstitialListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void fetchAd(Bundle renderingBundle) {
        content = new TextView(context);
        content.setText("Amazon interstitial " + renderingBundle.getString("slotUUID"));
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdLoaded(content));
    }

    public void show() {
        if (content.getParent() != null) {
            // Shown before: the same ad opens again in a new Dialog.
            ((ViewGroup) content.getParent()).removeView(content);
        }
        Dialog dialog = new Dialog(context);
        dialog.setContentView(content);
        content.setOnClickListener(view -> listener.onAdClicked(view));
        dialog.setOnShowListener(d -> listener.onAdOpen(content));
        dialog.setOnDismissListener(d -> listener.onAdClosed(content));
        dialog.show();
    }
}
