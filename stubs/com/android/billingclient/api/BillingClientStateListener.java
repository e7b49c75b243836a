// Stand-in for Google Play billing (com.android.billingclient.api 8.3.0): no machine here has
// Play's billing service, so this answers from its own state. See BillingClient and the README.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);

    void onBillingServiceDisconnected();
}
