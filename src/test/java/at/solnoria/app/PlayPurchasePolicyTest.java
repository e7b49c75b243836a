/*
 * Exercises PlayPurchasePolicy as a plain JUnit test. validate checks a Request's fields on their
 * own, and select weighs the request against the subscriptions already owned. select either
 * returns the Replacement mode or throws a Refusal, whose code the tests compare. The helpers
 * build requests and owned subscriptions that pass every check, so each case changes one field.
 */
package at.solnoria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import at.solnoria.app.PlayPurchasePolicy.Owned;
import at.solnoria.app.PlayPurchasePolicy.Replacement;
import at.solnoria.app.PlayPurchasePolicy.Request;

import java.util.List;

import org.junit.Test;

public class PlayPurchasePolicyTest {
    /**
     * A and P fill the two binding slots of both Request and Owned. An Owned carrying P where the
     * request has A fails the binding check.
     */
    static final String A = "0123456789abcdef0123456789abcdef";
    static final String P = "fedcba9876543210fedcba9876543210";

    static Request request(String product, String plan, String oldToken, String oldProduct, String oldPlan) {
        return new Request(product, plan, A, P, oldToken, oldProduct, oldPlan);
    }

    /**
     * Uses token old, the same binding as request(), and flags that pass select's checks. Setting
     * the fifth argument to false, or the sixth to true, gives purchase_pending; setting the
     * seventh to true gives subscription_suspended.
     */
    static Owned owned(String product) {
        return new Owned("old", List.of(product), A, P, true, false, false);
    }

    /**
     * fail's AssertionError is not a Refusal, so it passes through the catch when the action
     * returns normally.
     */
    static void refused(String code, Runnable action) {
        try {
            action.run();
            fail("expected " + code);
        } catch (PlayPurchasePolicy.Refusal refusal) {
            assertEquals(code, refusal.code);
        }
    }

    @Test
    public void validateRefusesEachBadRequest() {
        refused("invalid_product", () -> PlayPurchasePolicy.validate(request("solnoria_gold", "monthly", null, null, null)));
        refused("invalid_product", () -> PlayPurchasePolicy.validate(request("solnoria_pro", "weekly", null, null, null)));
        refused("invalid_product", () -> PlayPurchasePolicy.validate(request(null, "monthly", null, null, null)));
        // A malformed first binding value, or a missing second one, is refused as not prepared.
        refused("purchase_not_prepared", () -> PlayPurchasePolicy.validate(new Request("solnoria_pro", "monthly", "abc", P, null, null, null)));
        refused("purchase_not_prepared", () -> PlayPurchasePolicy.validate(new Request("solnoria_pro", "monthly", A, null, null, null, null)));
        // Each of these is refused as an invalid replacement: a blank or 4097-character old token,
        // a token without an old product, an unknown old plan, or an old product without a token.
        refused("invalid_replacement", () -> PlayPurchasePolicy.validate(request("solnoria_pro", "monthly", " ", "solnoria_basic", "monthly")));
        refused("invalid_replacement", () -> PlayPurchasePolicy.validate(request("solnoria_pro", "monthly", "x".repeat(4097), "solnoria_basic", "monthly")));
        refused("invalid_replacement", () -> PlayPurchasePolicy.validate(request("solnoria_pro", "monthly", "old", null, "monthly")));
        refused("invalid_replacement", () -> PlayPurchasePolicy.validate(request("solnoria_pro", "monthly", "old", "solnoria_basic", "weekly")));
        refused("invalid_replacement", () -> PlayPurchasePolicy.validate(request("solnoria_pro", "monthly", null, "solnoria_basic", null)));
    }

    @Test
    public void selectRefusesWhatOwnedSubscriptionsForbid() {
        Request change = request("solnoria_pro", "monthly", "old", "solnoria_basic", "monthly");
        refused("multiple_subscriptions", () -> PlayPurchasePolicy.select(change, List.of(owned("solnoria_basic"), owned("solnoria_pro"))));
        // A change naming token old is stale when nothing is owned, and likewise when the owned
        // subscription has another token or another product.
        refused("stale_purchase", () -> PlayPurchasePolicy.select(change, List.of()));
        refused("purchase_binding_mismatch", () -> PlayPurchasePolicy.select(change,
            List.of(new Owned("old", List.of("solnoria_basic"), P, P, true, false, false))));
        refused("subscription_suspended", () -> PlayPurchasePolicy.select(change,
            List.of(new Owned("old", List.of("solnoria_basic"), A, P, true, false, true))));
        refused("purchase_pending", () -> PlayPurchasePolicy.select(change,
            List.of(new Owned("old", List.of("solnoria_basic"), A, P, false, false, false))));
        refused("purchase_pending", () -> PlayPurchasePolicy.select(change,
            List.of(new Owned("old", List.of("solnoria_basic"), A, P, true, true, false))));
        // A fresh purchase while a subscription is owned is refused with restore_required.
        refused("restore_required", () -> PlayPurchasePolicy.select(request("solnoria_pro", "monthly", null, null, null),
            List.of(owned("solnoria_basic"))));
        refused("stale_purchase", () -> PlayPurchasePolicy.select(change,
            List.of(new Owned("other", List.of("solnoria_basic"), A, P, true, false, false))));
        refused("stale_purchase", () -> PlayPurchasePolicy.select(change, List.of(owned("solnoria_pro"))));
        // Asking for the very product and plan already owned is refused.
        refused("already_owned", () -> PlayPurchasePolicy.select(request("solnoria_basic", "monthly", "old", "solnoria_basic", "monthly"),
            List.of(owned("solnoria_basic"))));
    }

    @Test
    public void selectPicksReplacementModeForEachChange() {
        // With no old subscription the mode is NONE. Keeping basic but moving from monthly to
        // yearly gives NEXT_PAYMENT, and basic to pro on monthly gives PRORATED. Basic monthly to
        // pro yearly gives FULL_PRICE, and pro yearly to basic yearly gives DEFERRED.
        assertEquals(Replacement.NONE, PlayPurchasePolicy.select(request("solnoria_basic", "monthly", null, null, null), List.of()));
        assertEquals(Replacement.NEXT_PAYMENT, PlayPurchasePolicy.select(
            request("solnoria_basic", "yearly", "old", "solnoria_basic", "monthly"), List.of(owned("solnoria_basic"))));
        assertEquals(Replacement.PRORATED, PlayPurchasePolicy.select(
            request("solnoria_pro", "monthly", "old", "solnoria_basic", "monthly"), List.of(owned("solnoria_basic"))));
        assertEquals(Replacement.FULL_PRICE, PlayPurchasePolicy.select(
            request("solnoria_pro", "yearly", "old", "solnoria_basic", "monthly"), List.of(owned("solnoria_basic"))));
        assertEquals(Replacement.DEFERRED, PlayPurchasePolicy.select(
            request("solnoria_basic", "yearly", "old", "solnoria_pro", "yearly"), List.of(owned("solnoria_pro"))));
    }
}
