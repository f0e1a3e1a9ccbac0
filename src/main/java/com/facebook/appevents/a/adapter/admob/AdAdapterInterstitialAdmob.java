/*
 * Loads and shows one interstitial ad through the Google Mobile Ads SDK, and reports each stage to
 * the AdAdapter base through its onSdk callbacks. preload builds a request, either plain or tagged
 * with a pool identifier from GBidRequestIdentifierGenerator. On success it stores the ad in
 * interstitialAd and attaches the full-screen and paid-event listeners. show displays the stored
 * ad, or reports it closed at once if none is held. Dismissal, show failure and load failure all
 * clear interstitialAd, so a new preload is needed before the next display.
 */
package com.facebook.appevents.a.adapter.admob;

import android.os.Bundle;
import android.util.Log;

import com.facebook.appevents.a.adapter.AdAdapter;
import com.facebook.appevents.a.adapter.admob.bidding.GBidRequestIdentifierGenerator;
import com.facebook.appevents.a.cfg.AdShowType;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.belvalix.google.RedFirebaseAnalytics;
import com.cyvebex.tool.Tool;

public class AdAdapterInterstitialAdmob extends AdAdapter implements OnPaidEventListener {
    /**
     * Holds the ad from onAdLoaded until it is dismissed, fails to show, or a later load fails;
     * null means nothing is ready.
     */
    private InterstitialAd interstitialAd = null;

    public AdAdapterInterstitialAdmob() {
    }

    @Override
    public void preload() {
        AdRequest adRequest;
        // An empty identifier gives a plain request. Otherwise the identifier travels in the AdMob
        // network extras, with request agent gbid_for_inhouse and is_hybrid_setup set to true.
        String requestIdentifier = GBidRequestIdentifierGenerator.getPoolIdentifier(AdShowType.INTERSTITIAL);
        if (requestIdentifier.isEmpty()) {
            adRequest = new AdRequest.Builder().build();
        } else {
            Bundle extras = new Bundle();
            extras.putString("placement_req_id", requestIdentifier);
            extras.putBoolean("is_hybrid_setup", true);
            adRequest = new AdRequest.Builder()
                    .setRequestAgent("gbid_for_inhouse")
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        }
        // Loads with the activity itself rather than its application context, and the result
        // arrives through the callback below.
        InterstitialAd.load(activity, adId, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                // The field must be assigned first, because setInterstitialAdListener does nothing
                // while it is null.
                AdAdapterInterstitialAdmob.this.interstitialAd = interstitialAd;
                Tool.log_v("\u3010AD\u3011", "AdMob Interstitial : " + adId + " : Loaded.");
                setInterstitialAdListener();
                AdAdapterInterstitialAdmob.this.interstitialAd.setOnPaidEventListener(AdAdapterInterstitialAdmob.this);
                // onSdkAdLoaded is called only after both listeners are attached.
                onSdkAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Tool.log_v("\u3010AD\u3011", "AdMob Interstitial : " + adId + " : Failed to load. errorMsg : " + loadAdError.getMessage());
                // Any ad left from an earlier load is dropped, so show will report closed instead
                // of displaying it.
                interstitialAd = null;
                // The flag is true only for ERROR_CODE_NO_FILL (3). The message is
                // formatted as "【3】text".
                onSdkAdLoadError(loadAdError.getCode() == AdRequest.ERROR_CODE_NO_FILL, "【" + loadAdError.getCode() + "】" + loadAdError.getMessage());
            }
        });
        onSdkAdStartLoading();
    }

    @Override
    public void show() {
        // The base class show runs first, then the held ad decides between displaying and
        // reporting closed.
        super.show();
        if (interstitialAd != null) {
            onSdkAdShowing();
            interstitialAd.show(activity);
        } else {
            // With no ad held, the caller is told at once that the ad closed.
            onSdkAdClosed();
            Tool.log_v("\u3010AD\u3011", "AdMob Interstitial : " + adId + " : Closed");
        }
    }

    private void setInterstitialAdListener() {
        if (interstitialAd != null) {
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdClicked() {
                    // A click both reports the click and pauses the game.
                    onSdkAdClicked();
                    onPauseGameByAd();
                    Tool.log_v("\u3010AD\u3011", "AdMob Interstitial : " + adId + " : Clicked.");
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    Tool.log_v("\u3010AD\u3011", "AdMob Interstitial : " + adId + " : Dismissed.");
                    // The ad is cleared before the close is reported, so this same ad is not
                    // displayed a second time.
                    interstitialAd = null;
                    onSdkAdClosed();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // A failed display also clears the ad and is reported as a close, not as an
                    // error.
                    interstitialAd = null;
                    super.onAdFailedToShowFullScreenContent(adError);
                    Tool.log_v("\u3010AD\u3011", "AdMob Interstitial : " + adId + " : Failed To Show, Close Ad.");
                    onSdkAdClosed();
                }

                @Override
                public void onAdImpression() {
                    // Impressions are only logged here; revenue arrives through onPaidEvent.
                    Tool.log_v("\u3010AD\u3011", "AdMob Interstitial : " + adId + " : Ad recorded an impression.");
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    Tool.log_v("\u3010AD\u3011", "AdMob Interstitial : " + adId + " : Show.");
                    // The game is paused once the ad is actually on screen.
                    onPauseGameByAd();
                }
            });
        }
    }

    @Override
    public void onPaidEvent(AdValue value) {
        // Collects value micros, currency, precision, the ad unit, the serving adapter's source
        // names and ids, and the mediation group and A/B test fields from the response extras into
        // one bundle, sent as ANA_kAdShowWithPrice.
        Bundle extras = new Bundle();
        extras.putLong("valueMicros", value.getValueMicros());
        extras.putString("currencyCode", value.getCurrencyCode());
        extras.putInt("precision", value.getPrecisionType());
        extras.putString("adUnitId", interstitialAd.getAdUnitId());
        AdapterResponseInfo adapterResponseInfo =
                interstitialAd.getResponseInfo().getLoadedAdapterResponseInfo();
        extras.putString("adSourceName", adapterResponseInfo.getAdSourceName());
        extras.putString("adSourceId", adapterResponseInfo.getAdSourceId());
        extras.putString("adSourceInstanceName", adapterResponseInfo.getAdSourceInstanceName());
        extras.putString("adSourceInstanceId", adapterResponseInfo.getAdSourceInstanceId());
        Bundle extraDict = interstitialAd.getResponseInfo().getResponseExtras();
        extras.putString("mediationGroupName", extraDict.getString("mediation_group_name"));
        extras.putString("mediationABTestName", extraDict.getString("mediation_ab_test_name"));
        extras.putString("mediationABTestVariant", extraDict.getString("mediation_ab_test_variant"));
        // The key is the same underscore-joined form as in the app open adapter: source name, ad
        // unit id, then currency code.
        String fmt = String.format("%s_%s_%s", adapterResponseInfo.getAdSourceName(), interstitialAd.getAdUnitId(), value.getCurrencyCode());
        extras.putString("fb_encrypted_cpm", fmt);
        Log.w("Admob Mediation", "onPaidEvent: " + extras);
        RedFirebaseAnalytics.sendEventInJava("ANA_kAdShowWithPrice", extras);
    }
}
