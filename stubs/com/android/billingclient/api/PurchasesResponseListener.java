package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Play billing's listener of the owned-purchases query (the library needs the Play Store app).
 */
public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
