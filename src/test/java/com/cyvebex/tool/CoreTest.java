package com.cyvebex.tool;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.facebook.appevents.a.adapter.AdAdapter;

import nativeside.NativeSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    @Test
    public void adapterCallbacksReachTheNativeSide() {
        NativeSide.calls.clear();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdAdapter adapter = new AdAdapter() {
            @Override
            public void preload() {
                onSdkAdStartLoading();
                OnSdkPriceReady(1.5f);
            }
        };
        adapter.init(activity, "key", "unit", 7);
        adapter.preload();
        assertEquals("[nativeOnAdStartLoading(7), nativeCallbackOnPriceReady(key, 1.5)]", NativeSide.calls.toString());
        Tool.putIntForKey("k", 3);
        assertEquals(3, Tool.getIntForKey("k"));
    }
}
