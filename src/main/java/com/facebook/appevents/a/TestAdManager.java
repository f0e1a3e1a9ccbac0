package com.facebook.appevents.a;

public class TestAdManager {
    /**
     * Sent as "test" in each bid point.
     */
    public static boolean isTestAdmob = false;
}
