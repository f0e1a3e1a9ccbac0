/*
 * Tests GoogleUMPAdapter and UsercentricsAdapter under Robolectric by pressing or dismissing their
 * AlertDialog banners, then checking two things: how often the caller's runnable ran and which
 * events reached NativeSide.calls. Each test starts with an empty call log and a null
 * UsercentricsAdapter singleton, so no ruleset, config index or shown state carries over between
 * tests. The adapters post dialogs and callbacks to the main looper, so every step is followed by
 * idle() before anything is asserted.
 */
package com.cyvebex.gdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;

import nativeside.NativeSide;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    /**
     * Built fresh in setUp for each test; its SharedPreferences hold the A/B config index that
     * init reads and writes.
     */
    private Activity activity;
    /**
     * Counts how often an adapter let the caller go on, whether through a button, a dismissal or
     * an early return with no banner.
     */
    private final AtomicInteger runs = new AtomicInteger();
    private final Runnable runnable = runs::incrementAndGet;

    @Before
    public void setUp() throws Exception {
        // The log is static, so it is cleared here; counts such as events(...).size() then see
        // only this test's calls.
        NativeSide.calls.clear();
        // The private static singleton is reset by reflection, so the next getInstance() builds a
        // new adapter instead of returning one that an earlier test configured.
        Field instance = UsercentricsAdapter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // setup() takes the activity through create, start and resume, so dialogs can attach to a
        // showing window.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void idle() {
        // Runs the tasks queued on the paused main looper; until then, posted dialogs and
        // completion callbacks have not happened.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button of the latest dialog (BUTTON_POSITIVE or BUTTON_NEGATIVE) and idles. */
    private static Dialog press(int button) {
        // The cast assumes the banner is an AlertDialog, and the isShowing check stops a test from
        // pressing a banner that is already closed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        // Idling after the click lets the adapter's button handler and the caller's runnable run
        // before the test asserts.
        idle();
        return dialog;
    }

    /**
     * Returns the nativeSendEvent calls whose first argument is exactly key; the ", " after the
     * key keeps USERCENTRICS_AUTO_SHOW_BANNER from also matching
     * USERCENTRICS_AUTO_SHOW_BANNER_ERROR.
     */
    private static List<String> events(String key) {
        List<String> found = NativeSide.callsOf("nativeSendEvent");
        found.removeIf(call -> !call.startsWith("nativeSendEvent(" + key + ", "));
        return found;
    }

    @Test
    public void googleUmpShowsTheFormOnlyWhenRequiredAndRunsTheRunnableAtEachEnding() {
        GoogleUMPAdapter ump = new GoogleUMPAdapter(activity);
        ump.autoShowBanner(runnable);
        idle();
        // The runnable waits while the form is open and runs only once a button is pressed.
        assertEquals(0, runs.get());
        Dialog form = press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, runs.get());

        // Once the form has been answered, an auto call opens no new dialog (the latest dialog is
        // still form) and runs the runnable straight away, so runs goes to 2.
        ump.autoShowBanner(runnable);
        idle();
        assertSame(form, ShadowDialog.getLatestDialog());
        assertEquals(2, runs.get());

        // A manual call opens a new form even after an answer, and a negative press also ends it,
        // so runs goes to 3.
        ump.manualShowBanner(runnable);
        idle();
        assertNotSame(form, ShadowDialog.getLatestDialog());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(3, runs.get());
    }

    @Test
    public void abTestInitShowsOnceAndSendsTheUserResponse() throws Exception {
        UsercentricsAdapter adapter = UsercentricsAdapter.getInstance();
        // With no ruleset given, init picks a config index and keeps it in "UserCentricsSP" under
        // "UserCentricsConfigIndex"; the test reads it back to predict the ruleset ID.
        adapter.init(activity);
        adapter.autoShowBanner(runnable, 1);
        idle();
        assertEquals(1, events("USERCENTRICS_AUTO_SHOW_BANNER").size());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, runs.get());

        String call = events("USERCENTRICS_USER_RESPONSE").get(0);
        // The payload is the text from the first '{' up to the last character, which drops the
        // closing ')' of "nativeSendEvent(KEY, {...})".
        JSONObject response = new JSONObject(call.substring(call.indexOf('{'), call.length() - 1));
        int index = activity.getSharedPreferences("UserCentricsSP", Context.MODE_PRIVATE).getInt("UserCentricsConfigIndex", -1);
        assertEquals("YOUR_RULESET_ID_" + index, response.getString("rulesetID"));
        // minBannerLevel follows the kept index: 1 for index 10, 0 for any other index.
        assertEquals(index == 10 ? 1 : 0, response.getInt("minBannerLevel"));
        assertEquals(1, response.getInt("retryCount"));
        assertEquals("ACCEPT_ALL", response.getString("BannerInteractionType"));
        assertEquals("autoShowBanner", response.getString("uc_lastPopupReason"));
        // tcString is the ruleset ID followed by ".111", for example "YOUR_RULESET_ID_3.111" for
        // index 3.
        assertEquals("YOUR_RULESET_ID_" + index + ".111", response.getString("tcString"));
        assertEquals("true", response.getJSONArray("purposesInfo").getJSONObject(0).getString("consent"));
        assertEquals("true", response.getJSONArray("vendorsInfo").getJSONObject(1).getString("legitimateInterestConsent"));
        assertTrue(response.has("countryCode"));

        // After the accept, a second auto call runs the runnable at once, and the count of
        // auto-show events stays at 1.
        adapter.autoShowBanner(runnable, 1);
        idle();
        assertEquals(2, runs.get());
        assertEquals(1, events("USERCENTRICS_AUTO_SHOW_BANNER").size());
    }

    @Test
    public void keptAbIndexIsUsedAgainAndABannerHeldBackByItsLevelOrAnOpenOneStillLetsTheCallerGoOn() {
        // The index is seeded before init so the kept value 10 is reused, which gives ruleset
        // "YOUR_RULESET_ID_10" and minBannerLevel 1.
        activity.getSharedPreferences("UserCentricsSP", Context.MODE_PRIVATE).edit().putInt("UserCentricsConfigIndex", 10).apply();
        UsercentricsAdapter adapter = UsercentricsAdapter.getInstance();
        adapter.init(activity);
        // Level 0 is below the minimum of 1, so no banner opens and no event is sent, yet the
        // runnable still runs (runs = 1).
        adapter.autoShowBanner(runnable, 0);
        idle();
        assertEquals(1, runs.get());
        assertTrue(NativeSide.calls.isEmpty());

        // The first call shows the banner, and its runnable waits. The second call comes while
        // that banner is open, so it runs its runnable at once (runs = 2) and sends no second
        // event.
        adapter.autoShowBanner(runnable, 1);
        adapter.autoShowBanner(runnable, 1);
        idle();
        assertEquals(2, runs.get());
        assertEquals("[nativeSendEvent(USERCENTRICS_AUTO_SHOW_BANNER, {\"retryCount\":0,\"minBannerLevel\":1,\"rulesetID\":\"YOUR_RULESET_ID_10\"})]",
                NativeSide.calls.toString());
    }

    @Test
    public void manualBannerAlwaysShowsAndGivenRulesetSendsNoUserResponse() {
        UsercentricsAdapter adapter = UsercentricsAdapter.getInstance();
        // Here the ruleset and minimum level are given, so no config index is used and both events
        // carry rulesetID "RULESET".
        adapter.init(activity, "RULESET", 0);
        adapter.manualShowBanner(runnable);
        idle();
        press(AlertDialog.BUTTON_NEGATIVE);
        // The manual banner opens again after the earlier answer, and retryCount goes from 0 in
        // the first event to 1 in the second.
        adapter.manualShowBanner(runnable);
        idle();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, runs.get());
        // The log holds only the two manual-show events; neither press added a
        // USERCENTRICS_USER_RESPONSE.
        assertEquals("[nativeSendEvent(USERCENTRICS_MANUAL_SHOW_BANNER, {\"retryCount\":0,\"minBannerLevel\":0,\"rulesetID\":\"RULESET\"}), "
                        + "nativeSendEvent(USERCENTRICS_MANUAL_SHOW_BANNER, {\"retryCount\":1,\"minBannerLevel\":0,\"rulesetID\":\"RULESET\"})]",
                NativeSide.calls.toString());
    }

    @Test
    public void bannerClosedWithoutInteractionShowsAgainAndAnInteractionIsRemembered() {
        UsercentricsAdapter adapter = UsercentricsAdapter.getInstance();
        adapter.init(activity, "FIRST", 0);
        adapter.autoShowBanner(runnable, 0);
        idle();
        // Dismissing without pressing a button runs the runnable (runs = 1) but records no
        // interaction, so the next auto call shows the banner again and sends a second auto event.
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        adapter.autoShowBanner(runnable, 0);
        idle();
        assertEquals(2, events("USERCENTRICS_AUTO_SHOW_BANNER").size());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, runs.get());

        // A new ruleset still needs consent, but the earlier interaction keeps the auto banner away.
        adapter.init(activity, "SECOND", 0);
        // Under the new ruleset the auto call returns at once: runs goes to 3, and the auto event
        // count stays at 2.
        adapter.autoShowBanner(runnable, 0);
        idle();
        assertEquals(3, runs.get());
        assertEquals(2, events("USERCENTRICS_AUTO_SHOW_BANNER").size());
    }

    @Test
    public void notReadyWithoutRulesetSendsTheErrorEventsAndLetsTheCallerGoOn() {
        UsercentricsAdapter adapter = UsercentricsAdapter.getInstance();
        // An empty ruleset leaves the adapter unable to show. Each call sends its own _ERROR event
        // and still runs the runnable, and no dialog is ever created.
        adapter.init(activity, "", 0);
        adapter.autoShowBanner(runnable, 0);
        adapter.manualShowBanner(runnable);
        idle();
        assertEquals(2, runs.get());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(1, events("USERCENTRICS_AUTO_SHOW_BANNER_ERROR").size());
        assertEquals(1, events("USERCENTRICS_MANUAL_SHOW_BANNER_ERROR").size());
    }
}
