/*
 * Checks BillingManager's paths from start to end: connecting, restoring history, reporting owned
 * purchases and prices, purchases with and without product details, purchase updates by state and
 * code, consuming versus acknowledging, history queries and callback counting. setUp clears the
 * shared static state: the recorded native calls, the PlayStore catalog and the three SKU lists.
 * It then refills them with one product of each kind. Results are read from NativeSide's call log
 * as text, so assertions compare exact call strings and their order.
 */
package com.belvalix.iap.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.belvalix.iap.IAPUtils;

import nativeside.NativeSide;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private Activity activity;

    @Before
    public void setUp() {
        NativeSide.calls.clear();
        PlayStore.reset();
        BillingConstants.consumableSkus.clear();
        BillingConstants.nonConsumableSkus.clear();
        BillingConstants.subscriptionSkus.clear();
        BillingConstants.consumableSkus.add("coins");
        BillingConstants.nonConsumableSkus.add("no_ads");
        BillingConstants.subscriptionSkus.add("vip");
        PlayStore.addProduct("coins", BillingClient.ProductType.INAPP, 990_000, "USD", null);
        PlayStore.addProduct("no_ads", BillingClient.ProductType.INAPP, 2_990_000, "USD", null);
        PlayStore.addProduct("vip", BillingClient.ProductType.SUBS, 4_990_000, "USD", "P7D");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Idles after init so the connection and its first queries finish before a test reads the
     * results.
     */
    private BillingManager start() {
        IAPUtils.init(activity);
        idle();
        return IAPUtils.billingManager;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    /** The JSON that a recorded call got as its first argument. */
    private static JSONObject json(String call) throws Exception {
        // Takes the text from the first '(' through the last '}', so "nativeOnPurchased({…}, sig)"
        // yields "{…}"; the JSON must be the first argument, with no '}' after it.
        return new JSONObject(call.substring(call.indexOf('(') + 1, call.lastIndexOf('}') + 1));
    }

    @Test
    public void initRestoresThePurchaseHistory() {
        // A history record present at start makes init send one restore call carrying that
        // record's original JSON.
        PurchaseHistoryRecord record = PlayStore.addHistoryRecord(BillingClient.ProductType.INAPP, "no_ads");
        start();
        assertEquals(Collections.singletonList("nativeOnRestoreProduct(" + record.getOriginalJson() + ", )"),
                NativeSide.callsOf("nativeOnRestoreProduct"));
    }

    @Test
    public void ownedPurchasesAndPricesArriveOnceConnected() throws Exception {
        Purchase coins = PlayStore.addPurchase(BillingClient.ProductType.INAPP, "coins", Purchase.PurchaseState.PURCHASED, false);
        Purchase vip = PlayStore.addPurchase(BillingClient.ProductType.SUBS, "vip", Purchase.PurchaseState.PURCHASED, true);
        BillingManager manager = start();

        List<String> purchased = NativeSide.callsOf("nativeOnPurchased");
        // Only the unacknowledged coins purchase is reported as purchased; its data holds the raw
        // purchase JSON and a transInfo with the SKU.
        assertEquals(1, purchased.size());
        JSONObject data = json(purchased.get(0));
        assertEquals(coins.getOriginalJson(), data.getString("oriJson"));
        assertEquals("coins", new JSONObject(data.getString("transInfo")).getString("sku"));

        // an acknowledged subscription is restored, and its free trial sets when it expires
        List<String> altered = NativeSide.callsOf("nativeOnAlterTrans");
        assertEquals(2, altered.size());
        JSONObject transInfo = json(altered.get(1));
        // P7D adds 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms to the purchase time.
        assertEquals(vip.getPurchaseTime() + 7L * 24 * 60 * 60 * 1000, Long.parseLong(transInfo.getString("expiresDate")));
        assertEquals(Collections.singletonList("nativeOnSetSubscribe(vip, true)"), NativeSide.callsOf("nativeOnSetSubscribe"));

        // 990,000 micros show as $0.99; the subscription with a trial shows as Free, and a SKU
        // missing from the catalog gives an empty string.
        assertEquals("$0.99", manager.getPrice("coins"));
        assertEquals("Free", manager.getPrice("vip"));
        assertEquals("", manager.getPrice("gems"));
    }

    @Test
    public void purchaseWithDetailsIsAnsweredUnpaid() {
        // With details in the catalog, the flow launches at once and the unpaid purchase comes
        // back as USER_CANCELED.
        start().initiatePurchaseFlow(activity, "coins");
        idle();
        assertEquals(Collections.singletonList("nativeOnFailed(, " + BillingResponseCode.USER_CANCELED + ")"),
                NativeSide.callsOf("nativeOnFailed"));
    }

    @Test
    public void purchaseWithoutDetailsFailsAfterThreeSeconds() throws Exception {
        // gems is not in the catalog, so a progress dialog shows while the purchase waits.
        start().initiatePurchaseFlow(activity, "gems");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // A real 3.5 s sleep passes the three-second limit; idle then runs the posted dismissal
        // and the BILLING_UNAVAILABLE failure.
        Thread.sleep(3500);
        idle();
        assertFalse(progress.isShowing());
        assertEquals(Collections.singletonList("nativeOnFailed(, " + BillingResponseCode.BILLING_UNAVAILABLE + ")"),
                NativeSide.callsOf("nativeOnFailed"));
    }

    @Test
    public void purchaseBeforeConnectingReconnectsAndBuysAfterThreeSeconds() throws Exception {
        // There is no idle after init, so the purchase is asked for before the connection is set
        // up.
        IAPUtils.init(activity);
        IAPUtils.billingManager.initiatePurchaseFlow(activity, "coins");
        idle();
        assertTrue(NativeSide.callsOf("nativeOnFailed").isEmpty());
        // Nothing failed at once; after the three seconds the purchase goes ahead and ends as
        // USER_CANCELED, like a connected purchase.
        Thread.sleep(3500);
        idle();
        assertEquals(Collections.singletonList("nativeOnFailed(, " + BillingResponseCode.USER_CANCELED + ")"),
                NativeSide.callsOf("nativeOnFailed"));
    }

    @Test
    public void purchasesUpdatedFollowTheirStateAndCode() throws Exception {
        BillingManager manager = start();

        Purchase pending = PlayStore.addPurchase(BillingClient.ProductType.INAPP, "no_ads", Purchase.PurchaseState.PENDING, false);
        manager.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(pending));
        // A PENDING purchase with an OK code is reported as a DEVELOPER_ERROR failure, and that is
        // the only call sent.
        assertEquals("[nativeOnFailed(, " + BillingResponseCode.DEVELOPER_ERROR + ")]", NativeSide.calls.toString());

        NativeSide.calls.clear();
        Purchase coins = PlayStore.addPurchase(BillingClient.ProductType.INAPP, "coins", Purchase.PurchaseState.PURCHASED, false);
        manager.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(coins));
        // A PURCHASED purchase yields both a purchased report and a new-transaction report
        // carrying its order id.
        assertEquals(coins.getOriginalJson(), json(NativeSide.callsOf("nativeOnPurchased").get(0)).getString("oriJson"));
        assertEquals(coins.getOrderId(), json(NativeSide.callsOf("nativeOnNewTrans").get(0)).getString("orderId"));

        NativeSide.calls.clear();
        manager.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null);
        idle();
        // ITEM_ALREADY_OWNED comes with no list; the purchased report for the owned coins arrives
        // only after idle, and only once.
        assertEquals(1, NativeSide.callsOf("nativeOnPurchased").size());

        NativeSide.calls.clear();
        manager.onPurchasesUpdated(result(BillingResponseCode.SERVICE_UNAVAILABLE), Collections.singletonList(coins));
        // Another error code fails with the purchase's JSON and the code, and that is the only
        // call.
        assertEquals("[nativeOnFailed(" + coins.getOriginalJson() + ", " + BillingResponseCode.SERVICE_UNAVAILABLE + ")]",
                NativeSide.calls.toString());
    }

    @Test
    public void verifiedConsumableIsConsumedAndAnythingElseAcknowledged() {
        PlayStore.addPurchase(BillingClient.ProductType.INAPP, "coins", Purchase.PurchaseState.PURCHASED, false);
        PlayStore.addPurchase(BillingClient.ProductType.INAPP, "no_ads", Purchase.PurchaseState.PURCHASED, false);
        BillingManager manager = start();
        // Verifying coins consumes it because it is listed as consumable; verifying no_ads
        // acknowledges it.
        manager.onSignatureVerified("coins");
        manager.onSignatureVerified("no_ads");
        idle();

        NativeSide.calls.clear();
        manager.onResume();
        idle();
        // When the purchases are queried again, nothing is reported as purchased, and no_ads is
        // restored as active through nativeOnSetSubscribe.
        assertTrue(NativeSide.callsOf("nativeOnPurchased").isEmpty());
        assertEquals(Collections.singletonList("nativeOnSetSubscribe(no_ads, true)"), NativeSide.callsOf("nativeOnSetSubscribe"));
    }

    @Test
    public void purchasesHistoryExReportsEveryRecord() {
        PurchaseHistoryRecord noAds = PlayStore.addHistoryRecord(BillingClient.ProductType.INAPP, "no_ads");
        PurchaseHistoryRecord vip = PlayStore.addHistoryRecord(BillingClient.ProductType.SUBS, "vip");
        BillingManager manager = start();
        NativeSide.calls.clear();
        manager.queryPurchasesHistoryEx();
        idle();
        // Each record gets its own history call, with in-app records before subscriptions.
        assertEquals("[nativeOnGetPurchasesHistory(" + noAds.getOriginalJson() + "), nativeOnGetPurchasesHistory("
                + vip.getOriginalJson() + ")]", NativeSide.calls.toString());
    }

    @Test
    public void removingTheLastCallbackEndsTheConnection() {
        PlayStore.addHistoryRecord(BillingClient.ProductType.SUBS, "vip");
        BillingManager manager = start();
        BillingCallback first = new BillingCallback() {
        };
        BillingCallback second = new BillingCallback() {
        };
        manager.addCallback(first);
        manager.addCallback(second);
        manager.removeCallback(first);
        NativeSide.calls.clear();
        manager.queryPurchasesHistoryEx();
        idle();
        // One callback still remains, so the connection stays up and the history query still
        // reports.
        assertEquals(1, NativeSide.calls.size());

        manager.removeCallback(second);
        NativeSide.calls.clear();
        manager.queryPurchasesHistoryEx();
        idle();
        // Removing the last callback ends the connection, so the same query sends nothing to the
        // native side.
        assertTrue(NativeSide.calls.isEmpty());

        assertEquals("User has cancelled Purchase!", manager.logErrorMsg(BillingResponseCode.USER_CANCELED));
        // Code 99 yields the billing-unavailable text.
        assertEquals("Billing unavailable. Please check your device", manager.logErrorMsg(99));
    }
}
