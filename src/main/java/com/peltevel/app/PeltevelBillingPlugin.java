/*
 * Bridges Google Play Billing subscriptions to the JS layer. load builds one BillingClient and
 * starts connecting, and every bridge method except isAvailable goes through connectClient, whose
 * callback runs once the client is ready or setup has ended, so each callback rechecks
 * clientReady. querySubscriptions fills productCache; purchase reads that cache, falls back to a
 * single-product query on a miss, then calls launchBillingFlow. Results of a launched flow never
 * come back on the call: they arrive later in purchasesUpdatedListener and reach JS as
 * "purchaseUpdated" events, while restorePurchases and acknowledge resolve their calls directly.
 */
package com.peltevel.app;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * PeltevelBillingPlugin — Google Play Billing Capacitor bridge.
 *
 * Responsibilities:
 *  - Connect to Play Billing on app start
 *  - Query subscription products (monthly + annual)
 *  - Launch the billing flow for a chosen product
 *  - Acknowledge purchases
 *  - Surface state to JS via plugin events ("purchaseUpdated")
 *
 * Product IDs:
 *   - peltevel_pro_monthly
 *   - peltevel_pro_annual
 */
@CapacitorPlugin(name = "PeltevelBilling")
public class PeltevelBillingPlugin extends Plugin {

    private static final String TAG = "PeltevelBilling";

    // ── Product IDs ─────────────────────────────────────────────────────
    public static final String SKU_MONTHLY = "peltevel_pro_monthly";
    /**
     * Both IDs are queried together in querySubscriptions; purchase accepts any productId from JS,
     * not only these two.
     */
    public static final String SKU_ANNUAL  = "peltevel_pro_annual";

    /**
     * Created in load and set to null in handleOnDestroy; every bridge method dereferences it and
     * relies on load having run first.
     */
    private BillingClient billingClient;
    // Flag avoids racing queryProductDetails against client connect
    private boolean clientReady = false;
    // Cache last-queried product details so purchase() doesn't need to re-query
    private final Map<String, ProductDetails> productCache = new HashMap<>();

