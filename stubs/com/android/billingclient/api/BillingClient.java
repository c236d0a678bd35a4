// Stand-in for Google Play Billing's client library. The real client talks only to the
// Play Store's billing service, which can't run here.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class BillingClient {
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String SUBS = "subs";
    }

    static final BillingResult OK_RESULT = new BillingResult(BillingResponseCode.OK, "");
    private static final BillingResult DISCONNECTED = new BillingResult(
        BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected");
    private static final BillingResult CANCELED = new BillingResult(
        BillingResponseCode.USER_CANCELED, "Nobody pays in the stand-in store");
    private static final BillingResult UNAVAILABLE = new BillingResult(
        BillingResponseCode.ITEM_UNAVAILABLE, "Product or offer is not listed in the stand-in store");
    private static final BillingResult NOT_OWNED = new BillingResult(
        BillingResponseCode.ITEM_NOT_OWNED, "No held purchase has this token");

    private enum State { NEW, CONNECTED, CLOSED }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile State state = State.NEW;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    /**
     * The context is ignored in this stub. The real builder keeps it to bind to the Play Store's
     * billing service.
     */
    public static Builder newBuilder(Context context) { return new Builder(); }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        private PendingPurchasesParams pendingPurchasesParams;

        private Builder() {}

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            pendingPurchasesParams = params;
            return this;
        }

        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("A PurchasesUpdatedListener is required");
            if (pendingPurchasesParams == null) throw new IllegalArgumentException("Pending purchases must be enabled");
            return new BillingClient(listener);
        }
    }

    // A client closed by endConnection stays closed.
    public synchronized void startConnection(BillingClientStateListener stateListener) {
        if (state != State.CLOSED) {
            state = State.CONNECTED;
            StandInStore.CLIENTS.addIfAbsent(this);
        }
        BillingResult result = state == State.CONNECTED ? OK_RESULT : DISCONNECTED;
        // This stub never calls onBillingServiceDisconnected, while the real client calls it when
        // its service connection is lost.
        main.post(() -> stateListener.onBillingSetupFinished(result));
    }

    public synchronized void endConnection() {
        state = State.CLOSED;
        StandInStore.CLIENTS.remove(this);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        boolean connected = state == State.CONNECTED;
        QueryProductDetailsResult found = new QueryProductDetailsResult(
            connected ? StandInStore.listed(params.productList) : List.of());
        main.post(() -> l.onProductDetailsResponse(connected ? OK_RESULT : DISCONNECTED, found));
    }

    // The flow "opens", then the buyer cancels: nothing is ever paid through a billing flow here.
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The activity is ignored here, while the real client uses it to show the purchase screen.
        if (state != State.CONNECTED) return DISCONNECTED;
        for (BillingFlowParams.ProductDetailsParams p : params.productDetailsParamsList) {
            if (!StandInStore.offers(p.productDetails.getProductId(), p.offerToken)) return UNAVAILABLE;
        }
        deliver(CANCELED, null);
        return OK_RESULT;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        boolean connected = state == State.CONNECTED;
        List<Purchase> held = connected ? StandInStore.held(params.productType) : List.of();
        main.post(() -> l.onQueryPurchasesResponse(connected ? OK_RESULT : DISCONNECTED, held));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        BillingResult result = state != State.CONNECTED ? DISCONNECTED
            : StandInStore.acknowledge(params.purchaseToken) ? OK_RESULT : NOT_OWNED;
        main.post(() -> l.onAcknowledgePurchaseResponse(result));
    }

    // Posts a purchases update, dropped if the client is no longer connected when it runs.
    void deliver(BillingResult result, List<Purchase> purchases) {
        main.post(() -> {
            if (state == State.CONNECTED) listener.onPurchasesUpdated(result, purchases);
        });
    }
}
