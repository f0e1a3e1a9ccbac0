package com.facebook.appevents.a.adapter;

import android.app.Activity;

import com.facebook.appevents.a.AdJniHelper;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * Base of every ad-unit adapter. The game creates one per ad unit, calls init and then its jobs;
 * each callback reaches the native side on the GL thread.
 */
public abstract class AdAdapter {
    protected Activity activity;
    /**
     * The key under which the game knows this adapter: the platform of the price callbacks and the
     * ad type of the show, click and close callbacks.
     */
    protected String adapterKey;
    /**
     * The network's ad unit id.
     */
    protected String adId;
    /**
     * Sent back with every callback, so the game can tell its loads apart.
     */
    protected String payload;

    public void init(Activity activity, String adapterKey, String adId, int payload) {
        this.activity = activity;
        this.adapterKey = adapterKey;
        this.adId = adId;
        this.payload = String.valueOf(payload);
    }

    public abstract void preload();

    public void show() {
    }

    public void showBanner() {
    }

    public void hideBanner() {
    }

    public void onDestroy() {
    }

    protected void onSdkAdStartLoading() {
        Cocos2dxHelper.runOnGLThread(() -> AdJniHelper.nativeOnAdStartLoading(payload));
    }

    protected void onSdkAdLoaded() {
        Cocos2dxHelper.runOnGLThread(() -> AdJniHelper.nativeOnAdLoaded(payload));
    }

    protected void onSdkAdLoadError(boolean isAutoRetry, String errorMessage) {
        Cocos2dxHelper.runOnGLThread(() -> AdJniHelper.nativeOnAdLoadError(payload, isAutoRetry, errorMessage));
    }

    protected void onSdkAdShowing() {
        Cocos2dxHelper.runOnGLThread(() -> AdJniHelper.nativeOnAdShow(payload, adapterKey));
    }

    protected void onSdkAdClicked() {
        Cocos2dxHelper.runOnGLThread(() -> AdJniHelper.nativeOnAdClicked(payload, adapterKey));
    }

    protected void onSdkAdClosed() {
        Cocos2dxHelper.runOnGLThread(() -> AdJniHelper.nativeOnAdClosed(payload, adapterKey));
    }

    protected void onPauseGameByAd() {
        Cocos2dxHelper.runOnGLThread(() -> AdJniHelper.nativeOnPauseGameByAd(payload, adapterKey));
    }

    protected void onSdkVideoAdRewardGot() {
        Cocos2dxHelper.runOnGLThread(() -> AdJniHelper.nativeOnVideoAdRewardGot(payload, adapterKey));
    }

    protected void OnSdkPriceReady(float cpm) {
        Cocos2dxHelper.runOnGLThread(() -> AdJniHelper.nativeCallbackOnPriceReady(adapterKey, cpm));
    }

    protected void OnSdkPriceError(String errorMsg) {
        Cocos2dxHelper.runOnGLThread(() -> AdJniHelper.nativeCallbackOnPriceError(adapterKey, errorMsg));
    }

    protected void OnSdkGotEncryptCPM(String queryInfo) {
        Cocos2dxHelper.runOnGLThread(() -> AdJniHelper.nativeCallbackOnGotEncryptCPM(adapterKey, queryInfo));
    }
}
