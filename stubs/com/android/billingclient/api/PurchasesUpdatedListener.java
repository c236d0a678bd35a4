// Stand-in for Google Play Billing's client library. The real client talks only to the
// Play Store's billing service, which can't run here.
package com.android.billingclient.api;


import java.util.List;

public interface PurchasesUpdatedListener {
    // purchases is null unless the result is OK.
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
