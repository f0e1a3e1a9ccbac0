/*
 * Connects the game's native side to Google Play billing through one static BillingManager, a
 * progress dialog and a set of native callbacks. init must run first, because it stores the
 * activity and creates the manager; the query and dialog helpers throw a NullPointerException
 * without them. Dialog work is posted to the activity's UI thread. Each runNative method posts its
 * native call to the Cocos2d-x GL thread, so billing results from any thread reach the native side
 * on that thread.
 */
package com.belvalix.iap;

import android.app.Activity;
import android.app.ProgressDialog;

import com.android.billingclient.api.BillingClient;
import com.belvalix.iap.billing.BillingConstants;
import com.belvalix.iap.billing.BillingManager;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * The bridge between the game and Google Play billing: the game calls init and then the manager's
 * jobs; each result reaches the native side on the GL thread.
 */
public class IAPUtils {
    /**
     * Used for the UI-thread posts and the progress dialog; each init replaces it.
     */
    private static Activity activity;
    private static ProgressDialog progressDialog;
    /**
     * The one manager, created by init, for the game's calls.
     */
    public static BillingManager billingManager;

    public enum ProductType {
        Consumables, NonConsumables, Subscription
    }

    public static void init(Activity activity) {
        IAPUtils.activity = activity;
        billingManager = new BillingManager(activity);
        // Starts the first connection right away; its results come later through the manager.
        billingManager.firstConnectToPlayBillingService();
    }

    /**
     * The type under which BillingConstants lists the SKU; one it does not list is not consumed.
     */
    public static ProductType getProductType(String sku) {
        // Consumable is checked first, so a SKU in both the consumable and subscription lists
        // counts as consumable.
        if (BillingConstants.consumableSkus.contains(sku)) {
            return ProductType.Consumables;
        }
        if (BillingConstants.subscriptionSkus.contains(sku)) {
            return ProductType.Subscription;
        }
        return ProductType.NonConsumables;
    }

    /**
     * The lists are rebuilt from BillingConstants on each call, so SKUs added after init are
     * included.
     */
    public static void querySkuDetailsAndPurchases() {
        billingManager.querySkuDetailsAndPurchases(BillingConstants.getSkuList(BillingClient.ProductType.INAPP),
                BillingConstants.getSkuList(BillingClient.ProductType.SUBS));
    }

    public static void buildProgressDialog() {
        activity.runOnUiThread(() -> {
            // A new dialog is made only when none exists or the last one is no longer showing, so
            // repeated calls do not stack dialogs.
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = new ProgressDialog(activity);
                progressDialog.show();
            }
        });
    }

    public static void cancelProgressDialog() {
        activity.runOnUiThread(() -> {
            // The dismissed dialog stays referenced; the next build sees that it is not showing
            // and replaces it.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        });
    }

    public static void runNativeOnRestoreProduct(String json, String signature) {
        // Each runNative wrapper defers its native method to the GL thread instead of calling it
        // on the caller's thread.
        Cocos2dxHelper.runOnGLThread(() -> nativeOnRestoreProduct(json, signature));
    }

    public static void runNativeOnNewTrans(String json) {
        Cocos2dxHelper.runOnGLThread(() -> nativeOnNewTrans(json));
    }

    public static void runNativeOnFailed(String json, int code) {
        Cocos2dxHelper.runOnGLThread(() -> nativeOnFailed(json, code));
    }

    public static void runNativeOnPurchased(String json, String signature) {
        Cocos2dxHelper.runOnGLThread(() -> nativeOnPurchased(json, signature));
    }

    public static void runNativeOnGetPurchasesHistory(String json) {
        Cocos2dxHelper.runOnGLThread(() -> nativeOnGetPurchasesHistory(json));
    }

    public static void runNativeOnAlterTrans(String json) {
        Cocos2dxHelper.runOnGLThread(() -> nativeOnAlterTrans(json));
    }

    public static void runNativeOnSetSubscribe(String sku, boolean on) {
        Cocos2dxHelper.runOnGLThread(() -> nativeOnSetSubscribe(sku, on));
    }

    public static native void nativeOnRestoreProduct(String json, String signature);

    public static native void nativeOnNewTrans(String json);

    public static native void nativeOnFailed(String json, int code);

    public static native void nativeOnPurchased(String json, String signature);

    public static native void nativeOnGetPurchasesHistory(String json);

    public static native void nativeOnAlterTrans(String json);

    public static native void nativeOnSetSubscribe(String sku, boolean on);
}
