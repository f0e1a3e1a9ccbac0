package com.google.android.gms.ads;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.TextView;

/**
 * Stand-in for what Google Mobile Ads' full-screen ads (InterstitialAd, RewardedAd, AppOpenAd)
 * share; the ad SDK needs Google's servers. A load answers later on the main looper: the ad when
 * the ad unit id is not empty, no fill (code 3) when it is. show() opens the ad as a Dialog, once:
 * shown, impression and the paid event (1000 micros USD, estimated) when it opens, clicked when its
 * content is clicked, dismissed when the Dialog is. It fails to show over a finishing activity.
 */
public abstract class FullScreenAd {
    protected final Handler handler = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private final String adString;
    private final ResponseInfo responseInfo;
    private FullScreenContentCallback callback = new FullScreenContentCallback() {
    };
    private OnPaidEventListener paidEventListener;

    protected FullScreenAd(String adUnitId, AdRequest request) {
        this.adUnitId = adUnitId;
        this.adString = request.getAdString();
        this.responseInfo = new ResponseInfo(adUnitId, new AdapterResponseInfo(adUnitId));
    }

    protected static <AdT extends FullScreenAd> void deliver(AdT ad, AdLoadCallback<AdT> callback) {
        ad.handler.post(() -> {
            if (TextUtils.isEmpty(ad.getAdUnitId())) {
                callback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", new ResponseInfo(ad.getAdUnitId(), null)));
            } else {
                callback.onAdLoaded(ad);
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.paidEventListener = listener;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    /**
     * Opens the ad's Dialog, or reports that it failed to show and gives null.
     */
    protected Dialog open(Activity activity) {
        if (activity.isFinishing()) {
            handler.post(() -> callback.onAdFailedToShowFullScreenContent(new AdError(1, "The app is not in the foreground.")));
            return null;
        }
        TextView content = new TextView(activity);
        content.setText("Ad " + (TextUtils.isEmpty(adString) ? adUnitId : adString));
        content.setBackgroundColor(Color.WHITE);
        content.setOnClickListener(v -> callback.onAdClicked());
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(content);
        dialog.setOnShowListener(d -> {
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
            if (paidEventListener != null) {
                paidEventListener.onPaidEvent(new AdValue(1, "USD", 1000));
            }
        });
        dialog.setOnDismissListener(d -> callback.onAdDismissedFullScreenContent());
        dialog.show();
        return dialog;
    }
}
