/*
 * Logs a named Firebase Analytics event with its parameters, using the application context that
 * Tool holds.
 */
package com.belvalix.google;

import android.os.Bundle;

import com.cyvebex.tool.Tool;
import com.google.firebase.analytics.FirebaseAnalytics;

public class RedFirebaseAnalytics {

    public static void sendEventInJava(String name, Bundle params) {
        FirebaseAnalytics.getInstance(Tool.context).logEvent(name, params);
    }
}
