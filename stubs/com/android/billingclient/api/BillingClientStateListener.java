package com.android.billingclient.api;

/**
 * Stand-in for Play billing's connection listener (the library needs the Play Store app).
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
