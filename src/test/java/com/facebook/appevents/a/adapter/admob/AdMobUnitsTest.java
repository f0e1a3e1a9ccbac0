/*
 * Tests the ad units that run on the Google Mobile Ads SDK. The banner, interstitial and video bid
 * units each take pre-won bids from their static bidQueue, while the plain interstitial and
 * app-open units load by ad unit id. Each test drives a unit through init, a price query, preload
 * and show, then compares the exact order of NativeSide.calls, the Firebase Analytics events, and
 * the win and loss notices that BidServer receives. Full-screen ads show as dialogs, so helpers
 * click or dismiss the latest dialog and idle the main looper to deliver posted load and dismiss
 * callbacks.
 */
package com.facebook.appevents.a.adapter.admob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bidserver.BidServer;

import com.facebook.appevents.a.adapter.AdAdapter;
import com.facebook.appevents.a.adapter.admob.bidding.AdAdapterBannerAdmobBid;
import com.facebook.appevents.a.adapter.admob.bidding.AdAdapterInterstitialAdmobBid;
import com.facebook.appevents.a.adapter.admob.bidding.AdAdapterVideoAdmobBid;
import com.facebook.appevents.a.bidding.IAdBidding;
import com.facebook.appevents.a.cfg.AdBannerCfg;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.firebase.analytics.FirebaseAnalytics;

