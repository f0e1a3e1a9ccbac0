package com.belvalix.iap.billing;

/**
 * What BillingManager keeps while anyone listens; removing the last one ends the connection.
 */
public interface BillingCallback {
}
