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
import com.facebook.appevents.a.AdUtils;
import com.facebook.appevents.a.adapter.amazon.bidding.AdAdapterAmazonBid;
import com.facebook.appevents.a.adapter.amazon.bidding.AdAdapterBannerAmazonBid;
import com.facebook.appevents.a.adapter.amazon.bidding.AdAdapterInterstitialAmazonBid;

import nativeside.NativeSide;
import nativeside.ShadowAdJniHelper;
import nativeside.ShadowIAPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The game's part: it starts through MyApplication, builds its activity, creates the adapters and
 * calls their jobs, and answers what the stand-ins show as a person would. The native side prints
 * each call that it gets ("native <- ...").
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class, shadows = {ShadowAdJniHelper.class, ShadowIAPUtils.class})
public class GameExample {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A person reads the latest dialog and presses one of its buttons. */
    private static void press(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("person presses \"" + dialog.getButton(button).getText() + "\"");
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void amazon() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdUtils.activity = activity;

        AdAdapterBannerAmazonBid banner = new AdAdapterBannerAmazonBid();
        banner.init(activity, "amazon-banner-slot", "amazon-banner", 11);
        AdAdapterInterstitialAmazonBid interstitial = new AdAdapterInterstitialAmazonBid();
        interstitial.init(activity, "amazon-interstitial-slot", "amazon-interstitial", 12);

        System.out.println("game: Amazon banner price before the SDK starts");
        banner.bidQueryPrice();

        System.out.println("game: start the Amazon SDK with the app id");
        new AdAdapterAmazonBid().init(activity, 0, "amazon-app-id");

        System.out.println("game: banner price, preload and show");
        banner.bidQueryPrice();
        idle();
        banner.preload();
        idle();
        banner.show();
        banner.showBanner();

        System.out.println("game: interstitial price, preload and show");
        interstitial.bidQueryPrice();
        idle();
        interstitial.preload();
        idle();
        interstitial.show();
        idle();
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
        AdUtils.activity = activity;

        System.out.println("--- Google UMP: the consent form at start");
        GoogleUMPAdapter ump = new GoogleUMPAdapter(activity);
        ump.autoShowBanner(() -> System.out.println("game: UMP auto flow ended"));
        idle();
        press(AlertDialog.BUTTON_POSITIVE);
        System.out.println("--- Google UMP: at the next start the form is not needed");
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
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        usercentrics.autoShowBanner(() -> System.out.println("game: Usercentrics auto banner ended"), 1);
        idle();
        press(AlertDialog.BUTTON_POSITIVE);
        System.out.println("--- Usercentrics: consent was given, the auto banner stays away");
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
        AdUtils.activity = activity;

        // The game's SKUs, and the same products in the stand-in store's catalog.
        BillingConstants.consumableSkus.add("coins_100");
        BillingConstants.nonConsumableSkus.add("remove_ads");
        BillingConstants.subscriptionSkus.add("vip_monthly");
        PlayStore.addProduct("coins_100", BillingClient.ProductType.INAPP, 990_000, "USD", null);
        PlayStore.addProduct("remove_ads", BillingClient.ProductType.INAPP, 2_990_000, "USD", null);
        PlayStore.addProduct("vip_monthly", BillingClient.ProductType.SUBS, 4_990_000, "USD", "P7D");

        IAPUtils.init(activity);
        idle();
        for (String sku : new String[] {"coins_100", "remove_ads", "vip_monthly"}) {
            System.out.println("price of " + sku + ": " + IAPUtils.billingManager.getPrice(sku));
        }

        // The player taps "buy"; nobody pays here, so the store answers USER_CANCELED.
        IAPUtils.billingManager.initiatePurchaseFlow(activity, "coins_100");
        idle();
        System.out.println("native side got: " + NativeSide.calls);
    }
}
