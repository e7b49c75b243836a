package at.solnoria.app;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The app's start here (README): launches MainActivity on the phone, Robolectric, and prints what
 * came up. With -Dpage=FILE it then plays the portal page and the user, a line each:
 * "CHANNEL METHOD {options}" sends a call on that channel, "return ok" or "return cancel" comes
 * back from the activity that the app started, "wait MINUTES" lets time pass. Replies are printed;
 * "$token" in options stands for the last export token that came back.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Phone phone = Phone.launch();
        Bridge bridge = phone.activity.getBridge();
        System.out.println("server: " + bridge.getServerUrl());
        for (String plugin : new String[] {"RevierFiles", "RevierPurchases"}) {
            System.out.println("plugin " + plugin + ": " + (bridge.getPlugin(plugin).getInstance() != null ? "loaded" : "missing"));
        }
        File exports = new File(phone.activity.getCacheDir(), "revier-export");
        System.out.println("export folder: " + exports + (exports.isDirectory() && exports.list().length == 0 ? " (empty)" : ""));
        String page = phone.page();
        for (String script : new String[] {FileOriginBridge.CHANNEL, PurchaseOriginBridge.CHANNEL}) {
            System.out.println("page script for " + script + ": " + (page.contains(script) ? "injected" : "missing"));
        }
        WebViewHost.listeners.forEach((name, listener) -> System.out.println("channel " + name + " for " + listener.origins()));

        String file = System.getProperty("page");
        if (file == null) return;
        int printed = 0;
        String token = "";
        for (String line : Files.readAllLines(Path.of(file))) {
            String[] parts = line.trim().split(" ", 3);
            if (parts.length < 2) continue;
            System.out.println("> " + line.trim());
            if (parts[0].equals("wait")) {
                shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(Long.parseLong(parts[1])));
                File[] left = exports.listFiles();
                System.out.println("  exports left: " + (left == null ? 0 : left.length));
            } else if (parts[0].equals("return")) {
                returnTo(phone, parts[1].equals("ok"));
            } else {
                phone.send(parts[0], parts[1], new JSObject(parts.length > 2 ? parts[2].replace("$token", token) : "{}"));
            }
            Intent started = shadowOf(phone.activity).getNextStartedActivity();
            if (started != null) System.out.println("  started: " + started + (started.getData() == null ? "" : " " + started.getData()));
            for (; printed < phone.replies.size(); printed++) {
                System.out.println("< " + phone.replies.get(printed));
                JSONObject data = phone.replies.get(printed).optJSONObject("data");
                if (data != null && data.has("token")) token = data.optString("token");
            }
        }
    }

    /** The user returns from the activity that the app started; a document picker gives a file. */
    private static void returnTo(Phone phone, boolean ok) {
        ShadowActivity.IntentForResult started = phone.started();
        File document = new File(phone.activity.getFilesDir(), "picked-" + started.intent.getStringExtra(Intent.EXTRA_TITLE));
        boolean picker = Intent.ACTION_CREATE_DOCUMENT.equals(started.intent.getAction());
        Intent data = ok && picker ? new Intent().setData(Uri.fromFile(document)) : null;
        phone.answer(started, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        if (data != null) System.out.println("  document " + document.getName() + ": " + document.length() + " bytes");
    }
}