    // Global listener for asynchronous purchase updates.
    private final PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
        // A cancel or a non-OK code produces one event with no purchase data, while success
        // produces one event per purchase in the list.
        int code = billingResult.getResponseCode();
        if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            JSObject evt = new JSObject();
            evt.put("state", "cancelled");
            notifyListeners("purchaseUpdated", evt);
            return;
        }
        if (code != BillingClient.BillingResponseCode.OK) {
            JSObject evt = new JSObject();
            evt.put("state", "error");
            evt.put("responseCode", code);
            evt.put("debugMessage", billingResult.getDebugMessage());
            notifyListeners("purchaseUpdated", evt);
            return;
        }
        // An OK result with a null list ends here and emits no event at all.
        if (purchases == null) return;
        for (Purchase p : purchases) {
            try {
                JSObject evt = new JSObject();
                evt.put("state", purchaseStateName(p.getPurchaseState()));
                // getProducts() -> List<String> (productIds). Pick first.
                evt.put("productId", p.getProducts().isEmpty() ? null : p.getProducts().get(0));
                evt.put("purchaseToken", p.getPurchaseToken());
                evt.put("orderId", p.getOrderId());
                evt.put("acknowledged", p.isAcknowledged());
                evt.put("purchaseTime", p.getPurchaseTime());
                notifyListeners("purchaseUpdated", evt);
            } catch (Exception e) {
                // A failure on one purchase is logged and the loop goes on to the next, so one bad
                // entry does not suppress the rest.
                Log.w(TAG, "purchaseUpdated emit failed", e);
            }
        }
    };

    @Override
    public void load() {
        super.load();
        // Connecting at load, with no callback, lets early JS calls find the client already ready.
        initBillingClient();
    }

    private void initBillingClient() {
        // The global listener is attached here, so every flow this client launches reports through
        // purchasesUpdatedListener.
        billingClient = BillingClient.newBuilder(getContext())
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .build()
            )
            .build();
        connectClient(null);
    }

    /**
     * When ready, onReady runs at once on the calling thread; otherwise each call while not ready
     * starts a new connection attempt and onReady runs later from onBillingSetupFinished.
     */
    private void connectClient(Runnable onReady) {
        if (clientReady) {
            if (onReady != null) onReady.run();
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    clientReady = true;
                    Log.i(TAG, "BillingClient connected");
                    if (onReady != null) onReady.run();
                } else {
                    clientReady = false;
                    Log.w(TAG, "BillingClient setup failed: " + result.getResponseCode() + " " + result.getDebugMessage());
                    // onReady also runs on failure so the waiting PluginCall is rejected by its
                    // clientReady check instead of never settling.
                    if (onReady != null) onReady.run();
                }
            }
            @Override public void onBillingServiceDisconnected() {
                // Only the flag is cleared; the next bridge call reconnects through connectClient.
                clientReady = false;
                Log.w(TAG, "BillingClient disconnected");
            }
        });
    }

    // ── JS bridge methods ───────────────────────────────────────────────

    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject result = new JSObject();
        // Reports the current state without connecting, so it is false until the first setup
        // finishes and after handleOnDestroy.
        result.put("available", billingClient != null && clientReady);
        call.resolve(result);
    }

    @PluginMethod
    public void querySubscriptions(PluginCall call) {
        connectClient(() -> {
            if (!clientReady) {
                call.reject("billing_client_unavailable");
                return;
            }
            List<QueryProductDetailsParams.Product> productList = Arrays.asList(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(SKU_MONTHLY)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build(),
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(SKU_ANNUAL)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build()
            );
            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();
            // The reply arrives asynchronously; the PluginCall stays open until this callback
            // resolves or rejects it.
            billingClient.queryProductDetailsAsync(params, (billingResult, queryResult) -> {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    call.reject("query_failed: " + billingResult.getDebugMessage());
                    return;
                }
                // A null queryResult is treated as an empty list, so the call resolves with an
                // empty products array.
                List<ProductDetails> details = queryResult != null ? queryResult.getProductDetailsList() : new ArrayList<>();

                JSArray arr = new JSArray();
                // The cache is cleared before refilling, so a product missing from this reply is
                // uncached and purchase re-queries it.
                productCache.clear();
                if (details == null) {
                    JSObject result = new JSObject();
                    result.put("products", arr);
                    call.resolve(result);
                    return;
                }
                for (ProductDetails pd : details) {
                    productCache.put(pd.getProductId(), pd);
                    JSObject row = new JSObject();
                    row.put("productId", pd.getProductId());
                    row.put("title", pd.getTitle());
                    row.put("description", pd.getDescription());
                    row.put("name", pd.getName());
                    // Price fields come from the first pricing phase of the first offer only; a
                    // product with no offers gets none of the price, offerToken or basePlanId
                    // keys.
                    if (pd.getSubscriptionOfferDetails() != null && !pd.getSubscriptionOfferDetails().isEmpty()) {
                        ProductDetails.SubscriptionOfferDetails offer =
                            pd.getSubscriptionOfferDetails().get(0);
                        if (offer.getPricingPhases() != null
                            && !offer.getPricingPhases().getPricingPhaseList().isEmpty()) {
                            ProductDetails.PricingPhase phase = offer.getPricingPhases().getPricingPhaseList().get(0);
                            row.put("price", phase.getFormattedPrice());
                            row.put("priceCurrencyCode", phase.getPriceCurrencyCode());
                            row.put("priceAmountMicros", phase.getPriceAmountMicros());
                            row.put("billingPeriod", phase.getBillingPeriod());
                        }
                        row.put("offerToken", offer.getOfferToken());
                        row.put("basePlanId", offer.getBasePlanId());
                    }
                    arr.put(row);
                }
                JSObject result = new JSObject();
                result.put("products", arr);
                call.resolve(result);
            });
        });
    }

    @PluginMethod
    public void purchase(PluginCall call) {
        String productId = call.getString("productId");
        // Checked before connecting so a call without productId is rejected without touching the
        // billing client.
        if (productId == null) {
            call.reject("missing_productId");
            return;
        }
        connectClient(() -> {
            if (!clientReady) {
                call.reject("billing_client_unavailable");
                return;
            }
            // If the product wasn't cached, re-query then retry.
            ProductDetails pd = productCache.get(productId);
            // Cache miss, e.g. purchase called before querySubscriptions: query just this id as a
            // subscription, cache the first result, then launch with it.
            if (pd == null) {
                List<QueryProductDetailsParams.Product> productList = Arrays.asList(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                );
                QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                    .setProductList(productList).build();
                billingClient.queryProductDetailsAsync(params, (billingResult, queryResult) -> {
                    List<ProductDetails> d = queryResult != null ? queryResult.getProductDetailsList() : null;
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                        || d == null || d.isEmpty()) {
                        // Rejected both for a failed query and for an OK reply with no products,
                        // with the debug message appended.
                        call.reject("product_not_found: " + productId + " (" + billingResult.getDebugMessage() + ")");
                        return;
                    }
                    productCache.put(productId, d.get(0));
                    launchBillingFlow(d.get(0), call);
                });
                return;
            }
            launchBillingFlow(pd, call);
        });
    }

    /**
     * Shared by both purchase paths; rejects when there is no activity or the product has no
     * subscription offer, since the flow needs both.
     */
    private void launchBillingFlow(ProductDetails product, PluginCall call) {
        AppCompatActivity activity = getActivity();
        if (activity == null) {
            call.reject("activity_null");
            return;
        }
        if (product.getSubscriptionOfferDetails() == null || product.getSubscriptionOfferDetails().isEmpty()) {
            call.reject("no_offer_available");
            return;
        }
        // Use the first offer (base plan).
        String offerToken = product.getSubscriptionOfferDetails().get(0).getOfferToken();

        // Subscriptions use ProductDetailsParams with an offerToken.
        BillingFlowParams.ProductDetailsParams pdParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(product)
            .setOfferToken(offerToken)
            .build();
        // Each flow carries exactly one product.
        BillingFlowParams.Builder flowBuilder = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(Arrays.asList(pdParams));
        // Attach the caller's account id when given and at most 64 chars long.
        String accountId = call.getString("accountId");
        // An empty or overlong accountId is dropped silently, e.g. a 65-character id launches the
        // flow with no account id attached.
        if (accountId != null && !accountId.isEmpty() && accountId.length() <= 64) {
            flowBuilder.setObfuscatedAccountId(accountId);
        }
        BillingFlowParams flowParams = flowBuilder.build();

        BillingResult launchResult = billingClient.launchBillingFlow(activity, flowParams);
        // A non-OK code here means the purchase screen never opened; no purchaseUpdated event
        // follows in that case.
        if (launchResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            call.reject("launch_failed: " + launchResult.getDebugMessage() + " (" + launchResult.getResponseCode() + ")");
            return;
        }
        // Note: purchase result comes through purchasesUpdatedListener → notifyListeners.
        // Resolve the plugin call immediately so JS can show a "processing" state.
        JSObject result = new JSObject();
        // Resolving with launched true only confirms the flow opened; the outcome comes later as a
        // purchaseUpdated event.
        result.put("launched", true);
        call.resolve(result);
    }

    /**
     * Lists the subscription purchases the client reports, each converted by purchaseToJson
     * whatever its state or acknowledged flag, leaving JS to decide which ones to acknowledge.
     */
    @PluginMethod
    public void restorePurchases(PluginCall call) {
        connectClient(() -> {
            if (!clientReady) {
                call.reject("billing_client_unavailable");
                return;
            }
            QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();
            billingClient.queryPurchasesAsync(params, (result, purchases) -> {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    call.reject("query_purchases_failed: " + result.getDebugMessage());
                    return;
                }
                JSArray arr = new JSArray();
                if (purchases != null) {
                    for (Purchase p : purchases) {
                        arr.put(purchaseToJson(p));
                    }
                }
                JSObject out = new JSObject();
                out.put("purchases", arr);
                call.resolve(out);
            });
        });
    }

    /**
     * Resolves even when acknowledgement fails, with acknowledged false plus the code and message,
     * so JS must read the flag rather than wait for a rejection.
     */
    @PluginMethod
    public void acknowledge(PluginCall call) {
        String purchaseToken = call.getString("purchaseToken");
        if (purchaseToken == null) {
            call.reject("missing_purchaseToken");
            return;
        }
        connectClient(() -> {
            if (!clientReady) { call.reject("billing_client_unavailable"); return; }
            AcknowledgePurchaseParams p = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken).build();
            billingClient.acknowledgePurchase(p, new AcknowledgePurchaseResponseListener() {
                @Override public void onAcknowledgePurchaseResponse(BillingResult r) {
                    JSObject out = new JSObject();
                    out.put("acknowledged", r.getResponseCode() == BillingClient.BillingResponseCode.OK);
                    out.put("responseCode", r.getResponseCode());
                    out.put("debugMessage", r.getDebugMessage());
                    call.resolve(out);
                }
            });
        });
    }

    // ── Helpers ─────────────────────────────────────────────────────────

    private String purchaseStateName(int state) {
        // Any state other than purchased or pending is reported as "unknown".
        switch (state) {
            case Purchase.PurchaseState.PURCHASED: return "purchased";
            case Purchase.PurchaseState.PENDING:   return "pending";
            default: return "unknown";
        }
    }

    private JSObject purchaseToJson(Purchase p) {
        JSObject o = new JSObject();
        // Exceptions are swallowed, so the object may hold only the fields set before the failure.
        try {
            o.put("productId", p.getProducts().isEmpty() ? null : p.getProducts().get(0));
            o.put("purchaseToken", p.getPurchaseToken());
            o.put("orderId", p.getOrderId());
            o.put("state", purchaseStateName(p.getPurchaseState()));
            o.put("acknowledged", p.isAcknowledged());
            o.put("purchaseTime", p.getPurchaseTime());
        } catch (Exception ignored) {}
        return o;
    }

    @Override
    protected void handleOnDestroy() {
        // Ends the connection and drops the client; isAvailable then reports false.
        if (billingClient != null) {
            try { billingClient.endConnection(); } catch (Exception ignored) {}
            billingClient = null;
        }
        super.handleOnDestroy();
    }
}
