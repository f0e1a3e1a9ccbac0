package com.cyvebex.tool;

import static org.junit.Assert.assertEquals;

import com.cyvebex.all.RedData;
import com.facebook.appevents.a.cfg.AdShowType;

import common.platform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    @Test
    public void theStartHandsTheStoreToToolAndPlatform() {
        Tool.putIntForKey("BulldogFirstLaunchSec", 1700000000);
        assertEquals(1700000000, platform.getIntForKey("BulldogFirstLaunchSec"));

        String uuid = RedData.getRandomUUID();
        assertEquals(36, uuid.length());
        assertEquals(uuid, RedData.getRandomUUID());
        assertEquals(uuid, Tool.getPreferences().getString("RedRandomUUID", ""));
    }

    @Test
    public void md5IsLowercaseHexOfUtf8() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.md5("abc"));
        assertEquals("66ddcd97cfdeabb2f6fb8a999b4bc76f", MD5.md5("\u00e9"));
    }

    @Test
    public void adShowTypesMapBothNumberingsAndUnknown() {
        for (AdShowType type : new AdShowType[]{AdShowType.BANNER, AdShowType.INTERSTITIAL, AdShowType.VIDEO}) {
            assertEquals(type, AdShowType.getByInteger(type.getType()));
            assertEquals(type, AdShowType.getByGbType(type.getGbType()));
        }
        assertEquals(AdShowType.Unknown, AdShowType.getByInteger(99));
        assertEquals(AdShowType.Unknown, AdShowType.getByGbType(2));
    }
}
