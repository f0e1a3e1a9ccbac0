package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;

/**
 * Stand-in for Google Mobile Ads' RewardedAd (the ad SDK needs Google's servers): a full-screen ad
 * as FullScreenAd describes, whose video plays for 5 seconds; it grants the reward if it is still
 * on screen then.
 */
public class RewardedAd extends FullScreenAd {
    public static final long VIDEO_MILLIS = 5000;

    private RewardedAd(String adUnitId, AdRequest request) {
        super(adUnitId, request);
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        deliver(new RewardedAd(adUnitId, request), callback);
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        Dialog dialog = open(activity);
        if (dialog != null) {
            handler.postDelayed(() -> {
                if (dialog.isShowing()) {
                    listener.onUserEarnedReward(new RewardItem());
                }
            }, VIDEO_MILLIS);
        }
    }
}
