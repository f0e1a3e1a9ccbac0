/*
 * Loads and shows a single app open ad through the Google Mobile Ads SDK, and reports each stage
 * to the AdAdapter base through its onSdk callbacks. preload either reuses a held ad that is still
 * fresh or requests a new one. The result of that request lands in loadCallback, which stores the
 * ad and its load time. show displays the ad only when isAdAvailable holds and no app open ad is
 * already on screen. The dismiss and show-failure callbacks clear appOpenAd so the next preload
 * fetches again, and paid events from the loaded ad become an analytics event in onPaidEvent.
 */
package com.facebook.appevents.a.adapter.admob;

import android.os.Bundle;
import android.util.Log;

import com.facebook.appevents.a.adapter.AdAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.belvalix.google.RedFirebaseAnalytics;
import com.cyvebex.application.MyApplication;
import com.cyvebex.tool.Tool;

import java.util.Date;

public class AdAdapterAppOpenAdmob extends AdAdapter implements OnPaidEventListener {

    private String adUnitId = "";
    public static MyApplication myApplication;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    private AppOpenAd appOpenAd = null;
    /**
     * Milliseconds since the epoch when the current ad arrived; isAdAvailable checks it against a
     * four-hour window.
     */
    private long loadTime = 0;
    /**
     * Static, so it is shared by every instance of this class: while one app open ad is on screen,
     * show on any instance reports closed at once.
     */
    private static boolean isShowingAd = false;

    public AdAdapterAppOpenAdmob() {
    }

    @Override
    public void preload() {
        // adUnitId is copied from the base class adId on each preload, so the request below uses
        // the id current at that moment.
        adUnitId = adId;
        // A held ad that is still fresh is reported as loaded again without a new network request.
        if (isAdAvailable()) {
            onSdkAdLoaded();
            Tool.log_v("\u3010AD\u3011", "AdMob Interstitial Open : " + adId + " : loaded.");
            return;
        }

        loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {

            @Override
            public void onAdLoaded(AppOpenAd ad) {
                appOpenAd = ad;
                loadTime = (new Date()).getTime();
                // The adapter itself receives paid events, which onPaidEvent reads back from
                // appOpenAd.
                appOpenAd.setOnPaidEventListener(AdAdapterAppOpenAdmob.this);
                onSdkAdLoaded();
                Tool.log_v("\u3010AD\u3011", "AdMob Open : " + adId + " : loaded.");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                // A null error is reported with the flag false and a fixed message; any real error
                // is reported with the flag true.
                if (error == null) {
                    onSdkAdLoadError(false, "load app open ads error");
                    Tool.log_v("\u3010AD\u3011", "AdMob Interstitial Open : " + adId + " : load error. Ad is null.");
                } else {
                    Tool.log_v("\u3010AD\u3011", "AdMob Interstitial Open : " + adId + " : load error. error: " + error);
                    // A network error comes with no response info, so the error itself is reported.
                    onSdkAdLoadError(true, error.getResponseInfo() == null ? error.toString() : error.getResponseInfo().toString());
                }
            }
        };
        AdRequest request = getAdRequest();

        // The application context and portrait orientation are passed, and the outcome arrives
        // through loadCallback.
        AppOpenAd.load(
                activity.getApplicationContext(), adUnitId, request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
        onSdkAdStartLoading();
        Tool.log_v("\u3010AD\u3011", "AdMob Interstitial Open : " + adId + " : Preloading");
    }

    private AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    public boolean isAdAvailable() {
        // The ad must exist and be under four hours old; the null check comes first, so the
        // initial loadTime of 0 only matters once an ad is held.
        return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4);
    }

    private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
        // Example with numHours 4: the limit is 3600000 × 4 = 14400000 ms, so an ad loaded
        // 14399999 ms ago passes and one loaded exactly 14400000 ms ago fails, because the test is
        // strict.
        long dateDifference = (new Date()).getTime() - loadTime;
        long numMilliSecondsPerHour = 3600000;
        return (dateDifference < (numMilliSecondsPerHour * numHours));
    }

    @Override
    public void show() {
        // When another app open ad is showing, or the held ad is missing or stale, the caller is
        // told at once that the ad closed and nothing is displayed.
        if (isShowingAd || !isAdAvailable()) {
            onSdkAdClosed();
            Tool.log_v("\u3010AD\u3011", "AdMob Interstitial Open : " + adId + " : Closed");
            return;
        }
        onSdkAdShowing();
        FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {

            @Override
            public void onAdDismissedFullScreenContent() {
                // Clearing the ad and the shared flag lets the next preload request a fresh ad and
                // lets a later show go ahead.
                appOpenAd = null;
                isShowingAd = false;
                onSdkAdClosed();
                Tool.log_v("\u3010AD\u3011", "AdMob Interstitial Open : " + adId + " : Closed");
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // The ad is dropped, so the next preload requests a new one instead of reporting
                // this one loaded again.
                appOpenAd = null;
                onSdkAdClosed();
                Tool.log_v("\u3010AD\u3011", "AdMob Interstitial Open : " + adId + " : Show failed");
            }

            @Override
            public void onAdShowedFullScreenContent() {
                onPauseGameByAd();
                // The shared flag is set only once the SDK reports the ad on screen, not when show
                // is called.
                isShowingAd = true;
                Tool.log_v("\u3010AD\u3011", "AdMob Interstitial Open : " + adId + " : Showing");
            }
        };
        // The callback is attached before show so every full-screen event of this display reaches
        // it.
        appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
        appOpenAd.show(activity);
    }

    @Override
    public void onPaidEvent(AdValue value) {
        // Builds one analytics bundle from the paid value, the ad unit, the loaded mediation
        // source and the response extras, then logs it and sends it as ANA_kAdShowWithPrice.
        Bundle extras = new Bundle();
        extras.putLong("valueMicros", value.getValueMicros());
        extras.putString("currencyCode", value.getCurrencyCode());
        extras.putInt("precision", value.getPrecisionType());
        extras.putString("adUnitId", appOpenAd.getAdUnitId());
        AdapterResponseInfo adapterResponseInfo =
                appOpenAd.getResponseInfo().getLoadedAdapterResponseInfo();
        extras.putString("adSourceName", adapterResponseInfo.getAdSourceName());
        extras.putString("adSourceId", adapterResponseInfo.getAdSourceId());
        extras.putString("adSourceInstanceName", adapterResponseInfo.getAdSourceInstanceName());
        extras.putString("adSourceInstanceId", adapterResponseInfo.getAdSourceInstanceId());
        Bundle extraDict = appOpenAd.getResponseInfo().getResponseExtras();
        extras.putString("mediationGroupName", extraDict.getString("mediation_group_name"));
        extras.putString("mediationABTestName", extraDict.getString("mediation_ab_test_name"));
        extras.putString(
                "mediationABTestVariant", extraDict.getString("mediation_ab_test_variant"));
        // Joins source name, ad unit id and currency code with underscores; for example, source X,
        // unit u and USD give X_u_USD.
        String fmt = String.format("%s_%s_%s", adapterResponseInfo.getAdSourceName(), appOpenAd.getAdUnitId(), value.getCurrencyCode());
        extras.putString("fb_encrypted_cpm", fmt);
        Log.w("Admob Mediation", "onPaidEvent: " + extras);
        RedFirebaseAnalytics.sendEventInJava("ANA_kAdShowWithPrice", extras);
    }

}
