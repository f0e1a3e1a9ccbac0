/*
 * Runs a 320x50 Amazon banner through a bid. bidQueryPrice() requests a bid, reports its encoded
 * price point and keeps the response, and preloadCacheAd() renders that response into a fresh view
 * held in oldAdView. swap() exchanges oldAdView and curAdView, so a loaded view becomes current,
 * and showCurrentAd() attaches curAdView to the layout and makes it visible. isHangUp, set by
 * destructCallback(), mutes load callbacks until the next query or preload.
 */
package com.facebook.appevents.a.adapter.amazon.bidding;

import android.app.Activity;
import android.view.View;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdBannerListener;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.DTBAdView;
import com.amazon.device.ads.SDKUtilities;
import com.facebook.appevents.a.adapter.AdAdapterBanner;
import com.facebook.appevents.a.bidding.IAdBidding;
import com.cyvebex.tool.Tool;

public class AdAdapterBannerAmazonBid extends AdAdapterBanner implements IAdBidding {

    // ---------------------------------
    // private variables
    // ---------------------------------
    private DTBAdResponse adResponse;
    // The pending query's request. Answers to any other request (one abandoned by
    // destructCallback()) are ignored.
    private DTBAdRequest queryingLoader;
    /**
     * curAdView is shown and oldAdView is loading; after a swap oldAdView holds the previously
     * shown view, which the next preload's freeAd() destroys.
     */
    private DTBAdView curAdView = null;
    private DTBAdView oldAdView = null;

    /**
     * Set while a query is pending; destructCallback() or the query's own answer clears it.
     */
    private boolean isQueryingPrice = false;

    /**
     * Set by destructCallback(); bidQueryPrice() and preloadCacheAd() clear it again.
     */
    private boolean isHangUp = false;

    // ---------------------------------
    // override methods
    // ---------------------------------
    @Override
    public void init(Activity activity, String adapterKey, String adId, int payload) {
        super.init(activity, adapterKey, adId, payload);

        // 默认隐藏
        hideBanner();
    }

    /**
     * Puts curAdView into adViewBgLayout when the banner uses a background image, otherwise into
     * adViewLayout.
     */
    private void addView() {
        log("add View");
        if (!isBannerWithBackgroundImage()) {
            // Clearing first keeps only one ad view in the layout; index -1 appends at the end.
            adViewLayout.removeAllViews();
            adViewLayout.addView(curAdView, -1);
        } else {
            adViewBgLayout.removeAllViews();
            adViewBgLayout.addView(curAdView, -1);
        }
    }

    @Override
    public void bidQueryPrice() {
        // Cleared first so that this query's answer is not muted by an earlier destructCallback().
        isHangUp = false;

        log("bid queryPrice");

        if (!AdRegistration.isInitialized()) {
            log("Amazon SDK init fail");
            OnSdkPriceError("query price fail : Amazon SDK init fail");
            return;
        }

        // A second call while a query is pending reports nothing, so the caller hears only the
        // first query's answer.
        if (isQueryingPrice) {
            log("requesting, waiting for last query finish");
            return;
        }

        isQueryingPrice = true;

        log("query price start");

        final DTBAdRequest adLoader = new DTBAdRequest();
        queryingLoader = adLoader;
        // adapterKey serves as the slot id for the standard 320x50 size.
        adLoader.setSizes(new DTBAdSize(320, 50, adapterKey));
        adLoader.loadAd(new DTBAdCallback() {

            @Override
            public void onFailure(AdError adError) {

                // isHangUp drops answers that arrive after a destructCallback(). The identity
                // check drops the answer to a query that destructCallback() abandoned, even after
                // a newer query has cleared isHangUp again.
                if (isHangUp || adLoader != queryingLoader) {
                    log("hang up");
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

                // The encoded price point is passed on as is; the response is kept for
                // preloadCacheAd().
                String mPricePoint = SDKUtilities.getPricePoint(dtbAdResponse);
                log("query price finished with encoding price : " + mPricePoint);
                OnSdkGotEncryptCPM(mPricePoint);

                adResponse = dtbAdResponse;
                isQueryingPrice = false;
            }
        });
    }


    @Override
    protected void preloadCacheAd() {

        isHangUp = false;

        // Without a stored bid nothing can be rendered, so a load error is reported instead.
        if (adResponse == null) {
            onSdkAdLoadError(false, "no ready price data");
            log("preloading ad error");
            return;
        }

        // Destroys whatever oldAdView still holds before it is replaced.
        freeAd();
        oldAdView = new DTBAdView(activity, new DTBAdBannerListener() {

            @Override
            public void onAdLoaded(View adView) {
                if (isHangUp) {
                    return;
                }

                log("loaded");
                onSdkAdLoaded();
            }

            @Override
            public void onAdFailed(View adView) {

                if (isHangUp) {
                    return;
                }

                log("load ad failed");
                onSdkAdLoadError(false, "load fail");
                // Destroys the failed view, so oldAdView is null and a later swap makes curAdView
                // null.
                freeAd();
            }

            @Override
            public void onAdClicked(View adView) {
                log("clicked");
                onSdkAdClicked();
            }

            @Override
            public void onAdLeftApplication(View adView) {
                log("leave app");
                onPauseGameByAd();
            }

            @Override
            public void onAdOpen(View adView) {
                log("open");
            }

            @Override
            public void onAdClosed(View adView) {
                log("close");
                onSdkAdClosed();
            }

            @Override
            public void onImpressionFired(View view) {
                log("onImpressionFired");
            }
        });

        log("preloading ad.");
        oldAdView.fetchAd(adResponse.getRenderingBundle());
        onSdkAdStartLoading();
    }

    @Override
    protected void swap() {
        log("Swap.");
        {
            DTBAdView temp = curAdView;
            curAdView = oldAdView;
            oldAdView = temp;
        }
    }

    @Override
    protected void showCurrentAd() {
        // A null current view still reports showing, so the caller's show flow moves on.
        if (curAdView == null) {
            onSdkAdShowing();
            log("Current view is null.");
            return;
        }

        log("show.");
        addView();
        adLayout.setVisibility(View.VISIBLE);
        onSdkAdShowing();
    }

    @Override
    public void destructCallback() {
        log("Destruct Callback.");
        // Mutes pending load callbacks and releases the query lock, so the next bidQueryPrice()
        // starts a new request.
        isHangUp = true;
        isQueryingPrice = false;
        queryingLoader = null;
    }

    @Override
    public void notifyWin(float myPrice) {
        // Only logs; a win or a loss changes no state here.
        log("notify win.");
    }

    @Override
    public void notifyLoss(float winPrice) {
        log("notify loss.");
    }

    @Override
    public void showBanner() {
        adLayout.setVisibility(View.VISIBLE);
        log("Show.");
    }

    @Override
    public void hideBanner() {
        adLayout.setVisibility(View.GONE);
        log("Hide.");
    }

    /**
     * Destroys both views before the base cleanup, leaving no view to be shown later.
     */
    @Override
    public void onDestroy() {
        log("Destroy.");
        if (curAdView != null) {
            curAdView.destroy();
            curAdView = null;
        }

        if (oldAdView != null) {
            oldAdView.destroy();
            oldAdView = null;
        }

        super.onDestroy();
    }

    private void log(String msg) {
        Tool.log_v("【AD】", "Amazon Banner Bid : " + adId + " : " + msg);
    }

    private void freeAd() {
        if (oldAdView != null) {
            oldAdView.destroy();
            oldAdView = null;
        }
    }
}
