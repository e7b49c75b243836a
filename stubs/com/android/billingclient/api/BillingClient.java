// Stand-in for Google Play billing (com.android.billingclient.api 8.3.0): no machine here has
// Play's billing service, so this answers from its own state. See the README.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays the part of Play's billing service on its own in-memory state: the store listing comes
 * from catalogue.json beside it, the account owns no subscription and every purchase flow ends
 * unpaid, as when the user leaves it (USER_CANCELED).
 */
public final class BillingClient {
    /** The subscriptions that the Play account holds: none. Only the tests put one in. */
    static final List<Purchase> owned = new ArrayList<>();
    /** What the user does in a launched flow: null leaves it unpaid. Only the tests buy. */
    static Function<BillingFlowParams, Purchase> checkout = params -> null;

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is dropped here; Play's builder keeps it to bind to the billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int NETWORK_ERROR = 12;

        private BillingResponseCode() {}
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";

        private FeatureType() {}
    }

    public static final class ProductType {
        public static final String SUBS = "subs";

        private ProductType() {}
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Both options are accepted and ignored here, while Play's client changes its
         * pending-purchase and reconnection handling by them.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Connects at once and reports OK before returning, unlike Play's client, which reports
        // setup later from the service and can fail; this stub never calls
        // onBillingServiceDisconnected.
        ready = true;
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    /** Subscriptions and product details ("fff") are supported. */
    public BillingResult isFeatureSupported(String feature) {
        if (!ready) return result(BillingResponseCode.SERVICE_DISCONNECTED);
        boolean known = FeatureType.SUBSCRIPTIONS.equals(feature) || "fff".equals(feature);
        return result(known ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        List<ProductDetails> found = new ArrayList<>();
        if (!ready) {
            detailsListener.onProductDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), new QueryProductDetailsResult(found));
            return;
        }
        JSONArray listing = catalogue();
        for (QueryProductDetailsParams.Product product : params.products) {
            for (int i = 0; i < listing.length(); i++) {
                JSONObject entry = listing.optJSONObject(i);
                if (ProductType.SUBS.equals(product.productType) && entry.optString("productId").equals(product.productId)) {
                    found.add(new ProductDetails(entry));
                }
            }
        }
        detailsListener.onProductDetailsResponse(result(BillingResponseCode.OK), new QueryProductDetailsResult(found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        List<Purchase> held = new ArrayList<>();
        if (!ready) {
            purchasesListener.onQueryPurchasesResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), held);
            return;
        }
        if (ProductType.SUBS.equals(params.productType)) {
            for (Purchase purchase : owned) if (params.includeSuspended || !purchase.isSuspended()) held.add(purchase);
        }
        purchasesListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), held);
    }

    /**
     * Starts the flow and reports its end to the client's PurchasesUpdatedListener. A bought
     * subscription replaces the one whose token the update names.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return result(BillingResponseCode.SERVICE_DISCONNECTED);
        // The listener hears the outcome before this returns; in Play's client the flow opens a
        // screen and the listener is called only after the user finishes.
        Purchase bought = checkout.apply(params);
        if (bought == null) {
            listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        } else {
            if (params.subscriptionUpdateParams != null) {
                owned.removeIf(purchase -> purchase.getPurchaseToken().equals(params.subscriptionUpdateParams.oldPurchaseToken));
            }
            owned.add(bought);
            listener.onPurchasesUpdated(result(BillingResponseCode.OK), List.of(bought));
        }
        return result(BillingResponseCode.OK);
    }

    private static JSONArray catalogue() {
        try (InputStream input = BillingClient.class.getResourceAsStream("catalogue.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            input.transferTo(bytes);
            return new JSONObject(bytes.toString(StandardCharsets.UTF_8)).getJSONArray("products");
        } catch (IOException | JSONException error) {
            throw new IllegalStateException("catalogue.json", error);
        }
    }
}
