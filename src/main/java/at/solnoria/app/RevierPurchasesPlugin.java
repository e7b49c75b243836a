/*
 * Exposes Google Play subscription billing to a Capacitor web page: capability checks, product
 * listing, purchase, restore, opening subscription management and purchase-update events. Each
 * plugin method first passes PurchaseOriginBridge verification and then posts its work to a
 * main-looper handler; billing callbacks are posted back to that handler too. Billing work goes
 * through connected(), which lazily builds one BillingClient and queues callers until setup
 * finishes or times out, and then chains queries by callback. Each call captures pageGeneration
 * and drops its result if the page was reset or the plugin was destroyed in the meantime.
 * PlayPurchasePolicy validates requests and picks the replacement mode, and purchasesUpdated
 * settles the one stored purchase call.
 */
package at.solnoria.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONObject;

@CapacitorPlugin(name = "RevierPurchases")
public class RevierPurchasesPlugin extends Plugin {
    /**
     * Installer package name that must match before any billing is attempted.
     */
    private static final String PLAY = "com.android.vending";
    /**
     * A connection attempt that has not reported setup within this delay is abandoned, and every
     * queued waiter receives BILLING_UNAVAILABLE.
     */
    private static final long CONNECTION_TIMEOUT_MS = 15_000L;

    /**
     * Main-looper handler that orders plugin work and billing callbacks; handleOnDestroy removes
     * everything still queued on it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Callers waiting on the single startConnection in flight; connectionComplete drains them all
     * with one shared result.
     */
    private final List<Consumer<BillingResult>> connectionWaiters = new ArrayList<>();

    private BillingClient billing;
    private boolean playInstalled;
    private boolean destroyed;
    /**
     * True from a validated purchase request until clearFlow; while set, further purchase calls
     * are refused with purchase_in_progress.
     */
    private boolean flowInProgress;
    private boolean connecting;
    /**
     * Set just before the billing dialog launches; it lets a page reset keep the flow blocked
     * while the dialog may still report a result.
     */
    private boolean dialogOpen;
    /**
     * Guards against overlapping refreshes; a refresh requested while one runs is dropped, not
     * queued.
     */
    private boolean refreshRunning;
    /**
     * The only purchase call that may be settled by purchasesUpdated or failPurchase;
     * purchaseIsCurrent compares against it by identity.
     */
    private PluginCall purchaseCall;
    /**
     * Captured on the calling thread before each main-thread post and compared again on the main
     * thread, hence volatile.
     */
    private volatile int pageGeneration;

    @Override
    public void load() {
        // The install is skipped when no bridge is attached yet.
        if (getBridge() != null) PurchaseOriginBridge.install(getBridge());
        // Deferred to the main thread so playInstalled is written where it is later read; the
        // first refresh emits owned purchases to listeners registered by then.
        main.post(() -> {
            playInstalled = installedByPlay();
            if (playInstalled) refreshPurchases();
        });
    }

    /**
     * Uses getInstallSourceInfo on Android 11 and later and the older getInstallerPackageName
     * before it; any failure counts as not installed by Play, which disables billing.
     */
    boolean installedByPlay() {
        try {
            PackageManager manager = getContext().getPackageManager();
            String installer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? manager.getInstallSourceInfo(getContext().getPackageName()).getInstallingPackageName()
                    : manager.getInstallerPackageName(getContext().getPackageName());
            return PLAY.equals(installer);
        } catch (PackageManager.NameNotFoundException | RuntimeException error) {
            return false;
        }
    }

    /**
     * The purchase listener hops to the main thread before purchasesUpdated, so flow state is only
     * changed there; pending purchases are enabled for one-time products and the client reconnects
     * by itself.
     */
    BillingClient newBillingClient() {
        return BillingClient.newBuilder(getContext().getApplicationContext())
                .setListener((result, purchases) -> main.post(() -> purchasesUpdated(result, purchases)))
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .enableAutoServiceReconnection()
                .build();
    }

