// Stand-in for Google Play Billing's client library. The real client talks only to the
// Play Store's billing service, which can't run here.
package com.android.billingclient.api;


public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
