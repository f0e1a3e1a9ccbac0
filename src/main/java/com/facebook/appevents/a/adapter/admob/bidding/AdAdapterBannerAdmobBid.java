/*
 * Loads a banner ad from a bid taken off the static bidQueue, which all instances share, after the
 * auction has been given that bid's price. Two AdViews take turns: preloadCacheAd loads into
 * adViewCache, swap exchanges the two references, and showCurrentAd attaches adView to the layout.
 * bidQueryPrice must run before preloadCacheAd, because a load with no bid fails at once with "No
 * Ready bid". notifyWin and notifyLoss fill placeholders in the bid's URLs and send them as GET
 * requests. destructCallback sets isHangUp so that late load results are ignored until the next
 * query or preload.
 */
package com.facebook.appevents.a.adapter.admob.bidding;

import android.app.Activity;
import android.view.View;

import com.facebook.appevents.a.adapter.AdAdapterBanner;
import com.facebook.appevents.a.adapter.admob.AdAdapterAdmob;
import com.facebook.appevents.a.bidding.IAdBidding;
import com.facebook.appevents.a.cfg.AdBannerCfg;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.belvalix.returned.NetworkUtils;
import com.cyvebex.tool.Tool;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Banner adapter fed by bids queued in the shared static bidQueue. Two AdViews are kept so one can
 * load while the other is on screen, and swap() exchanges them.
 */
public class AdAdapterBannerAdmobBid extends AdAdapterBanner implements IAdBidding {
    /**
     * adView is the view put in the layout by addView, and adViewCache is the one that receives
     * new loads.
     */
    AdView adView;
    AdView adViewCache;
    /**
     * The bid polled by the latest bidQueryPrice. It stays set after a load, so win and loss
     * notices use the same bid until the next poll replaces it.
     */
    AdAdapterAdmob.GoogleBidAd bid = null;
    /**
     * While true, load success and failure callbacks are dropped, but click and close callbacks
     * still run.
     */
    boolean isHangUp = false;
    /**
     * Each poll removes the head entry, so no two adapter instances receive the same bid.
     */
    public static LinkedList<AdAdapterAdmob.GoogleBidAd> bidQueue = new LinkedList<>();

    @Override
    public void init(Activity activity, String adapterKey, String adId, int payload) {
        super.init(activity, adapterKey, adId, payload);
        AdAdapterAdmob.setBannerId(adId);
        // Both views are built once here and reused for every load; only their roles change
        // through swap.
        adView = createAdView();
        adViewCache = createAdView();

        hideBanner();
    }

    /**
     * Both views get the same unit id, size and scale, and each listener reports to this adapter,
     * so either view can act as the cache.
     */
    private AdView createAdView() {
        AdView ad = new AdView(activity);
        ad.setAdUnitId(adId);
        ad.setAdSize(AdBannerCfg.getAdmobBannerAdSize());
        ad.setScaleX(AdBannerCfg.getBannerScale());
        ad.setScaleY(AdBannerCfg.getBannerScale());

        ad.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                if (isHangUp)
                    return;
                log("Failed to load. errorMsg : " + loadAdError.getMessage());
                // Only the no-fill code passes true; network and request errors are reported as
                // other failures.
                onSdkAdLoadError(loadAdError.getCode() == AdRequest.ERROR_CODE_NO_FILL, "error " + loadAdError.getCode());
            }

            @Override
            public void onAdClicked() {
                log("Clicked. Left Application");

                onSdkAdClicked();
                onPauseGameByAd();
            }

            @Override
            public void onAdLoaded() {
                if (isHangUp)
                    return;
                log("Loaded");
                onSdkAdLoaded();
            }

            @Override
            public void onAdOpened() {
                log("Opened");
            }

            @Override
            public void onAdClosed() {
                log("Closed");
                onSdkAdClosed();
            }
        });
        return ad;
    }

    @Override
    protected void preloadCacheAd() {

        isHangUp = false;

        // Start is reported before the bid check, so a missing bid shows up as a start followed by
        // an error.
        onSdkAdStartLoading();

        if (bid == null) {
            onSdkAdLoadError(false, "No Ready bid");
            return;
        }

        // The bid's ad string ties the request to the priced bid; the extras bundle is shared
        // static state from AdAdapterAdmob.
        AdRequest adRequest = new AdRequest.Builder()
                .setRequestAgent("gbid_for_inhouse")
                .addNetworkExtrasBundle(AdMobAdapter.class, AdAdapterAdmob.extras)
                .setAdString(bid.adString)
                .build();

        // The load goes into the cache view so the banner on screen stays in place until swap.
        adViewCache.loadAd(adRequest);
    }

    @Override
    protected void swap() {
        AdView tempView = adView;
        adView = adViewCache;
        adViewCache = tempView;
        log("Swap Ad.");
    }

    @Override
    protected void showCurrentAd() {
        // Clearing the container first keeps only one AdView attached, since Android throws if a
        // view that already has a parent is added again.
        removeView();
        addView();

        adLayout.setVisibility(View.VISIBLE);
        log("Show");
        onSdkAdShowing();
    }

    @Override
    public void destructCallback() {
        log("Destruct Callback");
        isHangUp = true;
    }

    /**
     * The container depends on whether a background image is used, and addView must choose the
     * same one.
     */
    protected void removeView() {

        if (!isBannerWithBackgroundImage()) {
            adViewLayout.removeAllViews();
        } else {
            adViewBgLayout.removeAllViews();
        }
    }

    protected void addView() {
        log("Add View");

        if (!isBannerWithBackgroundImage()) {
            adViewLayout.addView(adView);
        } else {
            adViewBgLayout.addView(adView);
        }
    }

    @Override
    public void bidQueryPrice() {

        isHangUp = false;

        log("points size:" + bidQueue.size());
        // poll returns null on an empty queue, which overwrites any earlier bid, so a later
        // preload fails until a new bid arrives.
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

        // The float becomes text by string concatenation, for example 1.25f gives "1.25".
        String winString =  "" + secondPrice;
        // String.replace substitutes every occurrence of the placeholder.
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
        // The loss placeholder is always filled with the fixed "102", and the price placeholder
        // with the second price.
        String finallyUrl = bid.lostUrl.replace(AdAdapterAdmob.AUCTION_LOSS, "102").replace(AdAdapterAdmob.AUCTION_PRICE, secondPriceString);
        log("Lost. Notify Admob");
        NetworkUtils.getRequest(finallyUrl, new HashMap<>());
        log("lost " + finallyUrl);
    }

    private void log(String msg)
    {
        // Long messages are split into 3000-character pieces, each with the prefix; 7000
        // characters give 0–3000, 3000–6000 and 6000–7000.
        if(msg.length()>3000) {
            for(int i=0;i<msg.length();i+=3000) {
                int end = i+3000;
                end = end < msg.length() ? end : msg.length();
                Tool.log_v("", "AdMob Banner Bid: " + adId + " : " + msg.substring(i, end));
            }
        }else {
            Tool.log_v("", "AdMob Banner Bid: " + adId + " : " + msg);
        }
    }
}
