package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Play billing's listener of the purchase-history query (the library needs the Play Store app).
 */
public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecords);
}
