/*
 * Declares the native entry points through which the Java ad layer reports bid prices, ad
 * lifecycle events, Google bid request and response statistics, consent changes and plain
 * key/value events to native code. Every method is static and native, so its body must come from a
 * loaded native library. AdAdapterAdmob calls the Google bid pair from runnables it posts with
 * Cocos2dxHelper.runOnGLThread.
 */
package com.facebook.appevents.a;

/**
 * Java 层与 JNI 之间的通信信息
 *
 */
public class AdJniHelper {

    public static native void nativeCallbackOnPriceReady(final String platform, final float cpm);

    public static native void nativeCallbackOnPriceError(final String platform, final String errorMsg);

    public static native void nativeCallbackOnGotEncryptCPM(final String platform, final String queryInfo);

    public static native void nativeOnAdStartLoading(String payload);

    public static native void nativeOnAdLoaded(String payload);

    public static native void nativeOnChangeLoadedState2Failed(String payload, String errorMsg);

    public static native void nativeOnAdShow(String payload, String adType);

    public static native void nativeOnAdLoadError(String payload, boolean isAutoRetry, String errorMessage);

    public static native void nativeOnVideoAdRewardGot(String payload, String adType);

    public static native void nativeOnAdClicked(String payload, String adType);

    public static native void nativeOnAdClosed(String payload, String adType);

    public static native void nativeOnUpdateCanRequestAds(boolean value, boolean isUpdate);

    /**
     * The three point arguments are the per-type point counters already reduced by one, so -1
     * means no point of that type was sent.
     */
    public static native void nativeOnGoogleBidRequest(int requestIdx, int sessionRequestIdx, int bannerPointIdx, int interPointIdx, int videoPointIdx);

    /**
     * status is 200 after a parsed or unparsable response, otherwise the failure message as an int
     * or -1; authorizedCount is -1 when the body could not be parsed.
     */
    public static native void nativeOnGoogleBidResponse(int status, int elapsedTime, int authorizedCount);

    public static native void nativeOnPauseGameByAd(String payload, String adType);

    public static native void nativeUpdateGDPRConsent();

    public static native void nativeSendEvent(String key, String value);

    public static native void onSdkAdContinue(String adType);

}
