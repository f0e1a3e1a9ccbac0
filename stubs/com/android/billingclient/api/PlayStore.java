package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Play Store's side of billing, kept in this process: the catalog, what the user
 * owns and has bought before. The catalog starts empty and the game's test or example adds
 * products. Nobody pays here: only a test's own call adds an owned or pending purchase or a
 * history record. reset() empties it all.
 */
public class PlayStore {
    private static final Map<String, ProductDetails> catalog = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static final List<PurchaseHistoryRecord> history = new ArrayList<>();
    private static int orders;

    public static synchronized void reset() {
        catalog.clear();
        owned.clear();
        history.clear();
        orders = 0;
    }

    /**
     * A product of type INAPP or SUBS; a subscription's free trial is an ISO 8601 period such as
     * "P7D", or null for none.
     */
    public static synchronized void addProduct(String productId, String productType, long priceMicros, String currency, String freeTrialPeriod) {
        catalog.put(productId, new ProductDetails(productId, productType, priceMicros, currency, freeTrialPeriod));
    }

    /**
     * A purchase the user owns, in state PURCHASED or PENDING.
     */
    public static synchronized Purchase addPurchase(String productType, String productId, int purchaseState, boolean acknowledged) {
        Purchase purchase = new Purchase(productType, productId, "order-" + ++orders, UUID.randomUUID().toString(),
                System.currentTimeMillis(), purchaseState, acknowledged);
        owned.add(purchase);
        return purchase;
    }

    public static synchronized PurchaseHistoryRecord addHistoryRecord(String productType, String productId) {
        PurchaseHistoryRecord record = new PurchaseHistoryRecord(productType, productId, UUID.randomUUID().toString(), System.currentTimeMillis());
        history.add(record);
        return record;
    }

    static synchronized List<ProductDetails> productDetails(List<QueryProductDetailsParams.Product> products) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : products) {
            ProductDetails details = catalog.get(product.productId);
            if (details != null && details.getProductType().equals(product.productType)) {
                found.add(details);
            }
        }
        return found;
    }

    static synchronized List<Purchase> purchases(String productType) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : owned) {
            if (purchase.productType.equals(productType)) {
                found.add(purchase);
            }
        }
        return found;
    }

    static synchronized List<PurchaseHistoryRecord> history(String productType) {
        List<PurchaseHistoryRecord> found = new ArrayList<>();
        for (PurchaseHistoryRecord record : history) {
            if (record.productType.equals(productType)) {
                found.add(record);
            }
        }
        return found;
    }

    /**
     * Whether the token was owned; a consumed purchase is owned no more.
     */
    static synchronized boolean consume(String purchaseToken) {
        return owned.removeIf(purchase -> purchase.getPurchaseToken().equals(purchaseToken));
    }

    static synchronized boolean acknowledge(String purchaseToken) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                purchase.acknowledged = true;
                return true;
            }
        }
        return false;
    }
}
