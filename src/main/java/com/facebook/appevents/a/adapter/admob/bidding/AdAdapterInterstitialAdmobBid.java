/*
 * Loads an interstitial from a bid polled off a static queue that all interstitial bid adapters
 * share. bidQueryPrice takes the bid and reports its price, and preload then requests an ad with
 * the bid's ad string. show either displays the loaded ad or reports a close at once. The
 * full-screen callback clears the ad after dismissal or a failed show, so each load can be shown
 * once. notifyWin and notifyLoss send GET requests to the bid's URLs with placeholders filled in.
 * isHangUp, set by destructCallback, blocks results from loads that were in flight.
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
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.belvalix.returned.NetworkUtils;
import com.cyvebex.tool.Tool;

import java.util.HashMap;
import java.util.LinkedList;

public class AdAdapterInterstitialAdmobBid extends AdAdapter implements IAdBidding {
    /**
     * Null until a load succeeds, and null again after dismissal, a failed show or a failed load.
     */
    private InterstitialAd interstitialAd = null;
    /**
     * This queue is separate from the banner and video queues, so bids are never shared across ad
     * types.
     */
    public static LinkedList<AdAdapterAdmob.GoogleBidAd> bidQueue = new LinkedList<>();
    AdAdapterAdmob.GoogleBidAd bid = null;

    /**
     * Cleared by preload and bidQueryPrice; while set, load callbacks do nothing.
     */
    private boolean isHangUp = false;

    @Override
    public void init(Activity activity, String adapterKey, String adId, int payload) {
        super.init(activity, adapterKey, adId, payload);
        // Stores the unit id in AdAdapterAdmob's static state.
        AdAdapterAdmob.setInterId(adId);
    }

    @Override
    public void preload() {

        isHangUp = false;

        onSdkAdStartLoading();

        // Without a polled bid there is no ad string, so the load fails before any request is
        // made.
        if (bid == null) {
            onSdkAdLoadError(false, "No Ready bid");
            return;
        }

        AdRequest adRequest = new AdRequest.Builder()
                .setRequestAgent("gbid_for_inhouse")
                .addNetworkExtrasBundle(AdMobAdapter.class, AdAdapterAdmob.extras)
                .setAdString(bid.adString)
                .build();

        // Loading is asynchronous and uses the application context; the result arrives in the
        // callback below.
        InterstitialAd.load(activity.getApplicationContext(), adId, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                // A result that arrives after destructCallback is discarded, and the ad is not
                // kept.
                if (isHangUp)
                    return;
                interstitialAd = ad;
                log("Loaded");

                // The full-screen callback is attached before loaded is reported, so show events
                // from the first show are caught.
                setInterstitialAdListener();

                onSdkAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                if (isHangUp)
                    return;
                log(" Failed to load. errorMsg : " + loadAdError.getMessage());
                interstitialAd = null;
                // The message carries both the code and the text; only the no-fill code is flagged
                // as true.
                onSdkAdLoadError(loadAdError.getCode() == AdRequest.ERROR_CODE_NO_FILL, "【" + loadAdError.getCode() + "】" + loadAdError.getMessage());
            }
        });

    }

    @Override
    public void show() {
        super.show();
        if (interstitialAd != null) {

            onSdkAdShowing();
            interstitialAd.show(activity);
        } else {
            // With nothing loaded, close is reported at once so the caller does not wait for an ad
            // that will never appear.
            onSdkAdClosed();
            log("Closed.");
        }
    }

    private void setInterstitialAdListener() {
        if (interstitialAd != null) {
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdClicked() {
                    log("Clicked.");
                    onSdkAdClicked();
                    onPauseGameByAd();
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    log("Dismissed.");
                    // Clearing the ad means a second show without a new preload takes the
                    // close-at-once path.
                    interstitialAd = null;
                    onSdkAdClosed();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    interstitialAd = null;
                    log("Failed To Show, Close Ad.");
                    onSdkAdClosed();
                }

                @Override
                public void onAdImpression() {
                    log("Ad recorded an impression.");

                }

                @Override
                public void onAdShowedFullScreenContent() {
                    log(" Show.");
                    // The game is paused when the ad appears, as well as on a click.
                    onPauseGameByAd();
                }
            });
        }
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
        // An empty queue yields null and replaces the previous bid, so the next preload fails.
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
        // for example 0.5f gives "0.5".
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
        // The loss placeholder always gets the fixed "102".
        String finallyUrl = bid.lostUrl.replace(AdAdapterAdmob.AUCTION_LOSS, "102").replace(AdAdapterAdmob.AUCTION_PRICE, secondPriceString);
        log("Lost. Notify Admob");
        NetworkUtils.getRequest(finallyUrl, new HashMap<>());
        log("lost " + finallyUrl);
    }

    private void log(String msg)
    {
        // Messages over 3000 characters are logged in 3000-character pieces, and the last piece
        // ends at the message length.
        if(msg.length()>3000) {
            for(int i=0;i<msg.length();i+=3000) {
                int end = i+3000;
                end = end < msg.length() ? end : msg.length();
                Tool.log_v("", "AdMob Interstitial Bid: " + adId + " : " + msg.substring(i, end));
            }
        }else {
            Tool.log_v("", "AdMob Interstitial Bid: " + adId + " : " + msg);
        }
    }

    /**
     * Builds a bundle holding the interstitial bid ad type code and this adapter's unit id.
     */
    private Bundle makeFirebaseParam(){
        Bundle bundle = new Bundle();
        bundle.putInt("ad_type", AdType.Admob_Bid_Interstitial.getType());
        bundle.putString("ad_id", adId);
        return bundle;
    }
}
