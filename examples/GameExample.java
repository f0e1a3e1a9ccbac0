import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStore;
import com.belvalix.iap.IAPUtils;
import com.belvalix.iap.billing.BillingConstants;
import com.cyvebex.application.MyApplication;
import com.facebook.appevents.a.AdUtils;

import nativeside.NativeSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * The game's part, played here: what the game calls, and what its native side gets back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class GameExample {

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
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        for (String sku : new String[] {"coins_100", "remove_ads", "vip_monthly"}) {
            System.out.println("price of " + sku + ": " + IAPUtils.billingManager.getPrice(sku));
        }

        // The player taps "buy"; nobody pays here, so the store answers USER_CANCELED.
        IAPUtils.billingManager.initiatePurchaseFlow(activity, "coins_100");
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        System.out.println("native side got: " + NativeSide.calls);
    }
}
