package com.android.billingclient.api;

/**
 * Stand-in for Play billing's listener of a consumption (the library needs the Play Store app).
 */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
