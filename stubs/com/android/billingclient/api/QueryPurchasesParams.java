// Stand-in for Google Play billing (com.android.billingclient.api 8.3.0): no machine here has
// Play's billing service, so this answers from its own state. See BillingClient and the README.
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    final String productType;
    final boolean includeSuspended;

    private QueryPurchasesParams(String productType, boolean includeSuspended) {
        this.productType = productType;
        this.includeSuspended = includeSuspended;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String productType;
        private boolean includeSuspended;

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public Builder includeSuspendedSubscriptions(boolean includeSuspended) {
            this.includeSuspended = includeSuspended;
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams(productType, includeSuspended);
        }
    }
}
