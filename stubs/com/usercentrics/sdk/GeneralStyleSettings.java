package com.usercentrics.sdk;

/**
 * Stand-in for the SDK's general banner style (colours, font, logo, links, flags); the stand-in's
 * banner is a plain Dialog and draws no style.
 */
public class GeneralStyleSettings {

    public GeneralStyleSettings(Object textColor, Object backgroundColor, Object secondaryBackgroundColor,
            Object linkColor, Object tabColor, Object bordersColor, Object toggleColors, Object font,
            Object logo, Object links, Boolean flag, Object statusBarColor) {
    }
}
