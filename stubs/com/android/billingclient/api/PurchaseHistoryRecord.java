package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Play billing's record of a past purchase (the library needs the Play Store app),
 * made by PlayStore only at a test's own call. Its original JSON is built from its fields; its
 * signature is empty, since only Google's key could sign it.
 */
public class PurchaseHistoryRecord {
    final String productType;
    private final String productId;
    private final String purchaseToken;
    private final long purchaseTime;

    PurchaseHistoryRecord(String productType, String productId, String purchaseToken, long purchaseTime) {
        this.productType = productType;
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOriginalJson() {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("productId", productId);
        json.put("purchaseTime", purchaseTime);
        json.put("purchaseToken", purchaseToken);
        return new JSONObject(json).toString();
    }

    public String getSignature() {
        return "";
    }
}
