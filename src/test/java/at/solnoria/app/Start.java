package at.solnoria.app;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here (README): launches MainActivity on the phone, Robolectric, and prints what
 * came up. With -Dpage=FILE it then plays the portal page: each line "CHANNEL METHOD {options}"
 * is sent on that channel and its replies are printed.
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
        String page = new String(bridge.getLocalServer().getJavaScriptInjectedStream(
            new ByteArrayInputStream("<html><head></head></html>".getBytes(StandardCharsets.UTF_8))).readAllBytes(), StandardCharsets.UTF_8);
        for (String script : new String[] {FileOriginBridge.CHANNEL, PurchaseOriginBridge.CHANNEL}) {
            System.out.println("page script for " + script + ": " + (page.contains("window." + script) ? "injected" : "missing"));
        }
        WebViewHost.listeners.forEach((name, listener) -> System.out.println("channel " + name + " for " + listener.origins()));

        String file = System.getProperty("page");
        if (file == null) return;
        for (String line : Files.readAllLines(Path.of(file))) {
            String[] parts = line.trim().split(" ", 3);
            if (parts.length < 2) continue;
            String callbackId = phone.send(parts[0], parts[1], new JSObject(parts.length > 2 ? parts[2] : "{}"));
            System.out.println("> " + line.trim());
            phone.replies(callbackId).forEach(reply -> System.out.println("< " + reply));
        }
    }
}
