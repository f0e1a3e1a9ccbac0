/*
 * Runs an Amazon interstitial through a bid. bidQueryPrice() requests an interstitial bid for the
 * adapterKey slot, reports its encoded price point and keeps the response. preload() builds a
 * DTBAdInterstitial from that response, and show() displays it, or reports a close when no
 * interstitial exists. Click, open and leave-app events all pause the game through
 * onPauseGameByAd().
 */
package com.facebook.appevents.a.adapter.amazon.bidding;

import android.app.Activity;
import android.view.View;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdInterstitial;
import com.amazon.device.ads.DTBAdInterstitialListener;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.SDKUtilities;
import com.facebook.appevents.a.adapter.AdAdapter;
import com.facebook.appevents.a.bidding.IAdBidding;
import com.cyvebex.tool.Tool;

public class AdAdapterInterstitialAmazonBid extends AdAdapter implements IAdBidding {
    /**
     * Interstitial built by the latest preload(); it stays null until a preload with a stored bid.
     */
    private DTBAdInterstitial interstitial;
    /**
     * Set while a query is pending; its answer or destructCallback() clears it.
     */
    private boolean isQueryingPrice = false;

    private DTBAdResponse adResponse;
    // The pending query's request. Answers to any other request (one abandoned by
    // destructCallback()) are ignored.
    private DTBAdRequest queryingLoader;
    /**
     * Set by destructCallback(); bidQueryPrice() and preload() clear it.
     */
    private boolean isHangUp = false;

    @Override
    public void init(Activity activity, String adapterKey, String adId, int payload) {
        super.init(activity, adapterKey, adId, payload);
    }

    @Override
    public void destructCallback() {
        log("Destruct Callback");
        // Also unlocks querying and drops the pending request, so its answer is ignored even after
        // a new query starts.
        isHangUp = true;
        isQueryingPrice = false;
        queryingLoader = null;
    }

    @Override
    public void bidQueryPrice() {
        // The same rules as the banner apply: destructCallback() mutes callbacks until the next
        // query (the abandoned query's answer stays muted), and a query already pending makes this
        // call a no-op.
        isHangUp = false;
        if (!AdRegistration.isInitialized()) {
            log("Amazon SDK init fail");
            OnSdkPriceError("query price fail : Amazon SDK init fail");
            return;
        }

        if (isQueryingPrice) {
            log("requesting, waiting for last query finish");
            return;
        }

        isQueryingPrice = true;
        log("Amazon query price start");

        final DTBAdRequest adLoader = new DTBAdRequest();
        queryingLoader = adLoader;
        // An interstitial size needs only the slot id, here adapterKey.
        adLoader.setSizes(new DTBAdSize.DTBInterstitialAdSize(adapterKey));
        adLoader.loadAd(new DTBAdCallback() {

            @Override
            public void onFailure(AdError adError) {

                // This covers both a destructCallback() after this query and a query replaced by a
                // newer one.
                if (isHangUp || adLoader != queryingLoader) {
                    Tool.log_v("【AD】", "Amazon hang up");
                    return;
                }

                isQueryingPrice = false;
                adResponse = null;

                log("fail to load Amazon bid : " + adError.getMessage());
                OnSdkPriceError("query price fail : " + adError.getMessage());
            }

            @Override
            public void onSuccess(DTBAdResponse dtbAdResponse) {

                if (isHangUp || adLoader != queryingLoader) {
                    return;
                }

                // The price stays encoded; the response is kept only on success so preload() can
                // render it.
                String mPricePoint = SDKUtilities.getPricePoint(dtbAdResponse);
                log(" query price finished with encoding price : " + mPricePoint);
                OnSdkGotEncryptCPM(mPricePoint);
                adResponse = dtbAdResponse;
                isQueryingPrice = false;
            }
        });
    }

    @Override
    public void notifyWin(float myPrice) {
        // Only logs; the outcome changes no state.
        log("notify win.");
    }

    @Override
    public void notifyLoss(float winPrice) {
        log("notify loss.");
    }

    @Override
    public void show() {
        // onSdkAdShowing() is reported before interstitial.show() runs; with no interstitial, a
        // close is reported instead of showing anything.
        if (interstitial != null) {
            onSdkAdShowing();
            interstitial.show();
        } else {
            onSdkAdClosed();
        }
    }

    @Override
    public void preload() {
        // Cleared so that the load callbacks of this preload are heard.
        isHangUp = false;

        // A failed price query leaves adResponse null, so only a successful query makes preload
        // possible.
        if (adResponse == null) {
            log("preloading ad error, no ready price data.");
            onSdkAdLoadError(false, "Amazon no ready price data");
        } else {
            log("preloading ad.");
            // Drops the previous interstitial before the new one is created.
            freeAd();
            interstitial = new DTBAdInterstitial(activity, new DTBAdInterstitialListener() {

                @Override
                public void onAdLoaded(View adView) {

                    // Load results after destructCallback() are ignored until the next query or
                    // preload.
                    if (isHangUp) {
                        return;
                    }

                    log("loaded.");
                    onSdkAdLoaded();
                }

                @Override
                public void onAdFailed(View adView) {

                    if (isHangUp) {
                        return;
                    }

                    log("load Ad Failed.");
                    onSdkAdLoadError(false, "load fail");
                }

                @Override
                public void onAdClicked(View adView) {
                    log("clicked.");
                    onSdkAdClicked();
                    // A click both reports the click and pauses the game.
                    onPauseGameByAd();
                }

                @Override
                public void onAdLeftApplication(View adView) {
                    log("leave app.");
                    onPauseGameByAd();
                }

                @Override
                public void onAdOpen(View adView) {
                    onPauseGameByAd();
                    log("showing.");
                }

                @Override
                public void onAdClosed(View adView) {
                    log("closed.");
                    onSdkAdClosed();
                }

                @Override
                public void onImpressionFired(View view) {
                    log("onImpressionFired.");
                }

            });

            // Loads the creative from the stored bid's rendering bundle; onAdLoaded or onAdFailed
            // reports the result.
            interstitial.fetchAd(adResponse.getRenderingBundle());

            log("preloading ad");
            onSdkAdStartLoading();
        }
    }

    // ---------------------------------
    // private methods
    // ---------------------------------
    private void log(String msg) {
        Tool.log_v("【AD】", "Amazon Interstitial Bid : " + adId + " : " + msg);
    }

    /**
     * Clears only the reference, so preload() starts from no interstitial.
     */
    private void freeAd() {
        if (interstitial != null) {
            interstitial = null;
        }
    }
}