import nativeside.NativeSide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdMobUnitsTest {
    BidServer server;
    Activity activity;
    List<String> events;

    @Before
    public void setUp() throws Exception {
        NativeSide.calls.clear();
        AdAdapterBannerAdmobBid.bidQueue.clear();
        AdAdapterInterstitialAdmobBid.bidQueue.clear();
        AdAdapterVideoAdmobBid.bidQueue.clear();
        // Both values are set to -1 before each test, so the banner has no background images;
        // bannerWithBackgroundImagesShowsInItsInnerLayout sets real resources, and this line puts
        // them back.
        AdBannerCfg.backgroundImageResource = AdBannerCfg.backgroundImageResource2 = -1;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The analytics instance is shared across tests, so its recorded events are cleared.
        events = FirebaseAnalytics.getInstance(activity).events;
        events.clear();
        server = new BidServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a bid whose win and loss URLs point at BidServer, keeping the auction macros for the
     * unit to fill in. notifyWin(0.5f) on bid "1" turns into GET /win?id=1&min_to_win=0.5, and
     * notifyLoss(0.25f) on bid "2" turns into /loss?id=2&reason=102&price=0.25.
     */
    private AdAdapterAdmob.GoogleBidAd bid(float price, String id) {
        AdAdapterAdmob.GoogleBidAd bid = new AdAdapterAdmob.GoogleBidAd();
        String base = server.url().replace("/bid", "");
        bid.price = price;
        bid.adString = "adm-" + id;
        bid.winUrl = base + "/win?id=" + id + "&min_to_win=${AUCTION_MIN_TO_WIN}";
        bid.lostUrl = base + "/loss?id=" + id + "&reason=${AUCTION_LOSS}&price=${AUCTION_PRICE}";
        return bid;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void priceAndLoad(AdAdapter unit) {
        ((IAdBidding) unit).bidQueryPrice();
        unit.preload();
        idle();
    }

    private static void clickAd() {
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0).performClick();
    }

    private static void closeAd() {
        ShadowDialog.getLatestDialog().dismiss();
        idle();
    }

    private ViewGroup bannerSlot() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // init adds the banner slot as the last child of the activity's content view.
        return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
    }

    private static String text(ViewGroup layout) {
        // The shown ad's text is "Ad " followed by the bid's adString, which tells which bid is
        // showing.
        return ((TextView) layout.getChildAt(0)).getText().toString();
    }

    @Test
    public void bannerBidShowsTheLoadedViewBySwapAndSendsItsNotices() throws Exception {
        AdAdapterBannerAdmobBid banner = new AdAdapterBannerAdmobBid();
        banner.init(activity, "banner", "banner-unit", 1);
        ViewGroup slot = bannerSlot();
        ViewGroup adViewLayout = (ViewGroup) slot.getChildAt(0);
        // Before any show, the slot is hidden and the ad layout has a black background.
        assertEquals(View.GONE, slot.getVisibility());
        assertEquals(Color.BLACK, ((ColorDrawable) adViewLayout.getBackground()).getColor());
        AdAdapterBannerAdmobBid.bidQueue.add(bid(0.75f, "1"));
        AdAdapterBannerAdmobBid.bidQueue.add(bid(0.5f, "2"));

        priceAndLoad(banner);
        banner.show();
        assertEquals("Ad adm-1", text(adViewLayout));
        assertEquals(View.VISIBLE, slot.getVisibility());
        // A click on the banner reports both nativeOnAdClicked and nativeOnPauseGameByAd.
        adViewLayout.getChildAt(0).performClick();
        banner.notifyWin(0.5f);

        priceAndLoad(banner);
        // Loading the second bid does not replace the showing view; adm-2 appears only on show.
        // Only one child remains afterwards, so the old view was swapped out and not stacked.
        assertEquals("Ad adm-1", text(adViewLayout));
        banner.show();
        assertEquals("Ad adm-2", text(adViewLayout));
        assertEquals(1, adViewLayout.getChildCount());
        banner.notifyLoss(0.25f);
        // Hiding and showing the banner only changes the slot's visibility and adds nothing to the
        // log, which ends at the second nativeOnAdShow.
        banner.hideBanner();
        assertEquals(View.GONE, slot.getVisibility());
        banner.showBanner();
        assertEquals(View.VISIBLE, slot.getVisibility());

        assertEquals("[nativeCallbackOnPriceReady(banner, 0.75), nativeOnAdStartLoading(1), nativeOnAdLoaded(1), "
                + "nativeOnAdShow(1, banner), nativeOnAdClicked(1, banner), nativeOnPauseGameByAd(1, banner), "
                + "nativeCallbackOnPriceReady(banner, 0.5), nativeOnAdStartLoading(1), nativeOnAdLoaded(1), "
                + "nativeOnAdShow(1, banner)]", NativeSide.calls.toString());
        // Notices are sent off the main thread, so this waits up to 5 s for both requests.
        for (int i = 0; i < 250 && server.requests.size() < 2; i++) {
            Thread.sleep(20);
        }
        assertTrue(server.requests.contains("GET /win?id=1&min_to_win=0.5"));
        assertTrue(server.requests.contains("GET /loss?id=2&reason=102&price=0.25"));
    }

    @Test
    public void bannerWithBackgroundImagesShowsInItsInnerLayout() {
        AdBannerCfg.backgroundImageResource = AdBannerCfg.backgroundImageResource2 = android.R.drawable.btn_default;
        AdAdapterBannerAdmobBid banner = new AdAdapterBannerAdmobBid();
        banner.init(activity, "banner", "banner-unit", 1);
        AdAdapterBannerAdmobBid.bidQueue.add(bid(0.75f, "1"));
        priceAndLoad(banner);
        banner.show();

        ViewGroup adViewLayout = (ViewGroup) bannerSlot().getChildAt(0);
        // With background images, the ad view sits one level deeper, inside an inner layout.
        assertEquals("Ad adm-1", text((ViewGroup) adViewLayout.getChildAt(0)));
    }

    @Test
    public void unitsReportNoBidNoFillAndNothingAfterDestructCallback() {
        // With every queue empty, each bid unit reports a price error and the load error "No Ready
        // bid" with flag false. The plain interstitial, which has an empty ad id, instead reports
        // its no-fill message with flag true.
        AdAdapter[] units = {new AdAdapterBannerAdmobBid(), new AdAdapterInterstitialAdmobBid(), new AdAdapterVideoAdmobBid()};
        for (int i = 0; i < units.length; i++) {
            units[i].init(activity, "bid", "unit", i);
            ((IAdBidding) units[i]).bidQueryPrice();
            units[i].preload();
        }
        AdAdapter plain = new AdAdapterInterstitialAdmob();
        plain.init(activity, "plain", "", 3);
        plain.preload();
        idle();
        assertEquals(3, NativeSide.callsOf("nativeCallbackOnPriceError").size());
        assertEquals("[nativeOnAdLoadError(0, false, No Ready bid), nativeOnAdLoadError(1, false, No Ready bid), "
                + "nativeOnAdLoadError(2, false, No Ready bid), nativeOnAdLoadError(3, true, 【3】No fill.)]",
                NativeSide.callsOf("nativeOnAdLoadError").toString());

        AdAdapterBannerAdmobBid.bidQueue.add(bid(1f, "1"));
        AdAdapterInterstitialAdmobBid.bidQueue.add(bid(1f, "2"));
        AdAdapterVideoAdmobBid.bidQueue.add(bid(1f, "3"));
        for (AdAdapter unit : units) {
            ((IAdBidding) unit).bidQueryPrice();
            unit.preload();
            ((IAdBidding) unit).destructCallback();
        }
        idle();
        assertEquals(7, NativeSide.callsOf("nativeOnAdStartLoading").size());
        assertTrue(NativeSide.callsOf("nativeOnAdLoaded").isEmpty());
    }

    @Test
    public void interstitialBidShowsAndReportsClickCloseAndFailureToShow() {
        AdAdapterInterstitialAdmobBid inter = new AdAdapterInterstitialAdmobBid();
        inter.init(activity, "inter", "inter-unit", 2);
        AdAdapterInterstitialAdmobBid.bidQueue.add(bid(1.5f, "1"));
        AdAdapterInterstitialAdmobBid.bidQueue.add(bid(1f, "2"));
        priceAndLoad(inter);
        inter.show();
        idle();
        clickAd();
        closeAd();

        priceAndLoad(inter);
        // With the activity finished, the show is logged and the ad then closes at once. The next
        // show has nothing loaded and sends only nativeOnAdClosed.
        activity.finish();
        inter.show();
        idle();
        inter.show();
        assertEquals("[nativeCallbackOnPriceReady(inter, 1.5), nativeOnAdStartLoading(2), nativeOnAdLoaded(2), "
                + "nativeOnAdShow(2, inter), nativeOnPauseGameByAd(2, inter), nativeOnAdClicked(2, inter), "
                + "nativeOnPauseGameByAd(2, inter), nativeOnAdClosed(2, inter), "
                + "nativeCallbackOnPriceReady(inter, 1.0), nativeOnAdStartLoading(2), nativeOnAdLoaded(2), "
                + "nativeOnAdShow(2, inter), nativeOnAdClosed(2, inter), nativeOnAdClosed(2, inter)]",
                NativeSide.calls.toString());
    }

    @Test
    public void videoBidReportsTheRewardOnDismissElseClosed() {
        AdAdapterVideoAdmobBid video = new AdAdapterVideoAdmobBid();
        video.init(activity, "video", "video-unit", 3);
        AdAdapterVideoAdmobBid.bidQueue.add(bid(2f, "1"));
        AdAdapterVideoAdmobBid.bidQueue.add(bid(1f, "2"));
        // The first pass watches for the full VIDEO_MILLIS before closing, which earns the reward;
        // the second pass closes at once and reports closed.
        for (long watched : new long[] {RewardedAd.VIDEO_MILLIS, 0}) {
            priceAndLoad(video);
            video.show();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(watched));
            closeAd();
        }
        // Idling for another full video length afterwards shows that no reward arrives once the ad
        // has been dismissed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RewardedAd.VIDEO_MILLIS));
        assertEquals("[nativeOnVideoAdRewardGot(3, video)]", NativeSide.callsOf("nativeOnVideoAdRewardGot").toString());
        assertEquals("[nativeOnAdClosed(3, video)]", NativeSide.callsOf("nativeOnAdClosed").toString());
    }

    @Test
    public void interstitialShowsOnceAndSendsItsPaidEvent() {
        AdAdapterInterstitialAdmob inter = new AdAdapterInterstitialAdmob();
        inter.init(activity, "inter", "inter-unit", 4);
        inter.preload();
        idle();
        inter.show();
        idle();
        clickAd();
        closeAd();
        // After its one show, a second show sends only nativeOnAdClosed.
        inter.show();

        assertEquals("[nativeOnAdStartLoading(4), nativeOnAdLoaded(4), nativeOnAdShow(4, inter), "
                + "nativeOnPauseGameByAd(4, inter), nativeOnAdClicked(4, inter), nativeOnPauseGameByAd(4, inter), "
                + "nativeOnAdClosed(4, inter), nativeOnAdClosed(4, inter)]", NativeSide.calls.toString());
        assertEquals(1, events.size());
        // The single paid event carries the network name and the ad unit id in fb_encrypted_cpm.
        assertTrue(events.get(0).matches("ANA_kAdShowWithPrice .*fb_encrypted_cpm=AdMob Network_inter-unit_USD.*"));
    }

    @Test
    public void appOpenReusesAYoungAdAndShowsOneAtATime() throws Exception {
        AdAdapterAppOpenAdmob open = new AdAdapterAppOpenAdmob();
        open.init(activity, "open", "open-unit", 5);
        AdAdapterAppOpenAdmob other = new AdAdapterAppOpenAdmob();
        other.init(activity, "open", "open-unit", 6);
        open.preload();
        other.preload();
        idle();
        // open already has a loaded ad, so this preload reports nativeOnAdLoaded(5) at once, with
        // no new start.
        open.preload();
        Field loadTime = AdAdapterAppOpenAdmob.class.getDeclaredField("loadTime");
        loadTime.setAccessible(true);
        // Moves other's load time back 4 hours, so its ad is too old to reuse and the next preload
        // starts a fresh load.
        loadTime.setLong(other, loadTime.getLong(other) - 4 * 3600000L);
        other.preload();
        idle();
        open.show();
        idle();
        // An app-open ad is already showing, so other closes at once; closeAd then dismisses
        // open's ad, and open's next show has nothing left to show.
        other.show();
        closeAd();
        open.show();

        assertEquals("[nativeOnAdStartLoading(5), nativeOnAdStartLoading(6), nativeOnAdLoaded(5), nativeOnAdLoaded(6), "
                + "nativeOnAdLoaded(5), nativeOnAdStartLoading(6), nativeOnAdLoaded(6), nativeOnAdShow(5, open), "
                + "nativeOnPauseGameByAd(5, open), nativeOnAdClosed(6, open), nativeOnAdClosed(5, open), "
                + "nativeOnAdClosed(5, open)]", NativeSide.calls.toString());
        assertEquals(1, events.size());
        assertTrue(events.get(0).matches("ANA_kAdShowWithPrice .*fb_encrypted_cpm=AdMob Network_open-unit_USD.*"));
    }

    @Test
    public void appOpenReportsALoadErrorThatCarriesNoResponse() throws Exception {
        AdAdapterAppOpenAdmob open = new AdAdapterAppOpenAdmob();
        open.init(activity, "open", "open-unit", 5);
        open.preload();
        // The load callback is private, so it is fetched by reflection and failed directly with an
        // error that carries a null response; that error is reported as "{code: 2, message:
        // Network error.}".
        Field loadCallback = AdAdapterAppOpenAdmob.class.getDeclaredField("loadCallback");
        loadCallback.setAccessible(true);
        ((AppOpenAd.AppOpenAdLoadCallback) loadCallback.get(open)).onAdFailedToLoad(new LoadAdError(2, "Network error.", null));
        assertEquals("[nativeOnAdStartLoading(5), nativeOnAdLoadError(5, true, {code: 2, message: Network error.})]",
                NativeSide.calls.toString());
    }
}
