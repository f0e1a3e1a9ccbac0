package com.android.billingclient.api;

/**
 * Stand-in for Play billing's listener of an acknowledgement (the library needs the Play Store app).
 */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
