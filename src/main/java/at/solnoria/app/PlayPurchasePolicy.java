/*
 * Decides whether a subscription purchase request may go ahead and, if so, which replacement kind
 * applies to the single subscription already owned. validate checks the request on its own. select
 * calls it first, then compares the request with the owned purchases and either returns a
 * Replacement or throws a Refusal whose code names the reason.
 */
package at.solnoria.app;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class PlayPurchasePolicy {
    enum Replacement {
        NONE,
        PRORATED,
        FULL_PRICE,
        NEXT_PAYMENT,
        DEFERRED
    }

    /**
     * An unchecked refusal; code repeats the message so callers can read the reason without
     * parsing text.
     */
    static final class Refusal extends IllegalArgumentException {
        final String code;

        Refusal(String code) {
            super(code);
            this.code = code;
        }
    }

    static final String BASIC = "solnoria_basic";
    static final String PRO = "solnoria_pro";
    static final Set<String> PRODUCTS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(BASIC, PRO)));
    static final Set<String> PLANS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("monthly", "yearly")));

    record Request(
        String productId,
        String basePlanId,
        String accountId,
        String profileId,
        String oldToken,
        String oldProductId,
        String oldBasePlanId
    ) {}

    record Owned(
        String token,
        List<String> products,
        String accountId,
        String profileId,
        boolean purchased,
        boolean pendingUpdate,
        boolean suspended
    ) {}

    private PlayPurchasePolicy() {}

    static void validate(Request request) {
        if (
            request.productId() == null
                || request.basePlanId() == null
                || !PRODUCTS.contains(request.productId())
                || !PLANS.contains(request.basePlanId())
        ) {
            throw new Refusal("invalid_product");
        }
        // Account and profile ids must be exactly 32 hex digits; a null or 31-digit id gives
        // purchase_not_prepared.
        if (!validBinding(request.accountId()) || !validBinding(request.profileId())) {
            throw new Refusal("purchase_not_prepared");
        }
        boolean hasOld = request.oldToken() != null;
        // An old token must be non-blank, at most 4096 characters, and paired with a known old
        // product and plan.
        if (hasOld && (
            request.oldToken().trim().isEmpty()
                || request.oldToken().length() > 4096
                || request.oldProductId() == null
                || request.oldBasePlanId() == null
                || !PRODUCTS.contains(request.oldProductId())
                || !PLANS.contains(request.oldBasePlanId())
        )) {
            throw new Refusal("invalid_replacement");
        }
        // Without a token, a stray old product or plan is refused too, so the old fields come all
        // together or not at all.
        if (!hasOld && (request.oldProductId() != null || request.oldBasePlanId() != null)) {
            throw new Refusal("invalid_replacement");
        }
    }

    static boolean validBinding(String value) {
        return value != null && value.matches("[0-9a-fA-F]{32}");
    }

    static Replacement select(Request request, List<Owned> owned) {
        validate(request);
        if (owned.size() > 1) throw new Refusal("multiple_subscriptions");
        if (owned.isEmpty()) {
            // An empty list with an old token is refused as stale. With neither, the purchase is
            // fresh and needs no replacement.
            if (request.oldToken() != null) throw new Refusal("stale_purchase");
            return Replacement.NONE;
        }

        Owned subscription = owned.get(0);
        // validate has already run, so accountId and profileId are non-null here and equals cannot
        // throw.
        if (
            !request.accountId().equals(subscription.accountId())
                || !request.profileId().equals(subscription.profileId())
        ) {
            throw new Refusal("purchase_binding_mismatch");
        }
        if (subscription.suspended()) throw new Refusal("subscription_suspended");
        if (!subscription.purchased() || subscription.pendingUpdate()) {
            throw new Refusal("purchase_pending");
        }
        // With one owned subscription, the request must name it as the old purchase; a request
        // without a token gets restore_required.
        if (request.oldToken() == null) throw new Refusal("restore_required");
        if (
            !request.oldToken().equals(subscription.token())
                || subscription.products().size() != 1
                || !subscription.products().get(0).equals(request.oldProductId())
        ) {
            throw new Refusal("stale_purchase");
        }
        // Starting from basic monthly: basic yearly gives NEXT_PAYMENT, pro monthly gives
        // PRORATED, and pro yearly gives FULL_PRICE. Moving from pro to basic gives DEFERRED, and
        // the same product and plan gives already_owned.
        if (request.productId().equals(request.oldProductId())) {
            if (request.basePlanId().equals(request.oldBasePlanId())) {
                throw new Refusal("already_owned");
            }
            return Replacement.NEXT_PAYMENT;
        }
        if (PRO.equals(request.productId())) {
            if (request.basePlanId().equals(request.oldBasePlanId())) return Replacement.PRORATED;
            return Replacement.FULL_PRICE;
        }
        return Replacement.DEFERRED;
    }
}
