/*
 * Under Robolectric, each IAPUtils-style native method of AdJniHelper shadowed here runs this body
 * in place of the game's native code, handing its name and arguments to NativeSide.record so tests
 * can find them with NativeSide.callsOf.
 */
package nativeside;

import com.facebook.appevents.a.AdJniHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the game's native side of AdJniHelper: a Robolectric shadow that records each call.
 */
@Implements(AdJniHelper.class)
public class ShadowAdJniHelper {

    @Implementation
    protected static void nativeCallbackOnPriceReady(String platform, float cpm) {
        NativeSide.record("nativeCallbackOnPriceReady", platform, cpm);
    }

    @Implementation
    protected static void nativeCallbackOnPriceError(String platform, String errorMsg) {
        NativeSide.record("nativeCallbackOnPriceError", platform, errorMsg);
    }

    @Implementation
    protected static void nativeCallbackOnGotEncryptCPM(String platform, String queryInfo) {
        NativeSide.record("nativeCallbackOnGotEncryptCPM", platform, queryInfo);
    }

    @Implementation
    protected static void nativeOnAdStartLoading(String payload) {
        NativeSide.record("nativeOnAdStartLoading", payload);
    }

    @Implementation
    protected static void nativeOnAdLoaded(String payload) {
        NativeSide.record("nativeOnAdLoaded", payload);
    }

    @Implementation
    protected static void nativeOnChangeLoadedState2Failed(String payload, String errorMsg) {
        NativeSide.record("nativeOnChangeLoadedState2Failed", payload, errorMsg);
    }

    @Implementation
    protected static void nativeOnAdShow(String payload, String adType) {
        NativeSide.record("nativeOnAdShow", payload, adType);
    }

    /**
     * Arguments are kept by their string form, so nativeOnAdLoadError("p", true, null) is recorded
     * as "nativeOnAdLoadError(p, true, null)".
     */
    @Implementation
    protected static void nativeOnAdLoadError(String payload, boolean isAutoRetry, String errorMessage) {
        NativeSide.record("nativeOnAdLoadError", payload, isAutoRetry, errorMessage);
    }

    @Implementation
    protected static void nativeOnVideoAdRewardGot(String payload, String adType) {
        NativeSide.record("nativeOnVideoAdRewardGot", payload, adType);
    }

    @Implementation
    protected static void nativeOnAdClicked(String payload, String adType) {
        NativeSide.record("nativeOnAdClicked", payload, adType);
    }

    @Implementation
    protected static void nativeOnAdClosed(String payload, String adType) {
        NativeSide.record("nativeOnAdClosed", payload, adType);
    }

    @Implementation
    protected static void nativeOnUpdateCanRequestAds(boolean value, boolean isUpdate) {
        NativeSide.record("nativeOnUpdateCanRequestAds", value, isUpdate);
    }

    @Implementation
    protected static void nativeOnGoogleBidRequest(int requestIdx, int sessionRequestIdx, int bannerPointIdx, int interPointIdx, int videoPointIdx) {
        NativeSide.record("nativeOnGoogleBidRequest", requestIdx, sessionRequestIdx, bannerPointIdx, interPointIdx, videoPointIdx);
    }

    @Implementation
    protected static void nativeOnGoogleBidResponse(int status, int elapsedTime, int authorizedCount) {
        NativeSide.record("nativeOnGoogleBidResponse", status, elapsedTime, authorizedCount);
    }

    @Implementation
    protected static void nativeOnPauseGameByAd(String payload, String adType) {
        NativeSide.record("nativeOnPauseGameByAd", payload, adType);
    }

    @Implementation
    protected static void nativeUpdateGDPRConsent() {
        NativeSide.record("nativeUpdateGDPRConsent");
    }

    @Implementation
    protected static void nativeSendEvent(String key, String value) {
        NativeSide.record("nativeSendEvent", key, value);
    }

    @Implementation
    protected static void onSdkAdContinue(String adType) {
        NativeSide.record("onSdkAdContinue", adType);
    }
}
