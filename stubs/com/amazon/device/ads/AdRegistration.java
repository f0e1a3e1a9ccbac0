package com.amazon.device.ads;

import android.content.Context;

/**
 * Stand-in for Amazon APS's AdRegistration (the SDK needs Amazon's servers): getInstance registers
 * the app id. An empty id is refused with an exception and leaves no app registered.
 */
public class AdRegistration {
    private static AdRegistration instance;
    private static boolean geoLocation;
    private static DTBAdNetworkInfo adNetworkInfo;

    private final String appId;
    private final Context context;

    private AdRegistration(String appId, Context context) {
        this.appId = appId;
        this.context = context;
    }

    public static synchronized AdRegistration getInstance(String appId, Context context) {
        instance = null;
        if (appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("app id is empty");
        }
        instance = new AdRegistration(appId, context.getApplicationContext());
        return instance;
    }

    public static synchronized boolean isInitialized() {
        return instance != null;
    }

    public static void useGeoLocation(boolean use) {
        geoLocation = use;
    }

    public static void setAdNetworkInfo(DTBAdNetworkInfo info) {
        adNetworkInfo = info;
    }
}
