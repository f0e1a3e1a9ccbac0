/*
 * Robolectric tests that drive the Amazon bid banner and interstitial adapters through price
 * query, preload, show and teardown against the stubbed APS SDK, and check the native callbacks
 * recorded in NativeSide.calls, in order. The stubs post their answers to the main looper, so each
 * callback shows up only after idle(). setUp registers a valid app id and clears the record, so
 * every test starts from a registered SDK and an empty call list.
 */
package com.facebook.appevents.a.adapter.amazon.bidding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.device.ads.DTBAdView;

import nativeside.NativeSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AmazonBidTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A valid id leaves an app registered in the stub AdRegistration, and clearing afterwards
        // keeps any calls made during setup out of each test's expected list.
        new AdAdapterAmazonBid().init(activity, 0, "amazon-app");
        NativeSide.calls.clear();
    }

    /**
     * Runs every task posted to the main looper, which is how the stub SDK delivers bid, load and
     * dialog answers.
     */
    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private AdAdapterBannerAmazonBid banner(String slot) {
        AdAdapterBannerAmazonBid banner = new AdAdapterBannerAmazonBid();
        banner.init(activity, slot, "unit", 1);
        return banner;
    }

    private AdAdapterInterstitialAmazonBid interstitial(String slot) {
        AdAdapterInterstitialAmazonBid interstitial = new AdAdapterInterstitialAmazonBid();
        interstitial.init(activity, slot, "unit", 2);
        return interstitial;
    }

    @Test
    public void initWithAnEmptyAppIdFailsQuietlyAndPricesNeedTheAppId() {
        // An empty id makes the stub getInstance throw and drop the registered app, so init fails
        // but does not throw out of the test.
        new AdAdapterAmazonBid().init(activity, 0, "");
        AdAdapterBannerAmazonBid banner = banner("slot-b");
        banner.bidQueryPrice();
        // The interstitial's failure arrives before idle() and ahead of the banner's later
        // success, which shows that an init failure is reported as soon as the query is made.
        interstitial("slot-i").bidQueryPrice();
        new AdAdapterAmazonBid().init(activity, 0, "amazon-app");
        banner.bidQueryPrice();
        idle();
        // The price point is width x height p plus a bucket of the slot id; here that is the
        // 320x50 banner size with the bucket for "slot-b".
        assertEquals("[nativeCallbackOnPriceError(slot-b, query price fail : Amazon SDK init fail),"
                + " nativeCallbackOnPriceError(slot-i, query price fail : Amazon SDK init fail),"
                + " nativeCallbackOnGotEncryptCPM(slot-b, 320x50p7)]",
                NativeSide.calls.toString());
    }

    @Test
    public void bannerQueriesPricePreloadsShowsHidesAndIsDestroyed() {
        AdAdapterBannerAmazonBid banner = banner("slot-b");
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Banner init adds its layout as the last child of the activity's content view, and the
        // layout's first child is the container that receives the DTBAdView.
        ViewGroup adLayout = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        ViewGroup adViewLayout = (ViewGroup) adLayout.getChildAt(0);
        banner.bidQueryPrice();
        idle();
        banner.preload();
        idle();
        banner.show();
        assertEquals("[nativeCallbackOnGotEncryptCPM(slot-b, 320x50p7),"
                + " nativeOnAdStartLoading(1), nativeOnAdLoaded(1), nativeOnAdShow(1, slot-b)]",
                NativeSide.calls.toString());
        assertTrue(adViewLayout.getChildAt(0) instanceof DTBAdView);
        assertEquals(View.VISIBLE, adLayout.getVisibility());
        banner.hideBanner();
        assertEquals(View.GONE, adLayout.getVisibility());
        banner.showBanner();
        assertEquals(View.VISIBLE, adLayout.getVisibility());

        // The second preload's load answer is still queued when onDestroy runs, and the stub view
        // drops it once destroyed, so the loaded count stays at one and the container empties.
        banner.preload();
        banner.onDestroy();
        idle();
        assertEquals(1, NativeSide.callsOf("nativeOnAdLoaded").size());
        assertEquals(0, adViewLayout.getChildCount());
    }

    @Test
    public void interstitialQueriesPricePreloadsAndShowsUntilClosedAndAgain() {
        AdAdapterInterstitialAmazonBid interstitial = interstitial("slot-i");
        interstitial.bidQueryPrice();
        idle();
        interstitial.preload();
        idle();
        interstitial.show();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0).performClick();
        dialog.dismiss();
        idle();
        // A second show without a new preload reopens the same loaded ad in a new dialog, so it
        // reports show and close again.
        interstitial.show();
        idle();
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertEquals("[nativeCallbackOnGotEncryptCPM(slot-i, 320x480p14),"
                + " nativeOnAdStartLoading(2), nativeOnAdLoaded(2), nativeOnAdShow(2, slot-i),"
                + " nativeOnPauseGameByAd(2, slot-i), nativeOnAdClicked(2, slot-i), nativeOnPauseGameByAd(2, slot-i),"
                + " nativeOnAdClosed(2, slot-i), nativeOnAdShow(2, slot-i), nativeOnPauseGameByAd(2, slot-i),"
                + " nativeOnAdClosed(2, slot-i)]", NativeSide.calls.toString());
    }

    @Test
    public void aQueryWhileOneIsPendingIsDropped() {
        AdAdapterBannerAmazonBid banner = banner("slot-b");
        AdAdapterInterstitialAmazonBid interstitial = interstitial("slot-i");
        banner.bidQueryPrice();
        // Both repeated queries are made before idle(), while the first query of each adapter is
        // still pending, so only one price per adapter comes back.
        banner.bidQueryPrice();
        interstitial.bidQueryPrice();
        interstitial.bidQueryPrice();
        idle();
        assertEquals(2, NativeSide.callsOf("nativeCallbackOnGotEncryptCPM").size());
    }

    @Test
    public void withoutAResponseLoadingFailsAndShowClosesAtOnce() {
        // An empty slot id makes the stub request fail with "no fill", so the banner has no price
        // to load from.
        AdAdapterBannerAmazonBid banner = banner("");
        banner.bidQueryPrice();
        idle();
        banner.preload();
        AdAdapterInterstitialAmazonBid interstitial = interstitial("slot-i");
        interstitial.preload();
        // The interstitial never queried a price, so preload fails and show reports closed at
        // once, with no dialog.
        interstitial.show();
        assertEquals("[nativeCallbackOnPriceError(, query price fail : no fill: empty slot id),"
                + " nativeOnAdLoadError(1, false, no ready price data),"
                + " nativeOnAdLoadError(2, false, Amazon no ready price data), nativeOnAdClosed(2, slot-i)]",
                NativeSide.calls.toString());
    }

    @Test
    public void resultsAreDroppedAfterDestructCallbackEvenWhenANewQueryFollows() {
        AdAdapterBannerAmazonBid banner = banner("slot-b");
        AdAdapterInterstitialAmazonBid interstitial = interstitial("slot-i");
        banner.bidQueryPrice();
        interstitial.bidQueryPrice();
        // Both queries are still pending here, so their answers, delivered by idle(), are dropped
        // and nothing reaches the native side.
        banner.destructCallback();
        interstitial.destructCallback();
        idle();
        assertEquals("[]", NativeSide.calls.toString());

        banner.bidQueryPrice();
        interstitial.bidQueryPrice();
        banner.destructCallback();
        interstitial.destructCallback();
        // A fresh query after destructCallback still gets an answer; the count of two shows that
        // exactly one price arrived for each adapter.
        banner.bidQueryPrice();
        interstitial.bidQueryPrice();
        idle();
        assertEquals(2, NativeSide.callsOf("nativeCallbackOnGotEncryptCPM").size());
        banner.preload();
        interstitial.preload();
        // The loads started by preload are cut off in the same way, so no nativeOnAdLoaded
        // follows.
        banner.destructCallback();
        interstitial.destructCallback();
        idle();
        assertEquals(2, NativeSide.callsOf("nativeCallbackOnGotEncryptCPM").size());
        assertEquals(0, NativeSide.callsOf("nativeOnAdLoaded").size());
    }
}
