package com.belvalix.iap.billing;

import com.android.billingclient.api.BillingClient;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's SKUs, filled by the game at start, before IAPUtils.init.
 */
public class BillingConstants {
    public static final List<String> consumableSkus = new ArrayList<>();
    public static final List<String> nonConsumableSkus = new ArrayList<>();
    public static final List<String> subscriptionSkus = new ArrayList<>();

    /**
     * The in-app SKUs (consumable and non-consumable) for INAPP, the subscriptions for SUBS.
     */
    public static List<String> getSkuList(String productType) {
        List<String> skus = new ArrayList<>();
        if (BillingClient.ProductType.SUBS.equals(productType)) {
            skus.addAll(subscriptionSkus);
        } else {
            skus.addAll(consumableSkus);
            skus.addAll(nonConsumableSkus);
        }
        return skus;
    }
}
