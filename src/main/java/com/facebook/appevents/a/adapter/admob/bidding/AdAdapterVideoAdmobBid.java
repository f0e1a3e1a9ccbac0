/*
 * Loads and shows a rewarded video from a bid polled off a static queue shared by the video bid
 * adapters. bidQueryPrice reports the bid's price, preload requests an ad with the bid's ad
 * string, and show plays it. The reward callback only sets isAdRewardGot; when the ad is
 * dismissed, that flag decides whether a reward or a plain close is reported. notifyWin and
 * notifyLoss send the bid's URLs with placeholders filled in. destructCallback sets isHangUp so
 * that late load results are ignored.
 */
package com.facebook.appevents.a.adapter.admob.bidding;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.appevents.a.adapter.AdAdapter;
import com.facebook.appevents.a.adapter.admob.AdAdapterAdmob;
import com.facebook.appevents.a.bidding.IAdBidding;
import com.facebook.appevents.a.cfg.AdType;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.belvalix.returned.NetworkUtils;
import com.cyvebex.tool.Tool;

import java.util.HashMap;
import java.util.LinkedList;

public class AdAdapterVideoAdmobBid extends AdAdapter implements IAdBidding {
    /**
     * Null until a load succeeds, and cleared after dismissal or a failed show so each loaded ad
     * is shown once.
     */
    private RewardedAd rewardedVideoAd;
    AdAdapterAdmob.GoogleBidAd bid = null;
    /**
     * Separate from the banner and interstitial queues; each poll removes the head entry.
     */
    public static LinkedList<AdAdapterAdmob.GoogleBidAd> bidQueue = new LinkedList<>();


    /**
     * Set by the reward listener during show and reset on every preload, so a reward from an
     * earlier ad cannot carry over.
     */
    private boolean isAdRewardGot = false;

    /**
     * While true, load success and failure results are discarded.
     */
    private boolean isHangUp = false;

    @Override
    public void init(Activity activity, String adapterKey, String adId, int payload) {
        super.init(activity, adapterKey, adId, payload);
        // Stores the unit id in AdAdapterAdmob's static state.
        AdAdapterAdmob.setVideoId(adId);
    }

    @Override
    public void preload() {
        isHangUp = false;
        isAdRewardGot = false;
        onSdkAdStartLoading();

        // With no bid there is no ad string to request, so the load fails at once with "No Ready
        // bid".
        if (bid == null) {
            onSdkAdLoadError(false, "No Ready bid");
            return;
        }

        AdRequest adRequest = new AdRequest.Builder()
                .setRequestAgent("gbid_for_inhouse")
                .addNetworkExtrasBundle(AdMobAdapter.class, AdAdapterAdmob.extras)
                .setAdString(bid.adString)
                .build();

        // The load is asynchronous and uses the application context; the callbacks below deliver
        // the result.
        RewardedAd.load(activity.getApplicationContext(), adId, adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd ad) {
                if (isHangUp)
                    return;
                log("Loaded.");
                rewardedVideoAd = ad;
                // The full-screen callback is attached before loaded is reported, so dismissal can
                // later read the reward flag.
                setRewardAdListener();
                onSdkAdLoaded();
            }
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                if (isHangUp)
                    return;
                log( " Failed to load. errorMsg : " + loadAdError.getMessage());
                rewardedVideoAd = null;
                // Only the no-fill code passes true; the message holds both the code and the error
                // text.
                onSdkAdLoadError(loadAdError.getCode() == AdRequest.ERROR_CODE_NO_FILL, "【" + loadAdError.getCode() + "】" + loadAdError.getMessage());
            }
        });
    }

    @Override
    public void show() {
        super.show();
        if (rewardedVideoAd != null) {

            onSdkAdShowing();
            // The reward listener only records the reward; reporting waits until the ad is
            // dismissed.
            rewardedVideoAd.show(activity, rewardItem -> {
                log("Earned the reward.");
                isAdRewardGot = true;
            });
        } else {
            // With no loaded ad, close is reported at once so the caller does not wait.
            onSdkAdClosed();
            log("Closed.");
        }
    }

    private void setRewardAdListener() {
        rewardedVideoAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                onSdkAdClicked();
                onPauseGameByAd();
                log("Clicked.");
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                log("Dismissed.");
                rewardedVideoAd = null;

                // Exactly one of reward or close is reported on dismissal, never both.
                if (isAdRewardGot) {
                    onSdkVideoAdRewardGot();
                } else {
                    onSdkAdClosed();
                }
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                rewardedVideoAd = null;
                log("Failed To Show, Close Ad.");
                // A failed show always reports close, even if the reward flag was set.
                onSdkAdClosed();
            }

            @Override
            public void onAdImpression() {
                log("Ad recorded an impression.");
            }

            @Override
            public void onAdShowedFullScreenContent() {
                log("Show.");
                // The game is paused when the ad appears, and again on a click.
                onPauseGameByAd();
            }
        });
    }

    @Override
    public void destructCallback() {
        log("Destruct Callback");
        isHangUp = true;
    }

    @Override
    public void bidQueryPrice() {

        isHangUp = false;

        log("points size:" + bidQueue.size());
        // An empty queue yields null and overwrites the old bid, so the next preload fails until a
        // new bid arrives.
        bid = bidQueue.poll();
        if (bid != null) {
            log("price: " + bid.price + " points size:" + bidQueue.size());
            OnSdkPriceReady(bid.price);
        } else {
            OnSdkPriceError("No Ready bid");
        }
    }

    @Override
    public void notifyWin(float secondPrice) {
        if (bid == null)
            return;

        String winString =  "" + secondPrice;
        // Every occurrence of the placeholder is replaced with the text form of the second price,
        // for example 2.0f gives "2.0".
        String finallyUrl = bid.winUrl.replace(AdAdapterAdmob.AUCTION_MIN_TO_WIN, winString);
        log("Win! Notify Admob");
        NetworkUtils.getRequest(finallyUrl, new HashMap<>());
        log("lost " + bid.lostUrl);
    }

    @Override
    public void notifyLoss(float secondPrice) {
        if (bid == null)
            return;

        String secondPriceString =  "" + secondPrice;
        // The loss placeholder always gets the fixed "102", and the price placeholder gets the
        // second price.
        String finallyUrl = bid.lostUrl.replace(AdAdapterAdmob.AUCTION_LOSS, "102").replace(AdAdapterAdmob.AUCTION_PRICE, secondPriceString);
        log("Lost. Notify Admob");
        NetworkUtils.getRequest(finallyUrl, new HashMap<>());
        log("lost " + finallyUrl);
    }

    private void log(String msg)
    {
        // Messages over 3000 characters are split into pieces of up to 3000, and each piece is
        // logged with the prefix.
        if(msg.length()>3000) {
            for(int i=0;i<msg.length();i+=3000) {
                int end = i+3000;
                end = end < msg.length() ? end : msg.length();
                Tool.log_v("", "AdMob Video Bid: " + adId + " : " + msg.substring(i, end));
            }
        }else {
            Tool.log_v("", "AdMob Video Bid: " + adId + " : " + msg);
        }
    }

    /**
     * Builds a bundle holding the video bid ad type code and this adapter's unit id.
     */
    private Bundle makeFirebaseParam(){
        Bundle bundle = new Bundle();
        bundle.putInt("ad_type", AdType.Admob_Bid_Video.getType());
        bundle.putString("ad_id", adId);
        return bundle;
    }
}
