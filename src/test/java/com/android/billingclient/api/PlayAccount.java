package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tests' hand on the billing stand-in: the only code that puts an owned subscription or a
 * bought outcome into it.
 */
public final class PlayAccount {
    private PlayAccount() {}

    /** Back to the stand-in's own state: nothing owned, every flow left unpaid. */
    public static void reset() {
        BillingClient.owned.clear();
        BillingClient.checkout = params -> null;
    }

    public static Purchase purchase(String json) {
        try {
            return new Purchase(new JSONObject(json));
        } catch (JSONException error) {
            throw new IllegalArgumentException(json, error);
        }
    }

    public static ProductDetails product(String json) {
        try {
            return new ProductDetails(new JSONObject(json));
        } catch (JSONException error) {
            throw new IllegalArgumentException(json, error);
        }
    }

    public static void own(Purchase purchase) {
        BillingClient.owned.add(purchase);
    }

    /** The next flows buy these purchases, in turn; returns the flows as launched. */
    public static List<BillingFlowParams> buy(Purchase... bought) {
        List<BillingFlowParams> launched = new ArrayList<>();
        BillingClient.checkout = params -> {
            launched.add(params);
            return launched.size() <= bought.length ? bought[launched.size() - 1] : null;
        };
        return launched;
    }

    /** The replacement mode a flow asked for, or null for a new subscription. */
    public static Integer replacementMode(BillingFlowParams flow) {
        return flow.subscriptionUpdateParams == null ? null : flow.subscriptionUpdateParams.replacementMode;
    }

    public static String oldToken(BillingFlowParams flow) {
        return flow.subscriptionUpdateParams.oldPurchaseToken;
    }
}
