package com.facebook.appevents.a;

import android.app.Activity;

public class AdUtils {
    /**
     * The game's activity, set by the game before any ad work.
     */
    public static Activity activity;
}
