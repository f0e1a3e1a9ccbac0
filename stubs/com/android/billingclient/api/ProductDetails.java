package com.android.billingclient.api;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

/**
 * Stand-in for Play billing's product details (the library needs the Play Store app), made by
 * PlayStore from its catalog: an in-app product has one price; a subscription has one offer, a
 * monthly base plan that a free trial may precede.
 */
public class ProductDetails {
    private final String productId;
    private final String productType;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    ProductDetails(String productId, String productType, long priceMicros, String currency, String freeTrialPeriod) {
        this.productId = productId;
        this.productType = productType;
        // Every base plan here bills monthly (P1M) whatever the product, whereas Play reports the
        // period set for each base plan.
        PricingPhase price = new PricingPhase(priceMicros, currency, "P1M");
        if (BillingClient.ProductType.SUBS.equals(productType)) {
            List<PricingPhase> phases = new ArrayList<>();
            if (freeTrialPeriod != null) {
                phases.add(new PricingPhase(0, currency, freeTrialPeriod));
            }
            phases.add(price);
            String offerId = freeTrialPeriod == null ? null : "free-trial";
            oneTimePurchaseOfferDetails = null;
            // Only one offer is listed, and it is the trial offer when there is a trial; Play's
            // list also holds the base plan on its own, next to each offer the user may take.
            subscriptionOfferDetails = Collections.singletonList(new SubscriptionOfferDetails(productId, offerId, phases));
        } else {
            oneTimePurchaseOfferDetails = new OneTimePurchaseOfferDetails(price.getFormattedPrice());
            subscriptionOfferDetails = null;
        }
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    /**
     * Null for a subscription.
     */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    /**
     * Null for an in-app product.
     */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    public static class OneTimePurchaseOfferDetails {
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }

    public static class SubscriptionOfferDetails {
        private static final String BASE_PLAN_ID = "monthly";
        private final String offerToken;
        private final String offerId;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String productId, String offerId, List<PricingPhase> phases) {
            // The offer token here is readable text joined from the ids, whereas Play hands out an
            // opaque token.
            this.offerToken = productId + "/" + BASE_PLAN_ID + (offerId == null ? "" : "/" + offerId);
            this.offerId = offerId;
            this.pricingPhases = new PricingPhases(phases);
        }

        public String getOfferToken() {
            return offerToken;
        }

        public String getBasePlanId() {
            return BASE_PLAN_ID;
        }

        /**
         * Null for the base plan alone.
         */
        public String getOfferId() {
            return offerId;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static class PricingPhase {
        private final long priceAmountMicros;
        private final String formattedPrice;
        private final String billingPeriod;

        PricingPhase(long priceAmountMicros, String currency, String billingPeriod) {
            this.priceAmountMicros = priceAmountMicros;
            this.billingPeriod = billingPeriod;
            NumberFormat format = NumberFormat.getCurrencyInstance();
            format.setCurrency(Currency.getInstance(currency));
            this.formattedPrice = priceAmountMicros == 0 ? "Free" : format.format(priceAmountMicros / 1_000_000.0);
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        /**
         * ISO 8601, e.g. P1M or P7D.
         */
        public String getBillingPeriod() {
            return billingPeriod;
        }
    }
}
