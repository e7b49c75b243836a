// Stand-in for Google Play billing (com.android.billingclient.api 8.3.0): no machine here has
// Play's billing service, so this answers from its own state. See BillingClient and the README.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** A subscription that the Play account holds, read from its JSON record. */
public final class Purchase {
    private final JSONObject json;

    Purchase(JSONObject json) {
        this.json = json;
    }

    /**
     * This stub has no UNSPECIFIED_STATE, which is zero in the library, yet a record without
     * purchaseState still reads as 0 through optInt.
     */
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {}
    }

    public String getPackageName() {
        return json.optString("packageName");
    }

    public List<String> getProducts() {
        return strings(json.optJSONArray("products"));
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState");
    }

    public AccountIdentifiers getAccountIdentifiers() {
        if (!json.has("obfuscatedAccountId") && !json.has("obfuscatedProfileId")) return null;
        return new AccountIdentifiers(json.optString("obfuscatedAccountId", null), json.optString("obfuscatedProfileId", null));
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged");
    }

    public boolean isAutoRenewing() {
        return json.optBoolean("autoRenewing");
    }

    public boolean isSuspended() {
        return json.optBoolean("suspended");
    }

    public PendingPurchaseUpdate getPendingPurchaseUpdate() {
        JSONObject update = json.optJSONObject("pendingPurchaseUpdate");
        return update == null ? null : new PendingPurchaseUpdate(update);
    }

    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) list.add(array.optString(i));
        return list;
    }

    public static final class PendingPurchaseUpdate {
        private final JSONObject json;

        private PendingPurchaseUpdate(JSONObject json) {
            this.json = json;
        }

        public String getPurchaseToken() {
            return json.optString("purchaseToken");
        }

        public List<String> getProducts() {
            return strings(json.optJSONArray("products"));
        }
    }
}
