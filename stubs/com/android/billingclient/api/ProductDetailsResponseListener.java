package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Play billing's listener of the product-details query (the library needs the Play Store app).
 */
public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
