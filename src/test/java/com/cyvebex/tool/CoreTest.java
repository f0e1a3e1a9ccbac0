/*
 * Checks that an int stored through Tool can be read through platform, and that
 * RedData.getRandomUUID returns the same 36-character value on every call, kept in Tool's
 * preferences under "RedRandomUUID".
 */
package com.cyvebex.tool;

import static org.junit.Assert.assertEquals;

import com.cyvebex.all.RedData;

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
        // A second call returns the kept value instead of making a new one.
        assertEquals(uuid, RedData.getRandomUUID());
        assertEquals(uuid, Tool.getPreferences().getString("RedRandomUUID", ""));
    }
}
