// Stand-in for Google Play billing (com.android.billingclient.api 8.3.0): no machine here has
// Play's billing service, so this answers from its own state. See BillingClient and the README.
package com.android.billingclient.api;

/** Subscriptions only here: the setting is taken and changes nothing. */
public final class PendingPurchasesParams {
    private PendingPurchasesParams() {}

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder enableOneTimeProducts() {
            return this;
        }

        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }
}
