package com.facebook.appevents.a.adapter;

import android.app.Activity;

import com.facebook.appevents.a.AdUtils;

/**
 * Base of the SDK-wide adapters, which start an ad network once for all its ad units.
 */
public abstract class AdPlatformAdapter {
    protected Activity activity;

    public void init(Activity activity, int adPlatform, String idList) {
        this.activity = activity;
        AdUtils.activity = activity;
    }

    public void init(Activity activity, int adPlatform, String idList, String url) {
        init(activity, adPlatform, idList);
    }
}
