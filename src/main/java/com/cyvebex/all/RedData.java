package com.cyvebex.all;

import android.content.SharedPreferences;

import com.cyvebex.tool.Tool;

import java.util.UUID;

public class RedData {
    private static final String UUID_KEY = "RedRandomUUID";

    /**
     * A random UUID made once per install and kept, so every request sends the same user id.
     */
    public static String getRandomUUID() {
        SharedPreferences preferences = Tool.getPreferences();
        String uuid = preferences.getString(UUID_KEY, "");
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString(UUID_KEY, uuid).apply();
        }
        return uuid;
    }
}
