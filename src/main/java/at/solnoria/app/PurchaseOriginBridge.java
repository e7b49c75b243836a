/*
 * Receives store requests that the portal page posts over a WebView message channel, verifies the
 * sending frame and the request, and passes each accepted request to the RevierPurchases plugin as
 * a VerifiedCall. install registers the listener, receive filters each message by origin, size,
 * plugin id, method and callback id, and the VerifiedCall sends results back as JSON through the
 * reply proxy. Calls to addListener stay alive so one call can deliver several results.
 */
package at.solnoria.app;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONException;

final class PurchaseOriginBridge {
    static final String CHANNEL = "revierPurchasesBridge";
    static final String SCRIPT = "revier-purchases-bridge.js";
    /**
     * These origin rules and the host test in allows must list the same hosts; a sender passes
     * only when both accept it.
     */
    static final Set<String> ORIGINS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        "https://portal.example",
        "https://www.portal.example"
    )));
    /**
     * Listener and permission method names are accepted alongside the store methods. A missing or
     * unknown methodName drops the message.
     */
    private static final Set<String> METHODS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        "capabilities",
        "products",
        "purchase",
        "restore",
        "manage",
        "finish",
        "addListener",
        "removeListener",
        "removeAllListeners",
        "checkPermissions",
        "requestPermissions"
    )));

    interface Dispatcher {
        void dispatch(String method, PluginCall call);
    }

    private PurchaseOriginBridge() {}

    static void install(Bridge bridge) {
        // Injected ahead of the feature check, so the script loads even when no listener gets
        // registered.
        bridge.injectScriptBeforeLoad(SCRIPT);
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;

        WebView webView = bridge.getWebView();
        try {
            WebViewCompat.addWebMessageListener(
                webView,
                CHANNEL,
                ORIGINS,
                (view, message, sourceUri, isMainFrame, replyProxy) -> {
                    if (message.getType() != WebMessageCompat.TYPE_STRING) return;
                    String payload = message.getData();
                    Dispatcher dispatcher = (method, call) -> bridge.callPluginMethod("RevierPurchases", method, call);
                    receive(payload, sourceUri, isMainFrame, dispatcher, replyProxy::postMessage, bridge);
                }
            );
        } catch (IllegalArgumentException | UnsupportedOperationException ignored) {
            // Without the listener no verified transport is available.
        }
    }

    static boolean allows(Uri uri, boolean isMainFrame) {
        return isMainFrame
            && uri != null
            && "https".equals(uri.getScheme())
            && ("portal.example".equals(uri.getHost()) || "www.portal.example".equals(uri.getHost()))
            && (uri.getPort() == -1 || uri.getPort() == 443)
            && uri.getUserInfo() == null;
    }

    static void receive(
        String payload,
        Uri sourceUri,
        boolean isMainFrame,
        Dispatcher dispatcher,
        Consumer<String> reply,
        Bridge bridge
    ) {
        // Dropped silently, since no callback id has been checked yet to answer with. The payload
        // cap is 131072 characters.
        if (!allows(sourceUri, isMainFrame) || payload == null || payload.length() > 131_072) return;
        try {
            JSObject request = new JSObject(payload);
            String method = request.getString("methodName");
            String callbackId = request.getString("callbackId");
            // For example, callbackId "p-3.x" passes, while "" or an 81-character id fails the
            // 1-to-80-character pattern.
            if (
                !"RevierPurchases".equals(request.getString("pluginId"))
                    || !METHODS.contains(method)
                    || callbackId == null
                    || !callbackId.matches("[A-Za-z0-9_.-]{1,80}")
            ) return;
            JSObject options = request.getJSObject("options", new JSObject());
            VerifiedCall call = new VerifiedCall(callbackId, method, options, reply, bridge);
            // Keep-alive stops send from releasing the call after its first result and makes save
            // true in each reply, so the same callback id can carry further events.
            if ("addListener".equals(method)) call.setKeepAlive(true);
            dispatcher.dispatch(method, call);
        } catch (JSONException ignored) {
            // Malformed web input without a valid callback reference cannot be answered safely.
        }
    }

    /**
     * Returns true only for calls from receive. Other calls are rejected with untrusted_origin and
     * get false back, so the caller should return at once.
     */
    static boolean requireVerified(PluginCall call) {
        if (call instanceof VerifiedCall) return true;
        call.reject("Store calls require the trusted main-frame transport.", "untrusted_origin");
        return false;
    }

    static class VerifiedCall extends PluginCall {
        private final Consumer<String> reply;
        private final Bridge bridge;
        /**
         * A main-looper handler, so replies reach the proxy on the UI thread whatever thread
         * resolves the call.
         */
        private final Handler main = new Handler(Looper.getMainLooper());

        VerifiedCall(
            String callbackId,
            String method,
            JSObject options,
            Consumer<String> reply,
            Bridge bridge
        ) {
            // With a null message handler, results leave only through the overrides below, which
            // route them to send.
            super(null, "RevierPurchases", callbackId, method, options);
            this.reply = reply;
            this.bridge = bridge;
        }

        /**
         * The envelope carries callbackId, pluginId and methodName for matching, save for
         * keep-alive, and success as error == null. data or error is added only when non-null.
         */
        private void send(PluginResult data, PluginResult error) {
            PluginResult payload = new PluginResult()
                .put("callbackId", getCallbackId())
                .put("pluginId", getPluginId())
                .put("methodName", getMethodName())
                .put("save", isKeptAlive())
                .put("success", error == null);
            if (data != null) payload.put("data", data);
            if (error != null) payload.put("error", error);
            main.post(() -> {
                try {
                    reply.accept(payload.toString());
                } catch (IllegalStateException ignored) {
                    // The reply channel is gone; the result is dropped.
                }
            });
            // The release happens once the reply is queued; a kept-alive listener call is not
            // released here.
            if (!isKeptAlive() && bridge != null) release(bridge);
        }

        @Override
        public void resolve(JSObject data) {
            send(new PluginResult(data), null);
        }

        @Override
        public void resolve() {
            send(new PluginResult(), null);
        }

        @Override
        public void successCallback(PluginResult data) {
            send(data, null);
        }

        @Override
        public void errorCallback(String message) {
            reject(message);
        }

        @Override
        public void reject(String message, String code, Exception exception, JSObject data) {
            // Only message, code and optional data are sent; the exception is not passed on.
            PluginResult error = new PluginResult().put("message", message).put("code", code);
            if (data != null) error.put("data", data);
            send(null, error);
        }
    }
}
