// Stand-in for Google Play Billing's client library. The real client talks only to the
// Play Store's billing service, which can't run here.
package com.android.billingclient.api;


// Holds nothing: the stand-in store never makes a purchase pending.
public final class PendingPurchasesParams {
    private PendingPurchasesParams() {}

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private Builder() {}

        public Builder enableOneTimeProducts() { return this; }

        public PendingPurchasesParams build() { return new PendingPurchasesParams(); }
    }
}
