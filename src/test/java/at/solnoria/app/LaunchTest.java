/*
 * Launches the app once and checks what start-up sets up. This covers the server URL, an instance
 * of each plugin, and both channel names in the page Capacitor serves with its injected scripts.
 * It also covers the origins each web-message listener accepts and an empty export folder in the
 * cache.
 */
package at.solnoria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.Bridge;

import java.io.File;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchLoadsBothPluginsAndAddsBothTrustedChannels() throws Exception {
        Phone phone = Phone.launch();
        Bridge bridge = phone.activity.getBridge();
        assertEquals("https://portal.example", bridge.getServerUrl());
        assertNotNull(bridge.getPlugin("RevierFiles").getInstance());
        assertNotNull(bridge.getPlugin("RevierPurchases").getInstance());
        assertTrue(phone.page().contains(FileOriginBridge.CHANNEL));
        assertTrue(phone.page().contains(PurchaseOriginBridge.CHANNEL));
        Set<String> trusted = Set.of("https://portal.example", "https://www.portal.example");
        // Both the bare host and the www host are accepted, each only over https.
        assertEquals(trusted, WebViewHost.listeners.get("revierFilesBridge").origins());
        assertEquals(trusted, WebViewHost.listeners.get("revierPurchasesBridge").origins());
        File exports = new File(phone.activity.getCacheDir(), "revier-export");
        assertTrue(exports.isDirectory());
        assertEquals(0, exports.list().length);
    }
}
