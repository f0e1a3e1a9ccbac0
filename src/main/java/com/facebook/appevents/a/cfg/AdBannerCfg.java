package com.facebook.appevents.a.cfg;

import android.app.Activity;

import com.google.android.gms.ads.AdSize;

/**
 * Banner settings that the game may set before the banner adapters' init.
 */
public class AdBannerCfg {
    public static AdSize admobBannerAdSize = AdSize.BANNER;
    public static float bannerScale = 1;
    /**
     * In pixels.
     */
    public static int bannerBottomMargin = 0;
    /**
     * Drawable ids of the slot's background images; -1 means none.
     */
    public static int backgroundImageResource = -1;
    public static int backgroundImageResource2 = -1;

    public static AdSize getAdmobBannerAdSize() {
        return admobBannerAdSize;
    }

    public static float getBannerScale() {
        return bannerScale;
    }

    public static int getBannerBottomMargin() {
        return bannerBottomMargin;
    }

    /**
     * The ad size's height in dp, in pixels of this screen, scaled as the banner is.
     */
    public static float getBannerPixHeight(Activity activity) {
        float density = activity.getResources().getDisplayMetrics().density;
        return admobBannerAdSize.getHeight() * density * bannerScale;
    }

    public static int getBackgroundImageResource() {
        return backgroundImageResource;
    }

    public static int getBackgroundImageResource2() {
        return backgroundImageResource2;
    }
}
