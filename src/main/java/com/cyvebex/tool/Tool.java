package com.cyvebex.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Logging and the app's key-value store, through the context that MyApplication hands over.
 */
public class Tool {
    /**
     * The store that the game's native side writes too, so its keys are read here as well.
     */
    public static final String PREFS_NAME = "Cocos2dxPrefsFile";

    public static Context context;

    public static void log_v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void log_e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static int getIntForKey(String key) {
        return getPreferences().getInt(key, 0);
    }

    public static void putIntForKey(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }
}
