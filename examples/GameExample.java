/*
 * Drives the game's ad, consent and billing code the way a running app would, in four Robolectric
 * tests. The tests start the app through MyApplication and put the two shadow classes in place of
 * the native calls. Each test builds a fresh started activity, creates the adapters and calls
 * their jobs in the game's order. It prints headings, so the output reads alongside the native
 * side's lines. After each step that posts a load, show, dialog or click, the helpers run the
 * queued main-looper work through idle, so the result is in place before the next step reads it.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStore;
import com.belvalix.iap.IAPUtils;
import com.belvalix.iap.billing.BillingConstants;
import com.cyvebex.application.MyApplication;
import com.cyvebex.gdpr.GoogleUMPAdapter;
import com.cyvebex.gdpr.UsercentricsAdapter;
import com.facebook.appevents.a.adapter.AdAdapter;
import com.facebook.appevents.a.adapter.admob.AdAdapterAdmob;
import com.facebook.appevents.a.adapter.admob.AdAdapterAppOpenAdmob;
import com.facebook.appevents.a.adapter.admob.AdAdapterInterstitialAdmob;
import com.facebook.appevents.a.adapter.admob.bidding.AdAdapterBannerAdmobBid;
import com.facebook.appevents.a.adapter.admob.bidding.AdAdapterInterstitialAdmobBid;
import com.facebook.appevents.a.adapter.admob.bidding.AdAdapterVideoAdmobBid;
import com.facebook.appevents.a.adapter.amazon.bidding.AdAdapterAmazonBid;
import com.facebook.appevents.a.adapter.amazon.bidding.AdAdapterBannerAmazonBid;
import com.facebook.appevents.a.adapter.amazon.bidding.AdAdapterInterstitialAmazonBid;
import com.facebook.appevents.a.bidding.IAdBidding;

import bidserver.BidServer;
import nativeside.NativeSide;
import nativeside.ShadowAdJniHelper;
import nativeside.ShadowIAPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.stream.Collectors;

/**
 * The game's part: it starts through MyApplication, builds its activity, creates the adapters and
 * calls their jobs, and answers what the stand-ins show as a person would. The native side prints
 * each call that it gets ("native <- ...").
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class, shadows = {ShadowAdJniHelper.class, ShadowIAPUtils.class})
public class GameExample {

    // Runs every task on the main looper that is due now; delayed tasks stay queued until the
    // clock moves, as idleFor does in the video section.
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A person reads the latest dialog and presses one of its buttons. */
    private static void press(int button) {
        // The latest dialog must be an AlertDialog, or the cast throws. button is one of
        // AlertDialog's BUTTON_ constants, and its label is printed before the click so the output
        // shows the choice first.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("person presses \"" + dialog.getButton(button).getText() + "\"");
        dialog.getButton(button).performClick();
        // Runs what the click posted before the caller goes on.
        idle();
    }

    /** A person taps the full-screen ad, or closes it. */
    private static void tapAd() {
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0).performClick();
    }

    /** The game asks a bid unit's price, preloads the unit and shows it once loaded. */
    private static void loadAndShow(AdAdapter unit) {
        // Units that are not IAdBidding skip the price query and go straight to preload.
        if (unit instanceof IAdBidding) {
            ((IAdBidding) unit).bidQueryPrice();
        }
        unit.preload();
        // The idle between preload and show lets the posted load work run, so show comes after the
        // load has been handled.
        idle();
        unit.show();
        // Runs the posted show work, so callers can then find the ad's dialog or view.
        idle();
    }

    private static void closeAd() {
        // The ad to close must be the latest dialog, so this fits the full-screen ads and not the
        // banner.
        ShadowDialog.getLatestDialog().dismiss();
        idle();
    }

    @Test
    public void admob() throws Exception {
        // Each test builds its own started activity, which the adapters get through init.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BidServer server = new BidServer();
        // The first arguments 1, 3 and 4 equal the bid-server ad_type numbers that AdShowType
        // gives banner, interstitial and video; 3 is given two prices.
        server.price(1, 0.6f);
        server.price(3, 1.4f, 0.9f);
        server.price(4, 2.2f);
        System.out.println("== AdMob init, bid signals and the bid round");
        new AdAdapterAdmob().init(activity, 0, "", server.url());
        AdAdapterBannerAdmobBid banner = new AdAdapterBannerAdmobBid();
        // The last argument becomes the adapter's payload text, sent with each callback; the units
        // here use 1 to 5, so their native lines can be told apart.
        banner.init(activity, "admob_banner", "banner-unit", 1);
        AdAdapterInterstitialAdmobBid inter = new AdAdapterInterstitialAdmobBid();
        inter.init(activity, "admob_inter_bid", "inter-unit", 2);
        AdAdapterVideoAdmobBid video = new AdAdapterVideoAdmobBid();
        video.init(activity, "admob_video_bid", "video-unit", 3);
        AdAdapterAdmob.generateRequestTiming(1, 1);
        AdAdapterAdmob.generateRequestTiming(2, 1);
        AdAdapterAdmob.generateRequestTiming(2, 2);
        AdAdapterAdmob.checkVideoBidIsExist(3);
        // Runs what the timing and video-bid calls posted before the bid round starts.
        idle();
        AdAdapterAdmob.startRequestRedSever("{\"app_version\":\"1.0\"}");
        // Polls real time for up to 250 × 20 ms = 5 s and stops as soon as one
        // nativeOnGoogleBidResponse call has been recorded.
        for (int i = 0; i < 250 && NativeSide.callsOf("nativeOnGoogleBidResponse").isEmpty(); i++) {
            Thread.sleep(20);
        }
        // Prints the prices held in each type's static bid queue, to be read against the prices
        // given to the server above.
        System.out.println("banner bids: " + AdAdapterBannerAdmobBid.bidQueue.stream().map(bid -> bid.price).collect(Collectors.toList()));
        System.out.println("interstitial bids: " + AdAdapterInterstitialAdmobBid.bidQueue.stream().map(bid -> bid.price).collect(Collectors.toList()));
        System.out.println("video bids: " + AdAdapterVideoAdmobBid.bidQueue.stream().map(bid -> bid.price).collect(Collectors.toList()));
        System.out.println("== Bid banner: price, preload, show, a tap, win");
        loadAndShow(banner);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The banner's clickable view is the first child of the first child of the last view under
        // the activity's content frame, so this depends on that nesting.
        ViewGroup slot = (ViewGroup) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
        slot.getChildAt(0).performClick();
        // This win, the video's win and the interstitial's loss are the reports that the request
        // count at the end expects.
        banner.notifyWin(0.5f);
        System.out.println("== Bid interstitial: price, preload, show, a tap, close, loss");
        loadAndShow(inter);
        // No idle follows the tap, so whatever it posted runs in closeAd's idle.
        tapAd();
        closeAd();
        inter.notifyLoss(1.5f);
        System.out.println("== Bid rewarded video: watched to the end, then closed");
        loadAndShow(video);
        // Moves the main looper's clock five seconds ahead and runs each delayed task due in that
        // span, so the video reaches its end without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        closeAd();
        video.notifyWin(2.0f);
        System.out.println("== Interstitial: an empty ad id, then a real one shown and closed");
        AdAdapterInterstitialAdmob plain = new AdAdapterInterstitialAdmob();
        // The same object is first given an empty unit id and preloaded, then initialised again
        // with a real id and loaded and shown.
        plain.init(activity, "admob_inter", "", 4);
        plain.preload();
        idle();
        plain.init(activity, "admob_inter", "inter-unit", 4);
        loadAndShow(plain);
        closeAd();
        System.out.println("== App-open ad: preload, show, close");
        AdAdapterAppOpenAdmob open = new AdAdapterAppOpenAdmob();
        open.init(activity, "admob_open", "open-unit", 5);
        loadAndShow(open);
        closeAd();
        // Waits up to 5 s again, until the server has four requests, because the win and loss
        // reports can still be on their way after the ads close.
        for (int i = 0; i < 250 && server.requests.size() < 4; i++) {
            Thread.sleep(20);
        }
        System.out.println("== The bid server got " + server.requests.size() + " requests: the round, two wins and a loss");
        server.stop();
    }

    @Test
    public void amazon() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        AdAdapterBannerAmazonBid banner = new AdAdapterBannerAmazonBid();
        banner.init(activity, "amazon-banner-slot", "amazon-banner", 11);
        AdAdapterInterstitialAmazonBid interstitial = new AdAdapterInterstitialAmazonBid();
        interstitial.init(activity, "amazon-interstitial-slot", "amazon-interstitial", 12);

        System.out.println("game: Amazon banner price before the SDK starts");
        // Asks for the banner's price before the Amazon SDK is started, so the output shows how
        // the adapter answers that case.
        banner.bidQueryPrice();

        System.out.println("game: start the Amazon SDK with the app id");
        new AdAdapterAmazonBid().init(activity, 0, "amazon-app-id");

        System.out.println("game: banner price, preload and show");
        banner.bidQueryPrice();
        idle();
        banner.preload();
        idle();
        banner.show();
        // show is followed by showBanner with no idle, so their posted work runs at the
        // interstitial's first idle.
        banner.showBanner();

        System.out.println("game: interstitial price, preload and show");
        interstitial.bidQueryPrice();
        idle();
        interstitial.preload();
        idle();
        interstitial.show();
        idle();
        // The interstitial is the latest dialog. A click on its content frame's first child stands
        // for a tap, and dismissing the dialog stands for a close.
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("person: taps the interstitial, then closes it");
        ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0).performClick();
        dialog.dismiss();
        idle();

        System.out.println("game: hide and destroy the banner");
        banner.hideBanner();
        banner.onDestroy();
    }

    @Test
    public void consent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        System.out.println("--- Google UMP: the consent form at start");
        GoogleUMPAdapter ump = new GoogleUMPAdapter(activity);
        // The lambda prints when the adapter calls it back; the idle after it lets the form's
        // dialog appear before press looks for it.
        ump.autoShowBanner(() -> System.out.println("game: UMP auto flow ended"));
        idle();
        press(AlertDialog.BUTTON_POSITIVE);
        System.out.println("--- Google UMP: at the next start the form is not needed");
        // No press follows this call, because the printout expects no form once consent has been
        // given.
        ump.autoShowBanner(() -> System.out.println("game: UMP auto flow ended"));
        idle();
        System.out.println("--- Google UMP: the player opens the privacy options");
        ump.manualShowBanner(() -> System.out.println("game: UMP privacy options closed"));
        idle();
        press(AlertDialog.BUTTON_NEGATIVE);

        System.out.println("--- Usercentrics: A/B ruleset, the first layer at level 1");
        UsercentricsAdapter usercentrics = UsercentricsAdapter.getInstance();
        usercentrics.init(activity);
        usercentrics.autoShowBanner(() -> System.out.println("game: Usercentrics auto banner ended"), 1);
        idle();
        System.out.println("person closes the banner without a choice");
        // Dismissing the dialog, rather than pressing a button, closes the banner with no choice
        // made.
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        // press reads whatever dialog is latest, so this step relies on the repeated auto call
        // opening the banner again.
        usercentrics.autoShowBanner(() -> System.out.println("game: Usercentrics auto banner ended"), 1);
        idle();
        press(AlertDialog.BUTTON_POSITIVE);
        System.out.println("--- Usercentrics: consent was given, the auto banner stays away");
        // After the positive press, this call is expected to show nothing, so no press follows it.
        usercentrics.autoShowBanner(() -> System.out.println("game: Usercentrics auto banner ended"), 1);
        idle();
        System.out.println("--- Usercentrics: the player opens the settings");
        usercentrics.manualShowBanner(() -> System.out.println("game: Usercentrics manual banner ended"));
        idle();
        press(AlertDialog.BUTTON_NEGATIVE);
    }

    @Test
    public void billing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        System.out.println("== Billing: the game's products, init, prices and an unpaid purchase");
        // The game's SKUs, and the same products in the stand-in store's catalog.
        BillingConstants.consumableSkus.add("coins_100");
        BillingConstants.nonConsumableSkus.add("remove_ads");
        BillingConstants.subscriptionSkus.add("vip_monthly");
        // Prices are in micros, so 990_000 is 0.99 USD and 2_990_000 is 2.99. The subscription's
        // "P7D" is the seven-day period that BillingTest treats as a free trial.
        PlayStore.addProduct("coins_100", BillingClient.ProductType.INAPP, 990_000, "USD", null);
        PlayStore.addProduct("remove_ads", BillingClient.ProductType.INAPP, 2_990_000, "USD", null);
        PlayStore.addProduct("vip_monthly", BillingClient.ProductType.SUBS, 4_990_000, "USD", "P7D");

        // init starts the connection, and the idle lets it and the first queries finish, so
        // getPrice below has prices.
        IAPUtils.init(activity);
        idle();
        for (String sku : new String[] {"coins_100", "remove_ads", "vip_monthly"}) {
            System.out.println("price of " + sku + ": " + IAPUtils.billingManager.getPrice(sku));
        }

        // The player taps "buy"; nobody pays here, so the store answers USER_CANCELED.
        IAPUtils.billingManager.initiatePurchaseFlow(activity, "coins_100");
        // Runs the purchase flow's posted work, which answers the unpaid purchase with a failure
        // to the native side.
        idle();
    }
}
