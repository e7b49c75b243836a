/*
 * Checks the plugin's rules on their own, without launching the app: basePlans is called on
 * product details built from JSON, while the private rejectBilling and status are reached through
 * reflection. offer and phase write the offer JSON that PlayAccount.product reads, and
 * rejectBilling collects the reply of a call in a list and returns its error code.
 */
package at.solnoria.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PlayAccount;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the store jobs: which plans are offered, how Play's answers become codes. */
@RunWith(RobolectricTestRunner.class)
public class StoreRulesTest {
    /**
     * extra is pasted raw after the offer token, so it must start with a comma, e.g.
     * ",\"offerId\":\"intro\"".
     */
    static String offer(String plan, String token, String extra, String phases) {
        return "{\"basePlanId\":\"" + plan + "\",\"offerToken\":\"" + token + "\"" + extra + ",\"phases\":[" + phases + "]}";
    }

    /**
     * phase("P1M", 4_990_000, 1) is 4.99 each month; recurrence 1 is what kept plans use and 2 is
     * the finite mode.
     */
    static String phase(String period, long micros, int recurrence) {
        return "{\"billingPeriod\":\"" + period + "\",\"priceAmountMicros\":" + micros + ",\"recurrenceMode\":" + recurrence + "}";
    }

    @Test
    public void basePlansKeepOnlyPlainForeverPlansAtAPrice() {
        String monthly = phase("P1M", 4_990_000, 1);
        // Each offer after the first two differs from a kept one in a single way: unknown plan id,
        // an offer id, an installment plan, an empty token, two phases, a period that doesn't fit
        // the plan, a zero price, or finite recurrence.
        String offers = String.join(",",
            offer("monthly", "kept-monthly", "", monthly),
            offer("yearly", "kept-yearly", "", phase("P1Y", 49_990_000, 1)),
            offer("weekly", "unknown-plan", "", monthly),
            offer("monthly", "offer", ",\"offerId\":\"intro\"", monthly),
            offer("monthly", "installments", ",\"installmentPlan\":{}", monthly),
            offer("monthly", "", "", monthly),
            offer("monthly", "two-phases", "", phase("P1M", 990_000, 2) + "," + monthly),
            offer("monthly", "wrong-period", "", phase("P1Y", 4_990_000, 1)),
            offer("monthly", "free", "", phase("P1M", 0, 1)),
            offer("monthly", "finite", "", phase("P1M", 4_990_000, 2)));
        List<String> kept = new ArrayList<>();
        ProductDetails product = PlayAccount.product("{\"productId\":\"solnoria_basic\",\"offers\":[" + offers + "]}");
        for (ProductDetails.SubscriptionOfferDetails plan : RevierPurchasesPlugin.basePlans(product)) kept.add(plan.getOfferToken());
        // Only the two plain forever plans survive, in listing order.
        assertEquals(List.of("kept-monthly", "kept-yearly"), kept);

        // The same offers under an unknown product id give no plans at all.
        ProductDetails other = PlayAccount.product("{\"productId\":\"solnoria_gold\",\"offers\":[" + offers + "]}");
        assertEquals(0, RevierPurchasesPlugin.basePlans(other).size());
    }

    static String rejectBilling(int responseCode) throws Exception {
        List<String> replies = new ArrayList<>();
        // The replies list collects each JSON reply the call sends.
        PluginCall call = new PurchaseOriginBridge.VerifiedCall("c1", "restore", new JSObject(), replies::add, null);
        Method reject = RevierPurchasesPlugin.class.getDeclaredMethod("rejectBilling", PluginCall.class, BillingResult.class);
        reject.setAccessible(true);
        // Static method, hence the null receiver.
        reject.invoke(null, call, BillingResult.newBuilder().setResponseCode(responseCode).build());
        // Runs anything the call posted to the main thread, so the reply is in the list before it
        // is read.
        shadowOf(getMainLooper()).idle();
        return new JSONObject(replies.get(0)).getJSONObject("error").getString("code");
    }

    @Test
    public void rejectBillingNamesEachPlayAnswer() throws Exception {
        assertEquals("billing_unavailable", rejectBilling(BillingResponseCode.BILLING_UNAVAILABLE));
        assertEquals("billing_unavailable", rejectBilling(BillingResponseCode.FEATURE_NOT_SUPPORTED));
        assertEquals("product_unavailable", rejectBilling(BillingResponseCode.ITEM_UNAVAILABLE));
        // An already owned item maps to restore_required.
        assertEquals("restore_required", rejectBilling(BillingResponseCode.ITEM_ALREADY_OWNED));
        assertEquals("billing_connection_failed", rejectBilling(BillingResponseCode.SERVICE_DISCONNECTED));
        assertEquals("billing_connection_failed", rejectBilling(BillingResponseCode.SERVICE_UNAVAILABLE));
        assertEquals("billing_connection_failed", rejectBilling(BillingResponseCode.NETWORK_ERROR));
        // 6, none of the constants above, gives billing_error.
        assertEquals("billing_error", rejectBilling(6));
    }

    static String status(String... purchases) throws Exception {
        List<Purchase> list = new ArrayList<>();
        for (String json : purchases) list.add(PlayAccount.purchase(json));
        Method status = RevierPurchasesPlugin.class.getDeclaredMethod("status", List.class);
        status.setAccessible(true);
        return (String) status.invoke(null, list);
    }

    @Test
    public void statusPutsPendingChangesFirst() throws Exception {
        String purchased = "{\"purchaseState\":1}";
        assertEquals("purchased", status(purchased));
        assertEquals("pending", status("{\"purchaseState\":2}"));
        // An empty list counts as pending, not purchased.
        assertEquals("pending", status());
        // One purchased entry with a pending update makes the whole list pending.
        assertEquals("pending", status(purchased, "{\"purchaseState\":1,\"pendingPurchaseUpdate\":{\"purchaseToken\":\"n\"}}"));
    }
}
