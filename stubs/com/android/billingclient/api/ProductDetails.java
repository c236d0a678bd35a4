// Stand-in for Google Play Billing's client library. The real client talks only to the
// Play Store's billing service, which can't run here.
package com.android.billingclient.api;


import java.util.List;

// Every product in the stand-in store is a subscription with a single offer and pricing phase.
public final class ProductDetails {
    private final String productId;
    private final String title;
    private final String name;
    private final String description;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    ProductDetails(String productId, String title, String name, String description,
                   List<SubscriptionOfferDetails> subscriptionOfferDetails) {
        this.productId = productId;
        this.title = title;
        this.name = name;
        this.description = description;
        this.subscriptionOfferDetails = List.copyOf(subscriptionOfferDetails);
    }

    public String getProductId() { return productId; }

    public String getTitle() { return title; }

    public String getName() { return name; }

    public String getDescription() { return description; }

    /**
     * This is never null in this stub, while the real getter returns null for products that are
     * not subscriptions.
     */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() { return subscriptionOfferDetails; }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final String basePlanId;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerToken, String basePlanId, PricingPhases pricingPhases) {
            this.offerToken = offerToken;
            this.basePlanId = basePlanId;
            this.pricingPhases = pricingPhases;
        }

        public String getOfferToken() { return offerToken; }

        public String getBasePlanId() { return basePlanId; }

        public PricingPhases getPricingPhases() { return pricingPhases; }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) { this.pricingPhaseList = List.copyOf(pricingPhaseList); }

        public List<PricingPhase> getPricingPhaseList() { return pricingPhaseList; }
    }

    public static final class PricingPhase {
        private final String formattedPrice;
        private final String priceCurrencyCode;
        private final long priceAmountMicros;
        private final String billingPeriod;

        PricingPhase(String formattedPrice, String priceCurrencyCode, long priceAmountMicros, String billingPeriod) {
            this.formattedPrice = formattedPrice;
            this.priceCurrencyCode = priceCurrencyCode;
            this.priceAmountMicros = priceAmountMicros;
            this.billingPeriod = billingPeriod;
        }

        public String getFormattedPrice() { return formattedPrice; }

        public String getPriceCurrencyCode() { return priceCurrencyCode; }

        public long getPriceAmountMicros() { return priceAmountMicros; }

        public String getBillingPeriod() { return billingPeriod; }
    }
}
