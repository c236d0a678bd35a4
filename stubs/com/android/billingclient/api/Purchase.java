// Stand-in for Google Play Billing's client library. The real client talks only to the
// Play Store's billing service, which can't run here.
package com.android.billingclient.api;


import java.util.List;

// An immutable snapshot, like the real client's; acknowledging stores a new one in StandInStore.
public final class Purchase {
    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String productId;
    private final String purchaseToken;
    private final String orderId;
    private final long purchaseTime;
    private final int purchaseState;
    private final boolean acknowledged;

    Purchase(String productId, String purchaseToken, String orderId, long purchaseTime,
             int purchaseState, boolean acknowledged) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
        this.purchaseTime = purchaseTime;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
    }

    Purchase acknowledgedCopy() {
        return new Purchase(productId, purchaseToken, orderId, purchaseTime, purchaseState, true);
    }

    public List<String> getProducts() { return List.of(productId); }

    public String getPurchaseToken() { return purchaseToken; }

    public String getOrderId() { return orderId; }

    public long getPurchaseTime() { return purchaseTime; }

    public int getPurchaseState() { return purchaseState; }

    public boolean isAcknowledged() { return acknowledged; }
}
