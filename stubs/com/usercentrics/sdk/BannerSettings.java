package com.usercentrics.sdk;

/**
 * Stand-in for the SDK's banner settings; the stand-in's banner is a plain Dialog and draws no
 * style.
 */
public class BannerSettings {

    public BannerSettings(GeneralStyleSettings general, Object firstLayer, Object secondLayer, Object variant) {
    }
}