    /**
     * Synthetic result for when billing cannot be attempted or a connection times out;
     * rejectBilling maps it to billing_unavailable.
     */
    private static BillingResult unavailable() {
        return BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE).build();
    }

    /**
     * Three outcomes: destroyed or not installed by Play gives an immediate unavailable result; a
     * ready client gives the feature-check result at once; otherwise the caller is queued. For
     * example, products and restore arriving before setup are both queued, only the first starts
     * the connection, and both receive the same result.
     */
    private void connected(Consumer<BillingResult> callback) {
        if (destroyed || !playInstalled) {
            callback.accept(unavailable());
            return;
        }
        if (billing == null) billing = newBillingClient();
        if (billing.isReady()) {
            callback.accept(supported(billing));
            return;
        }
        connectionWaiters.add(callback);
        if (connecting) return;
        connecting = true;
        BillingClient client = billing;
        // Does nothing once the attempt has finished or the client was replaced; otherwise billing
        // is dropped so the next connected() builds a fresh client.
        Runnable timeout = () -> {
            if (!connecting || billing != client) return;
            billing = null;
            client.endConnection();
            connectionComplete(unavailable());
        };
        main.postDelayed(timeout, CONNECTION_TIMEOUT_MS);
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // A late setup answer for a client that timed out and was replaced is ignored, so
                // it cannot complete a newer attempt.
                main.post(() -> {
                    if (destroyed || billing != client) return;
                    main.removeCallbacks(timeout);
                    connectionComplete(ok(result) ? supported(client) : result);
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Clears connecting first so a waiter that calls connected() again can start a new attempt if
     * the client is not ready.
     */
    private void connectionComplete(BillingResult result) {
        connecting = false;
        // The waiters are copied and the list is cleared before any callback runs, so callbacks
        // that queue again land in a fresh list and not in the one being iterated.
        List<Consumer<BillingResult>> callbacks = new ArrayList<>(connectionWaiters);
        connectionWaiters.clear();
        for (Consumer<BillingResult> callback : callbacks) callback.accept(result);
    }

    private static boolean ok(BillingResult result) {
        return result.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * If subscriptions are not supported, that result is returned; otherwise the outcome of a
     * second feature check decides.
     */
    private static BillingResult supported(BillingClient client) {
        BillingResult subscriptions = client.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        return !ok(subscriptions) ? subscriptions : client.isFeatureSupported("fff");
    }

    /**
     * Always resolves with all four flags equal to available; the installer is read again on each
     * call. If the page changed meanwhile, the call is left unsettled.
     */
    @PluginMethod
    public void capabilities(PluginCall call) {
        if (!PurchaseOriginBridge.requireVerified(call)) return;
        int generation = pageGeneration;
        main.post(() -> {
            if (!current(generation)) return;
            playInstalled = installedByPlay();
            connected(result -> {
                if (!current(generation)) return;
                boolean available = playInstalled && ok(result);
                JSObject response = new JSObject();
                response.put("platform", "android");
                response.put("store", "google");
                response.put("available", available);
                response.put("canPurchase", available);
                response.put("supportsRestore", available);
                response.put("supportsManage", available);
                call.resolve(response);
            });
        });
    }

    /**
     * Lists qualifying base plans for one or two allowed product ids. For example, if x and y are
     * requested and Play returns x with one valid monthly plan only, products holds that plan and
     * missingProductIds is [y].
     */
    @PluginMethod
    public void products(PluginCall call) {
        if (!PurchaseOriginBridge.requireVerified(call)) return;
        int generation = pageGeneration;
        main.post(() -> {
            if (!current(generation)) return;
            // LinkedHashSet keeps request order and collapses duplicates, so ["a","a"] queries
            // Play once.
            LinkedHashSet<String> requested = new LinkedHashSet<>();
            JSArray array = call.getArray("productIds");
            if (array == null || array.length() == 0 || array.length() > 2) {
                reject(call, "invalid_product");
                return;
            }
            for (int offset = 0; offset < array.length(); offset++) {
                // An absent entry becomes the empty string and goes through the same PRODUCTS
                // check.
                String id = array.optString(offset, "");
                if (!PlayPurchasePolicy.PRODUCTS.contains(id)) {
                    reject(call, "invalid_product");
                    return;
                }
                requested.add(id);
            }
            connected(result -> {
                if (!current(generation)) return;
                if (!ok(result)) {
                    rejectBilling(call, result);
                    return;
                }
                queryProducts(requested, (queryResult, details) -> {
                    if (!current(generation)) return;
                    if (!ok(queryResult)) {
                        rejectBilling(call, queryResult);
                        return;
                    }
                    JSArray plans = new JSArray();
                    // An id leaves this set only when at least one of its plans passes basePlans;
                    // a product Play returns with no qualifying plan still counts as missing.
                    LinkedHashSet<String> missing = new LinkedHashSet<>(requested);
                    for (ProductDetails product : details) {
                        for (ProductDetails.SubscriptionOfferDetails offer : basePlans(product)) {
                            plans.put(productJson(product, offer));
                            missing.remove(product.getProductId());
                        }
                    }
                    JSObject response = new JSObject();
                    response.put("products", plans);
                    response.put("missingProductIds", new JSArray(missing));
                    call.resolve(response);
                });
            });
        });
    }

    /**
     * Requires billing to be ready, so it is only called after connected() reports OK; the details
     * list is handed back on the main thread.
     */
    private void queryProducts(Set<String> productIds, BiConsumer<BillingResult, List<ProductDetails>> callback) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String id : productIds) products.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(id).setProductType(BillingClient.ProductType.SUBS).build());
        billing.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                (result, query) -> main.post(() -> callback.accept(result, query.getProductDetailsList())));
    }

    /**
     * Keeps only plain base plans of allowed products: an allowed base plan id, no offer id, no
     * installment plan, a non-empty token, and exactly one infinitely recurring phase with a
     * positive price. That phase must bill P1M when the base plan id is "monthly" and P1Y for any
     * other id, so a plan with a trial phase (two phases) is skipped.
     */
    static List<ProductDetails.SubscriptionOfferDetails> basePlans(ProductDetails product) {
        List<ProductDetails.SubscriptionOfferDetails> plans = new ArrayList<>();
        if (!PlayPurchasePolicy.PRODUCTS.contains(product.getProductId())) return plans;
        List<ProductDetails.SubscriptionOfferDetails> offers = product.getSubscriptionOfferDetails();
        if (offers == null) return plans;
        for (ProductDetails.SubscriptionOfferDetails offer : offers) {
            if (!PlayPurchasePolicy.PLANS.contains(offer.getBasePlanId()) || offer.getOfferId() != null
                    || offer.getInstallmentPlanDetails() != null || offer.getOfferToken().isEmpty()) continue;
            List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
            if (phases.size() != 1) continue;
            ProductDetails.PricingPhase phase = phases.get(0);
            String expectedPeriod = "monthly".equals(offer.getBasePlanId()) ? "P1M" : "P1Y";
            if (phase.getRecurrenceMode() == ProductDetails.RecurrenceMode.INFINITE_RECURRING
                    && expectedPeriod.equals(phase.getBillingPeriod()) && phase.getPriceAmountMicros() > 0) {
                plans.add(offer);
            }
        }
        return plans;
    }

    private static JSObject productJson(ProductDetails product, ProductDetails.SubscriptionOfferDetails offer) {
        // Taking phase 0 relies on basePlans having guaranteed exactly one pricing phase.
        ProductDetails.PricingPhase phase = offer.getPricingPhases().getPricingPhaseList().get(0);
        JSObject item = new JSObject();
        item.put("productId", product.getProductId());
        item.put("basePlanId", offer.getBasePlanId());
        item.put("offerToken", offer.getOfferToken());
        item.put("displayName", product.getName());
        item.put("description", product.getDescription());
        item.put("displayPrice", phase.getFormattedPrice());
        // Micros to a decimal amount: 4_990_000 micros gives 4.99.
        item.put("price", phase.getPriceAmountMicros() / 1_000_000d);
        item.put("currencyCode", phase.getPriceCurrencyCode());
        // Matches the period that basePlans enforced: "monthly" means P1M, any other allowed plan
        // means P1Y.
        item.put("periodUnit", "monthly".equals(offer.getBasePlanId()) ? "month" : "year");
        item.put("periodValue", 1);
        return item;
    }

    /**
     * Validates locally, marks the flow busy, then connects, reads owned subscriptions, lets the
     * policy choose a replacement, and re-reads product details to find the offer. Only when both
     * the base plan and the exact token from the page match does the dialog open; its outcome
     * arrives later through purchasesUpdated.
     */
    @PluginMethod
    public void purchase(PluginCall call) {
        if (!PurchaseOriginBridge.requireVerified(call)) return;
        int generation = pageGeneration;
        main.post(() -> {
            if (!current(generation)) return;
            if (flowInProgress) {
                reject(call, "purchase_in_progress");
                return;
            }
            // Any field may be null here; PlayPurchasePolicy.validate decides which are required.
            PlayPurchasePolicy.Request request = new PlayPurchasePolicy.Request(
                    call.getString("productId"), call.getString("basePlanId"),
                    call.getString("obfuscatedAccountId"), call.getString("obfuscatedProfileId"),
                    call.getString("oldPurchaseToken"), call.getString("oldProductId"), call.getString("oldBasePlanId"));
            String offerToken = call.getString("offerToken");
            try {
                PlayPurchasePolicy.validate(request);
            } catch (PlayPurchasePolicy.Refusal refusal) {
                reject(call, refusal.code);
                return;
            }
            // The token is checked separately because it comes from Play data rather than policy;
            // it must be non-blank and at most 4096 characters.
            if (offerToken == null || offerToken.trim().isEmpty() || offerToken.length() > 4096) {
                reject(call, "product_unavailable");
                return;
            }
            // Set before connecting, so a second purchase call made while this one is still being
            // prepared is refused; the refusal paths below release it through clearFlow or
            // failPurchase.
            flowInProgress = true;
            purchaseCall = call;
            connected(result -> {
                // Beyond the page check this also requires purchaseCall to still be this call, so
                // a page reset, which nulls purchaseCall, stops the chain.
                if (!purchaseIsCurrent(call, generation)) return;
                if (!ok(result)) {
                    failPurchase(result);
                    return;
                }
                queryOwned((ownedResult, owned) -> {
                    if (!purchaseIsCurrent(call, generation)) return;
                    if (!ok(ownedResult)) {
                        failPurchase(ownedResult);
                        return;
                    }
                    // Owned purchases reach listeners before the policy decision, so the page
                    // learns of them even when the purchase is refused.
                    emit(owned);
                    PlayPurchasePolicy.Replacement replacement;
                    try {
                        replacement = PlayPurchasePolicy.select(request, ownedModels(owned));
                    } catch (PlayPurchasePolicy.Refusal refusal) {
                        clearFlow();
                        // A pending existing purchase is reported as a resolved "pending" status
                        // with the owned transactions instead of an error.
                        if ("purchase_pending".equals(refusal.code)) {
                            call.resolve(purchaseResult("pending", owned));
                        } else {
                            reject(call, refusal.code);
                        }
                        return;
                    }
                    // Fresh details let the token the page holds be checked against current Play
                    // data; the first match launches and returns.
                    queryProducts(Collections.singleton(request.productId()), (detailResult, details) -> {
                        if (!purchaseIsCurrent(call, generation)) return;
                        if (!ok(detailResult)) {
                            failPurchase(detailResult);
                            return;
                        }
                        for (ProductDetails product : details) {
                            for (ProductDetails.SubscriptionOfferDetails offer : basePlans(product)) {
                                if (offer.getBasePlanId().equals(request.basePlanId()) && offer.getOfferToken().equals(offerToken)) {
                                    launchPurchase(call, request, replacement, product, offer);
                                    return;
                                }
                            }
                        }
                        clearFlow();
                        reject(call, "product_unavailable");
                    });
                });
            });
        });
    }

    private void launchPurchase(PluginCall call, PlayPurchasePolicy.Request request,
                                PlayPurchasePolicy.Replacement replacement,
                                ProductDetails product, ProductDetails.SubscriptionOfferDetails offer) {
        if (getActivity() == null || getActivity().isFinishing()) {
            clearFlow();
            reject(call, "activity_unavailable");
            return;
        }
        BillingFlowParams.Builder params = BillingFlowParams.newBuilder()
                .setObfuscatedAccountId(request.accountId())
                .setObfuscatedProfileId(request.profileId())
                .setProductDetailsParamsList(Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(product).setOfferToken(offer.getOfferToken()).build()));
        if (replacement != PlayPurchasePolicy.Replacement.NONE) {
            int mode = switch (replacement) {
                case PRORATED -> BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.CHARGE_PRORATED_PRICE;
                case FULL_PRICE -> BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.CHARGE_FULL_PRICE;
                case NEXT_PAYMENT -> BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITHOUT_PRORATION;
                case DEFERRED -> BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.DEFERRED;
                // NONE never reaches this switch because of the check above.
                default -> throw new IllegalStateException("replacement");
            };
            params.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldPurchaseToken(request.oldToken()).setSubscriptionReplacementMode(mode).build());
        }
        // Set before launching so a page reset during the dialog keeps flowInProgress until the
        // result or a resume refresh clears it.
        dialogOpen = true;
        BillingResult result = billing.launchBillingFlow(getActivity(), params.build());
        // A synchronous launch failure settles the call here; on success the call stays open until
        // purchasesUpdated.
        if (!ok(result)) failPurchase(result);
    }

    /**
     * Resolves with the current relevant subscriptions, suspended ones included, as transactions;
     * unlike a refresh it does not emit a purchaseUpdated event.
     */
    @PluginMethod
    public void restore(PluginCall call) {
        if (!PurchaseOriginBridge.requireVerified(call)) return;
        int generation = pageGeneration;
        main.post(() -> {
            if (!current(generation)) return;
            connected(result -> {
                if (!current(generation)) return;
                if (!ok(result)) {
                    rejectBilling(call, result);
                    return;
                }
                queryOwned((queryResult, purchases) -> {
                    if (!current(generation)) return;
                    if (!ok(queryResult)) {
                        rejectBilling(call, queryResult);
                        return;
                    }
                    JSObject response = new JSObject();
                    response.put("transactions", transactionArray(purchases));
                    call.resolve(response);
                });
            });
        });
    }

    @PluginMethod
    public void manage(PluginCall call) {
        if (!PurchaseOriginBridge.requireVerified(call)) return;
        int generation = pageGeneration;
        main.post(() -> {
            if (!current(generation)) return;
            // Checks the installer directly and needs no billing connection, since it only opens a
            // Play web page.
            if (!installedByPlay()) {
                reject(call, "billing_unavailable");
                return;
            }
            if (getActivity() == null || getActivity().isFinishing()) {
                reject(call, "activity_unavailable");
                return;
            }
            String productId = call.getString("productId");
            // A null productId is allowed and opens the general subscriptions page; a given id
            // must be an allowed product.
            if (productId != null && !PlayPurchasePolicy.PRODUCTS.contains(productId)) {
                reject(call, "invalid_product");
                return;
            }
            Uri.Builder uri = Uri.parse("https://play.google.com/store/account/subscriptions").buildUpon();
            // sku and package are added together, only when a product is named.
            if (productId != null) uri.appendQueryParameter("sku", productId)
                    .appendQueryParameter("package", getContext().getPackageName());
            try {
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri.build()));
                JSObject response = new JSObject();
                response.put("opened", true);
                call.resolve(response);
            } catch (ActivityNotFoundException error) {
                reject(call, "management_unavailable");
            }
        });
    }

    /**
     * Only checks that the token is a non-blank string of at most 4096 characters, then resolves
     * with finished true; no billing request is made here.
     */
    @PluginMethod
    public void finish(PluginCall call) {
        if (!PurchaseOriginBridge.requireVerified(call)) return;
        String token = call.getString("purchaseToken");
        if (token == null || token.trim().isEmpty() || token.length() > 4096) {
            reject(call, "invalid_purchase");
            return;
        }
        JSObject response = new JSObject();
        response.put("finished", true);
        call.resolve(response);
    }

    /**
     * Requires a ready client; results are filtered by relevantPurchases and delivered on the main
     * thread.
     */
    private void queryOwned(BiConsumer<BillingResult, List<Purchase>> callback) {
        billing.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .includeSuspendedSubscriptions(true)
                        .build(),
                (result, purchases) -> main.post(() -> callback.accept(result, relevantPurchases(purchases))));
    }

    /**
     * Keeps purchases of this app's package that contain at least one allowed product; the break
     * adds a purchase once even if several of its products are allowed. A null list gives an empty
     * result.
     */
    private List<Purchase> relevantPurchases(List<Purchase> items) {
        List<Purchase> relevant = new ArrayList<>();
        if (items == null) return relevant;
        for (Purchase purchase : items) {
            if (!getContext().getPackageName().equals(purchase.getPackageName())) continue;
            for (String product : purchase.getProducts()) {
                if (PlayPurchasePolicy.PRODUCTS.contains(product)) {
                    relevant.add(purchase);
                    break;
                }
            }
        }
        return relevant;
    }

    /**
     * Converts Play purchases into policy models: purchased is true only for PURCHASED state, and
     * missing account identifiers become null ids.
     */
    private static List<PlayPurchasePolicy.Owned> ownedModels(List<Purchase> purchases) {
        List<PlayPurchasePolicy.Owned> models = new ArrayList<>();
        for (Purchase purchase : purchases) {
            AccountIdentifiers identifiers = purchase.getAccountIdentifiers();
            models.add(new PlayPurchasePolicy.Owned(purchase.getPurchaseToken(), purchase.getProducts(),
                    identifiers == null ? null : identifiers.getObfuscatedAccountId(),
                    identifiers == null ? null : identifiers.getObfuscatedProfileId(),
                    purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED,
                    purchase.getPendingPurchaseUpdate() != null,
                    purchase.isSuspended()));
        }
        return models;
    }

    /**
     * Maps each purchase to a JSON transaction; any state other than PURCHASED or PENDING becomes
     * "unspecified".
     */
    static JSArray transactionArray(List<Purchase> purchases) {
        JSArray array = new JSArray();
        for (Purchase purchase : purchases) {
            JSObject item = new JSObject();
            item.put("provider", "google");
            item.put("purchaseToken", purchase.getPurchaseToken());
            item.put("products", new JSArray(purchase.getProducts()));
            int state = purchase.getPurchaseState();
            item.put("purchaseState", state == Purchase.PurchaseState.PURCHASED ? "purchased"
                    : state == Purchase.PurchaseState.PENDING ? "pending" : "unspecified");
            AccountIdentifiers identifiers = purchase.getAccountIdentifiers();
            // Missing identifiers are written as JSON null, so the key is always present.
            item.put("obfuscatedAccountId", identifiers == null || identifiers.getObfuscatedAccountId() == null
                    ? JSONObject.NULL : identifiers.getObfuscatedAccountId());
            item.put("obfuscatedProfileId", identifiers == null || identifiers.getObfuscatedProfileId() == null
                    ? JSONObject.NULL : identifiers.getObfuscatedProfileId());
            item.put("isAcknowledged", purchase.isAcknowledged());
            item.put("isAutoRenewing", purchase.isAutoRenewing());
            item.put("isSuspended", purchase.isSuspended());
            Purchase.PendingPurchaseUpdate pending = purchase.getPendingPurchaseUpdate();
            // The pendingPurchaseUpdate key appears only when Play reports one.
            if (pending != null) {
                JSObject update = new JSObject();
                update.put("purchaseToken", pending.getPurchaseToken());
                update.put("products", new JSArray(pending.getProducts()));
                item.put("pendingPurchaseUpdate", update);
            }
            array.put(item);
        }
        return array;
    }

    private static JSObject purchaseResult(String status, List<Purchase> purchases) {
        JSObject response = new JSObject();
        response.put("status", status);
        response.put("transactions", transactionArray(purchases));
        return response;
    }

    /**
     * Any pending update wins, then any PURCHASED state; otherwise "pending", which includes an
     * empty list. For example, a purchased subscription with a pending plan change reports
     * "pending".
     */
    private static String status(List<Purchase> purchases) {
        for (Purchase purchase : purchases) if (purchase.getPendingPurchaseUpdate() != null) return "pending";
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) return "purchased";
        }
        return "pending";
    }

    /**
     * On OK the flow is cleared, relevant purchases are emitted, and a stored call resolves, or is
     * rejected with purchase_result_missing if nothing relevant came back. Updates with no stored
     * call, such as a later completion of a pending purchase, are still emitted.
     */
    void purchasesUpdated(BillingResult result, List<Purchase> purchases) {
        if (destroyed) return;
        List<Purchase> relevant = relevantPurchases(purchases);
        PluginCall call = purchaseCall;
        if (ok(result)) {
            clearFlow();
            emit(relevant);
            if (call != null) {
                if (relevant.isEmpty()) reject(call, "purchase_result_missing");
                else call.resolve(purchaseResult(status(relevant), relevant));
            }
            return;
        }
        failPurchase(result);
        // ITEM_ALREADY_OWNED also triggers a refresh so listeners receive the owned purchase.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) refreshPurchases();
    }

    private void emit(List<Purchase> purchases) {
        // An empty list sends no event.
        if (!purchases.isEmpty()) notifyListeners("purchaseUpdated", purchaseResult(status(purchases), purchases));
    }

    private void failPurchase(BillingResult result) {
        // The call is read before clearFlow because clearFlow nulls purchaseCall.
        PluginCall call = purchaseCall;
        clearFlow();
        if (call == null) return;
        // A user cancel is a normal result, "cancelled" with no transactions; every other code is
        // rejected through rejectBilling.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            call.resolve(purchaseResult("cancelled", Collections.emptyList()));
        } else {
            rejectBilling(call, result);
        }
    }

    private void clearFlow() {
        flowInProgress = false;
        dialogOpen = false;
        purchaseCall = null;
    }

    private boolean current(int generation) {
        return !destroyed && generation == pageGeneration;
    }

    /**
     * Identity comparison, so a newer purchase call or a reset stops the older chain.
     */
    private boolean purchaseIsCurrent(PluginCall call, int generation) {
        return current(generation) && purchaseCall == call;
    }

    private void refreshPurchases() {
        refreshPurchases(false);
    }

    /**
     * refreshRunning is reset on connection failure and after the query returns; clearDialogSignal
     * is passed only by handleOnResume.
     */
    private void refreshPurchases(boolean clearDialogSignal) {
        if (destroyed || !playInstalled || refreshRunning) return;
        refreshRunning = true;
        connected(result -> {
            if (!ok(result)) {
                refreshRunning = false;
                return;
            }
            queryOwned((queryResult, purchases) -> {
                refreshRunning = false;
                if (!destroyed && ok(queryResult)) {
                    // On resume, a dialog whose purchase call is already gone no longer blocks new flows.
                    if (clearDialogSignal && dialogOpen && purchaseCall == null) clearFlow();
                    emit(purchases);
                }
            });
        });
    }

    @Override
    protected void handleOnResume() {
        // Returning to the app, for example after the billing dialog, refreshes and may release a
        // flow left blocked by a page reset.
        main.post(() -> refreshPurchases(true));
    }

    /**
     * Registering for purchaseUpdated triggers a refresh so the new listener receives currently
     * owned purchases, unless a refresh is already running.
     */
    @Override
    @PluginMethod(returnType = PluginMethod.RETURN_NONE)
    public void addListener(PluginCall call) {
        if (!PurchaseOriginBridge.requireVerified(call)) return;
        int generation = pageGeneration;
        main.post(() -> {
            if (!current(generation)) return;
            super.addListener(call);
            if ("purchaseUpdated".equals(call.getString("eventName"))) refreshPurchases();
        });
    }

    @Override
    @PluginMethod(returnType = PluginMethod.RETURN_NONE)
    public void removeListener(PluginCall call) {
        if (!PurchaseOriginBridge.requireVerified(call)) return;
        // Posted so it runs after addListener work that was posted earlier.
        main.post(() -> super.removeListener(call));
    }

    @Override
    @PluginMethod
    public void checkPermissions(PluginCall call) {
        if (!PurchaseOriginBridge.requireVerified(call)) return;
        // Adds only the verification gate to the default behaviour.
        super.checkPermissions(call);
    }

    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        if (!PurchaseOriginBridge.requireVerified(call)) return;
        super.requestPermissions(call);
    }

    @Override
    @PluginMethod
    public void removeAllListeners(PluginCall call) {
        if (!PurchaseOriginBridge.requireVerified(call)) return;
        // Posted like removeListener so it runs after earlier posted listener work.
        main.post(() -> super.removeAllListeners(call));
    }

    @Override
    public void removeAllListeners() {
        super.removeAllListeners();
        // Ends the current page: callbacks still pending for it are ignored.
        pageGeneration++;
        // A late purchase result can no longer settle a call from the old page.
        purchaseCall = null;
        // While the dialog is open the flow stays blocked until purchasesUpdated or a resume
        // refresh clears it.
        if (!dialogOpen) clearFlow();
    }

    @Override
    protected void handleOnDestroy() {
        // Every posted callback checks destroyed, so anything already queued elsewhere is ignored.
        destroyed = true;
        // Also removes a pending connection timeout.
        main.removeCallbacksAndMessages(null);
        clearFlow();
        connectionWaiters.clear();
        if (billing != null) billing.endConnection();
        billing = null;
    }

    /**
     * The code string serves as both message and error code.
     */
    private static void reject(PluginCall call, String code) {
        call.reject(code, code);
    }

    /**
     * Maps Play response codes to codes the page understands; for example ITEM_ALREADY_OWNED
     * becomes restore_required, and unlisted codes become billing_error.
     */
    private static void rejectBilling(PluginCall call, BillingResult result) {
        String code = switch (result.getResponseCode()) {
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED,
                    BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> "billing_unavailable";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> "product_unavailable";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> "restore_required";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
                    BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
                    BillingClient.BillingResponseCode.NETWORK_ERROR -> "billing_connection_failed";
            default -> "billing_error";
        };
        reject(call, code);
    }
}
