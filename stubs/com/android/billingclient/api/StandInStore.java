// Stand-in for Google Play Billing's client library. The real client talks only to the
// Play Store's billing service, which can't run here.
package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

// Process-wide store shared by every BillingClient. Only subscriptions are listed.
public final class StandInStore {
    static final CopyOnWriteArrayList<BillingClient> CLIENTS = new CopyOnWriteArrayList<>();
    private static final Map<String, ProductDetails> PRODUCTS = new LinkedHashMap<>();
    private static final Map<String, Purchase> HELD = new LinkedHashMap<>(); // by purchase token
    private static long orders;

    private StandInStore() {}

    // Lists (or replaces) one subscription product; missing keys get defaults derived from productId.
    public static synchronized void listProduct(JSONObject product) {
        String id = product.optString("productId");
        if (id.isEmpty()) throw new IllegalArgumentException("productId is required");
        String currency = product.optString("priceCurrencyCode", "USD");
        long micros = product.optLong("priceAmountMicros", 0);
        String price = product.optString("price", String.format(Locale.ROOT, "%s %.2f", currency, micros / 1e6));
        ProductDetails.PricingPhase phase = new ProductDetails.PricingPhase(
            price, currency, micros, product.optString("billingPeriod", "P1M"));
        ProductDetails.SubscriptionOfferDetails offer = new ProductDetails.SubscriptionOfferDetails(
            product.optString("offerToken", id + "-offer"), product.optString("basePlanId", "base"),
            new ProductDetails.PricingPhases(List.of(phase)));
        PRODUCTS.put(id, new ProductDetails(id, product.optString("title", id), product.optString("name", id),
            product.optString("description", ""), List.of(offer)));
    }

    // ONLY for a test's own call: stands in for a buyer paying in the Play Store. Nothing in the
    // stand-in calls this; it is the one way a purchase ever exists. Holds a new PURCHASED,
    // unacknowledged purchase of the listed product and posts it (OK) to every connected client.
    public static Purchase completePurchase(String productId) {
        Purchase purchase;
        synchronized (StandInStore.class) {
            if (!PRODUCTS.containsKey(productId)) throw new IllegalArgumentException("Not listed: " + productId);
            purchase = new Purchase(productId, UUID.randomUUID().toString(), "GPA.STANDIN-" + (++orders),
                System.currentTimeMillis(), Purchase.PurchaseState.PURCHASED, false);
            HELD.put(purchase.getPurchaseToken(), purchase);
        }
        for (BillingClient client : CLIENTS) client.deliver(BillingClient.OK_RESULT, List.of(purchase));
        return purchase;
    }

    public static synchronized void reset() {
        PRODUCTS.clear();
        HELD.clear();
    }

    static synchronized List<ProductDetails> listed(List<QueryProductDetailsParams.Product> requested) {
        List<ProductDetails> found = new ArrayList<>();
        for (ProductDetails pd : PRODUCTS.values()) {
            for (QueryProductDetailsParams.Product p : requested) {
                if (pd.getProductId().equals(p.productId) && BillingClient.ProductType.SUBS.equals(p.productType)) {
                    found.add(pd);
                    break;
                }
            }
        }
        return found;
    }

    static synchronized boolean offers(String productId, String offerToken) {
        ProductDetails pd = PRODUCTS.get(productId);
        if (pd == null) return false;
        for (ProductDetails.SubscriptionOfferDetails offer : pd.getSubscriptionOfferDetails()) {
            if (offer.getOfferToken().equals(offerToken)) return true;
        }
        return false;
    }

    static synchronized List<Purchase> held(String productType) {
        return BillingClient.ProductType.SUBS.equals(productType) ? List.copyOf(HELD.values()) : List.of();
    }

    static synchronized boolean acknowledge(String purchaseToken) {
        Purchase p = HELD.get(purchaseToken);
        if (p == null) return false;
        HELD.put(purchaseToken, p.acknowledgedCopy());
        return true;
    }
}
