// Stand-in for Google Play billing (com.android.billingclient.api 8.3.0): no machine here has
// Play's billing service, so this answers from its own state. See BillingClient and the README.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** One product of the store listing (catalogue.json), read from its JSON entry. */
public final class ProductDetails {
    private final JSONObject json;

    ProductDetails(JSONObject json) {
        this.json = json;
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public String getName() {
        return json.optString("name");
    }

    public String getDescription() {
        return json.optString("description");
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        JSONArray offers = json.optJSONArray("offers");
        if (offers == null) return null;
        List<SubscriptionOfferDetails> list = new ArrayList<>();
        for (int i = 0; i < offers.length(); i++) list.add(new SubscriptionOfferDetails(offers.optJSONObject(i)));
        return list;
    }

    /**
     * Only the infinite-recurring mode is defined in this stub, while the Play library also
     * defines finite-recurring and non-recurring modes.
     */
    public static final class RecurrenceMode {
        public static final int INFINITE_RECURRING = 1;

        private RecurrenceMode() {}
    }

    public static final class SubscriptionOfferDetails {
        private final JSONObject json;

        SubscriptionOfferDetails(JSONObject json) {
            this.json = json;
        }

        public String getBasePlanId() {
            return json.optString("basePlanId");
        }

        /** Null for a base plan; an offer on a plan has its own id. */
        public String getOfferId() {
            return json.has("offerId") ? json.optString("offerId") : null;
        }

        public String getOfferToken() {
            return json.optString("offerToken");
        }

        public InstallmentPlanDetails getInstallmentPlanDetails() {
            return json.has("installmentPlan") ? new InstallmentPlanDetails() : null;
        }

        public PricingPhases getPricingPhases() {
            List<PricingPhase> phases = new ArrayList<>();
            JSONArray array = json.optJSONArray("phases");
            for (int i = 0; array != null && i < array.length(); i++) phases.add(new PricingPhase(array.optJSONObject(i)));
            return new PricingPhases(phases);
        }
    }

    /**
     * This stub's holder is empty, unlike the library's, which reports the installment plan's
     * commitment payment counts; here only whether it is null tells anything.
     */
    public static final class InstallmentPlanDetails {
        private InstallmentPlanDetails() {}
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        private PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class PricingPhase {
        private final JSONObject json;

        private PricingPhase(JSONObject json) {
            this.json = json;
        }

        public String getBillingPeriod() {
            return json.optString("billingPeriod");
        }

        public long getPriceAmountMicros() {
            return json.optLong("priceAmountMicros");
        }

        public String getFormattedPrice() {
            return json.optString("formattedPrice");
        }

        public String getPriceCurrencyCode() {
            return json.optString("priceCurrencyCode");
        }

        public int getRecurrenceMode() {
            return json.optInt("recurrenceMode");
        }
    }
}
