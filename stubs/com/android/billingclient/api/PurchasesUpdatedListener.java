package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Play billing's listener of purchase flows (the library needs the Play Store app).
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
