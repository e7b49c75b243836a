package at.solnoria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.PlayAccount;
import com.android.billingclient.api.Purchase;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The store jobs (7 to 13), sent by the page over revierPurchasesBridge to the launched app. */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {
    /**
     * Both ids are 32 lowercase hex characters; the purchase test shows that a non-hex account id
     * is refused with purchase_not_prepared.
     */
    static final String ACCOUNT = "0123456789abcdef0123456789abcdef";
    static final String PROFILE = "fedcba9876543210fedcba9876543210";

    private Phone phone;

    @Before
    public void launch() {
        PlayAccount.reset();
        phone = Phone.launch();
    }

    /**
     * Builds a bought (purchaseState 1), acknowledged, auto-renewing purchase for this app's own
     * package with the test ids, e.g. subscription("t1", "solnoria_basic"); the restore test
     * relies on the package name, since purchases of other packages are left out.
     */
    static Purchase subscription(String token, String product) {
        return PlayAccount.purchase("{\"packageName\":\"at.solnoria.app\",\"products\":[\"" + product + "\"],"
            + "\"purchaseToken\":\"" + token + "\",\"purchaseState\":1,\"obfuscatedAccountId\":\"" + ACCOUNT + "\","
            + "\"obfuscatedProfileId\":\"" + PROFILE + "\",\"acknowledged\":true,\"autoRenewing\":true}");
    }

    /**
     * Sends one method with its options on the purchase bridge channel and returns the whole
     * reply, which Phone.data or Phone.code then reads.
     */
    private JSONObject store(String method, JSObject options) {
        return phone.call(PurchaseOriginBridge.CHANNEL, method, options);
    }

    private static JSObject products(String... ids) {
        return new JSObject().put("productIds", new JSArray(List.of(ids)));
    }

    /**
     * Looks the plan up in a real products reply rather than building the token, so a purchase
     * only works with a token the listing handed out, e.g. "solnoria_basic-monthly"; an unlisted
     * plan fails the test with the product and plan in the message.
     */
    private String offerToken(String product, String plan) {
        JSONArray plans = Phone.data(store("products", products(product))).optJSONArray("products");
        for (int i = 0; i < plans.length(); i++) {
            if (plans.optJSONObject(i).optString("basePlanId").equals(plan)) return plans.optJSONObject(i).optString("offerToken");
        }
        throw new AssertionError(product + " " + plan);
    }

    private JSObject order(String product, String plan) {
        return new JSObject().put("productId", product).put("basePlanId", plan).put("offerToken", offerToken(product, plan))
            .put("obfuscatedAccountId", ACCOUNT).put("obfuscatedProfileId", PROFILE);
    }

    @Test
    public void capabilitiesNeedPlayAsInstaller() {
        JSONObject capabilities = Phone.data(store("capabilities", new JSObject()));
        assertEquals("android", capabilities.optString("platform"));
        assertEquals("google", capabilities.optString("store"));
        // All four flags must be true while Play is the installer.
        for (String key : new String[] {"available", "canPurchase", "supportsRestore", "supportsManage"}) {
            assertTrue(key, capabilities.optBoolean(key));
        }
        // With another package as installer the store reports itself unavailable.
        Phone.installer("com.example.sideload");
        assertFalse(Phone.data(store("capabilities", new JSObject())).optBoolean("available"));
    }

    @Test
    public void productsListBasePlansWithPrices() {
        JSONObject listing = Phone.data(store("products", products("solnoria_basic", "solnoria_pro")));
        JSONArray plans = listing.optJSONArray("products");
        // Two products with a monthly and a yearly plan each give four entries, in request order:
        // index 0 is basic monthly and index 3 is a yearly plan.
        assertEquals(4, plans.length());
        JSONObject basicMonthly = plans.optJSONObject(0);
        assertEquals("solnoria_basic", basicMonthly.optString("productId"));
        assertEquals("monthly", basicMonthly.optString("basePlanId"));
        assertEquals("solnoria_basic-monthly", basicMonthly.optString("offerToken"));
        // Zero tolerance, so the price must come out as exactly 4.99.
        assertEquals(4.99, basicMonthly.optDouble("price"), 0);
        assertEquals("EUR", basicMonthly.optString("currencyCode"));
        assertEquals("month", basicMonthly.optString("periodUnit"));
        assertEquals("year", plans.optJSONObject(3).optString("periodUnit"));
        assertEquals(0, listing.optJSONArray("missingProductIds").length());

        // A request naming only an unknown product fails as a whole with invalid_product rather
        // than listing it as missing.
        assertEquals("invalid_product", Phone.code(store("products", products("solnoria_gold"))));
    }

    @Test
    public void newSubscriptionReachesPlayAndEndsUnpaid() {
        List<BillingFlowParams> flows = PlayAccount.buy();
        JSONObject outcome = Phone.data(store("purchase", order("solnoria_basic", "monthly")));
        assertEquals("cancelled", outcome.optString("status"));
        assertEquals(0, outcome.optJSONArray("transactions").length());
        assertEquals(1, flows.size());
        // No old purchase token was sent, so the flow carries no update params.
        assertNull(PlayAccount.replacementMode(flows.get(0)));

        // Only the account id is broken here, so the refusal comes from that check alone.
        JSObject unprepared = order("solnoria_basic", "monthly").put("obfuscatedAccountId", "not-hex");
        assertEquals("purchase_not_prepared", Phone.code(store("purchase", unprepared)));
    }

    @Test
    public void replacementModeReachesPlayAndBoughtSubscriptionIsReported() {
        // t1 is owned first so the first change has a subscription to replace.
        PlayAccount.own(subscription("t1", "solnoria_basic"));
        String listener = phone.send(PurchaseOriginBridge.CHANNEL, "addListener", new JSObject().put("eventName", "purchaseUpdated"));
        // Each change starts from the one bought before: basic monthly, pro monthly, pro yearly,
        // basic yearly, pro monthly.
        String[][] changes = {
            {"solnoria_pro", "monthly", "solnoria_basic", "monthly", "2"},
            {"solnoria_pro", "yearly", "solnoria_pro", "monthly", "3"},
            {"solnoria_basic", "yearly", "solnoria_pro", "yearly", "6"},
            {"solnoria_pro", "monthly", "solnoria_basic", "yearly", "5"},
        };
        for (int i = 0; i < changes.length; i++) {
            String[] change = changes[i];
            String old = "t" + (i + 1);
            String bought = "t" + (i + 2);
            // Each call to buy installs a fresh checkout and list, so flows holds only this
            // round's flow.
            List<BillingFlowParams> flows = PlayAccount.buy(subscription(bought, change[0]));
            JSObject request = order(change[0], change[1]).put("oldPurchaseToken", old)
                .put("oldProductId", change[2]).put("oldBasePlanId", change[3]);
            JSONObject outcome = Phone.data(store("purchase", request));

            assertEquals(Integer.valueOf(change[4]), PlayAccount.replacementMode(flows.get(0)));
            assertEquals(old, PlayAccount.oldToken(flows.get(0)));
            assertEquals("purchased", outcome.optString("status"));
            assertEquals(bought, outcome.optJSONArray("transactions").optJSONObject(0).optString("purchaseToken"));
            // The last event must be marked for saving and carry the token just bought.
            List<JSONObject> events = phone.replies(listener);
            JSONObject last = events.get(events.size() - 1);
            assertTrue(last.optBoolean("save"));
            assertEquals(bought, last.optJSONObject("data").optJSONArray("transactions").optJSONObject(0).optString("purchaseToken"));
        }
    }

    @Test
    public void restoreListsOwnedSubscriptionsOfThisApp() {
        PlayAccount.own(subscription("mine", "solnoria_pro"));
        // Same product, other package: must not appear in the restore.
        PlayAccount.own(PlayAccount.purchase("{\"packageName\":\"com.example.other\",\"products\":[\"solnoria_pro\"],"
            + "\"purchaseToken\":\"theirs\",\"purchaseState\":1}"));
        JSONArray transactions = Phone.data(store("restore", new JSObject())).optJSONArray("transactions");
        assertEquals(1, transactions.length());
        JSONObject restored = transactions.optJSONObject(0);
        assertEquals("mine", restored.optString("purchaseToken"));
        assertEquals("purchased", restored.optString("purchaseState"));
        assertEquals(ACCOUNT, restored.optString("obfuscatedAccountId"));
    }

    @Test
    public void manageOpensPlaySubscriptionsForTheProduct() {
        assertTrue(Phone.data(store("manage", new JSObject().put("productId", "solnoria_pro"))).optBoolean("opened"));
        Intent opened = shadowOf(phone.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://play.google.com/store/account/subscriptions?sku=solnoria_pro&package=at.solnoria.app",
            opened.getData().toString());
    }

    @Test
    public void finishNeedsPurchaseToken() {
        assertTrue(Phone.data(store("finish", new JSObject().put("purchaseToken", "t1"))).optBoolean("finished"));
        // A token of only whitespace counts as missing.
        assertEquals("invalid_purchase", Phone.code(store("finish", new JSObject().put("purchaseToken", " "))));
    }

    @Test
    public void listenersGetEventsUntilRemoved() {
        PlayAccount.own(subscription("t1", "solnoria_basic"));
        JSObject event = new JSObject().put("eventName", "purchaseUpdated");
        String first = phone.send(PurchaseOriginBridge.CHANNEL, "addListener", event);
        // Adding a listener while t1 is owned yields one event at once.
        assertEquals(1, phone.replies(first).size());
        // Pausing and resuming the activity makes the app send one more event to each registered
        // listener.
        phone.controller.pause().resume();
        phone.settle();
        assertEquals(2, phone.replies(first).size());

        phone.send(PurchaseOriginBridge.CHANNEL, "removeListener", new JSObject().put("eventName", "purchaseUpdated").put("callbackId", first));
        String second = phone.send(PurchaseOriginBridge.CHANNEL, "addListener", event);
        // After removeListener the first listener stays at 2 and after removeAllListeners the
        // second stays at 1, though the resume below would otherwise add one to each.
        assertTrue(store("removeAllListeners", new JSObject()).optBoolean("success"));
        phone.controller.pause().resume();
        phone.settle();
        assertEquals(2, phone.replies(first).size());
        assertEquals(1, phone.replies(second).size());

        // Both permission methods answer success without asking anything.
        assertTrue(store("checkPermissions", new JSObject()).optBoolean("success"));
        assertTrue(store("requestPermissions", new JSObject()).optBoolean("success"));
    }
}
