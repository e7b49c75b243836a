package at.solnoria.app;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

import com.getcapacitor.JSObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * The phone for the start and the tests: Robolectric with a current WebView package and Play as
 * the app's installer, MainActivity launched from the launcher intent, and the portal page's end
 * of the two web-message channels.
 */
final class Phone {
    static final String PACKAGE = "at.solnoria.app";
    static final Uri PORTAL = Uri.parse("https://portal.example");

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    /** Every reply that came back on either channel, in order. */
    final List<JSONObject> replies = new ArrayList<>();
    private int next;

    private final JavaScriptReplyProxy proxy = new JavaScriptReplyProxy() {
        @Override
        public void postMessage(String message) {
            try {
                replies.add(new JSONObject(message));
            } catch (JSONException error) {
                throw new AssertionError(message, error);
            }
        }

        @Override
        public void postMessage(byte[] message) {
            throw new AssertionError("the app replies with text");
        }
    };

    private Phone(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Launches the app; the phone's part is set up before, as on a device. */
    static Phone launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        installer("com.android.vending");
        Intent start = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(PACKAGE);
        Phone phone = new Phone(Robolectric.buildActivity(MainActivity.class, start).setup());
        phone.settle();
        return phone;
    }

    /** A page as Capacitor serves it to the WebView, with the scripts that it injects. */
    String page() throws IOException {
        InputStream page = new ByteArrayInputStream("<html><head></head></html>".getBytes(StandardCharsets.UTF_8));
        return new String(activity.getBridge().getLocalServer().getJavaScriptInjectedStream(page).readAllBytes(), StandardCharsets.UTF_8);
    }

    static void installer(String name) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setInstallSourceInfo(PACKAGE, name, name);
    }

    /** Posts a message as the page would, from the given origin and frame. */
    void post(String channel, String payload, Uri origin, boolean mainFrame) {
        WebViewHost.Listener listener = WebViewHost.listeners.get(channel);
        listener.listener().onPostMessage(listener.view(), new WebMessageCompat(payload), origin, mainFrame, proxy);
        settle();
    }

    static String plugin(String channel) {
        return channel.equals(FileOriginBridge.CHANNEL) ? "RevierFiles" : "RevierPurchases";
    }

    /** Sends {callbackId, pluginId, methodName, options} from the portal's main frame; returns its callback id. */
    String send(String channel, String method, JSObject options) {
        String callbackId = "c" + ++next;
        JSObject request = new JSObject().put("callbackId", callbackId).put("pluginId", plugin(channel))
            .put("methodName", method).put("options", options);
        post(channel, request.toString(), PORTAL, true);
        return callbackId;
    }

    /** Sends a call and returns its first reply. */
    JSONObject call(String channel, String method, JSObject options) {
        String callbackId = send(channel, method, options);
        List<JSONObject> answers = replies(callbackId);
        if (answers.isEmpty()) throw new AssertionError("no reply to " + method);
        return answers.get(0);
    }

    /** The data of a reply that must be a success. */
    static JSONObject data(JSONObject reply) {
        if (!reply.optBoolean("success")) throw new AssertionError("failed: " + reply);
        return reply.optJSONObject("data");
    }

    /** The error code of a reply that must be a failure. */
    static String code(JSONObject reply) {
        if (reply.optBoolean("success")) throw new AssertionError("succeeded: " + reply);
        return reply.optJSONObject("error").optString("code");
    }

    List<JSONObject> replies(String callbackId) {
        List<JSONObject> answers = new ArrayList<>();
        for (JSONObject reply : replies) if (callbackId.equals(reply.optString("callbackId"))) answers.add(reply);
        return answers;
    }

    /** Lets Capacitor's plugin thread finish what it holds, then runs what it posted to the main thread. */
    void settle() {
        CountDownLatch done = new CountDownLatch(1);
        activity.getBridge().execute(done::countDown);
        try {
            if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("plugin thread stuck");
        } catch (InterruptedException error) {
            throw new AssertionError(error);
        }
        shadowOf(getMainLooper()).idle();
    }

    /** The activity that the app started last, taken off the phone's list; null when none. */
    ShadowActivity.IntentForResult started() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Returns from a started activity to the app, as the user does. */
    void answer(ShadowActivity.IntentForResult started, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        settle();
    }
}
