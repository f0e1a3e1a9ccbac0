package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Play billing's purchase (the library needs the Play Store app), made by PlayStore
 * only at a test's own call. Its original JSON is built from its fields; its signature is empty,
 * since only Google's key could sign it.
 */
public class Purchase {

    public interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    final String productType;
    private final String productId;
    private final String orderId;
    private final String purchaseToken;
    private final long purchaseTime;
    private final int purchaseState;
    volatile boolean acknowledged;

    Purchase(String productType, String productId, String orderId, String purchaseToken, long purchaseTime, int purchaseState, boolean acknowledged) {
        this.productType = productType;
        this.productId = productId;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    /**
     * Every subscription counts as renewing here, whereas Play reports false once the user has
     * cancelled it.
     */
    public boolean isAutoRenewing() {
        return BillingClient.ProductType.SUBS.equals(productType);
    }

    public String getOriginalJson() {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("orderId", orderId);
        json.put("productId", productId);
        json.put("purchaseTime", purchaseTime);
        json.put("purchaseState", purchaseState);
        json.put("purchaseToken", purchaseToken);
        json.put("acknowledged", acknowledged);
        json.put("autoRenewing", isAutoRenewing());
        return new JSONObject(json).toString();
    }

    public String getSignature() {
        return "";
    }
}
