package com.facebook.appevents.a;

import android.app.Activity;

public class AdUtils {
    /**
     * The game's activity, set by AdPlatformAdapter.init when the game starts an ad network.
     */
    public static Activity activity;
}
