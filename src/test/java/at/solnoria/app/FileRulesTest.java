package at.solnoria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;
import android.os.SystemClock;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the file jobs and the two channels. */
@RunWith(RobolectricTestRunner.class)
public class FileRulesTest {
    @Test
    public void filenameKeepsTheFileInItsFolder() {
        assertEquals("a_b.pdf", RevierFilesPlugin.filename("a/b.pdf"));
        assertEquals("x_y_z__.txt", RevierFilesPlugin.filename("x\\y:z\u0001\u007f.txt"));
        assertEquals("Datei", RevierFilesPlugin.filename(null));
        assertEquals("Datei", RevierFilesPlugin.filename("  "));
        assertEquals("Datei", RevierFilesPlugin.filename(".."));
        String longName = RevierFilesPlugin.filename("n".repeat(200) + ".pdf");
        assertEquals(180, longName.length());
        assertTrue(longName.endsWith(".pdf"));
    }

    interface IoAction {
        void run() throws IOException;
    }

    static void refused(IoAction... actions) {
        for (IoAction action : actions) {
            try {
                action.run();
                fail("accepted");
            } catch (IOException expected) {
                // refused
            }
        }
    }

    @Test
    public void exportTakesChunksInOrderUpToItsSize() throws IOException {
        File file = Files.createTempFile("export", ".bin").toFile();
        RevierFilesPlugin.Export export = new RevierFilesPlugin.Export(file, 5, "text/plain");
        export.append(0, new byte[3]);
        refused(() -> export.append(2, new byte[1]), () -> export.append(3, new byte[0]),
            () -> export.append(3, new byte[3]), export::complete);
        export.append(3, new byte[2]);
        export.complete();
        assertTrue(export.presenting);
        refused(() -> export.append(5, new byte[1]), export::complete);

        RevierFilesPlugin.Export large = new RevierFilesPlugin.Export(file, 2 * RevierFilesPlugin.CHUNK_BYTES, "text/plain");
        refused(() -> large.append(0, new byte[RevierFilesPlugin.CHUNK_BYTES + 1]));

        // The bytes on disk must be the declared size too.
        File other = Files.createTempFile("export", ".bin").toFile();
        RevierFilesPlugin.Export tampered = new RevierFilesPlugin.Export(other, 1, "text/plain");
        tampered.append(0, new byte[1]);
        try (FileOutputStream output = new FileOutputStream(other, true)) {
            output.write(1);
        }
        refused(tampered::complete);
    }

    @Test
    public void sweepRemovesOnlyIdleExportsAfterTenMinutes() throws IOException {
        File idleDir = Files.createTempDirectory("idle").toFile();
        File shownDir = Files.createTempDirectory("shown").toFile();
        RevierFilesPlugin.Export idle = new RevierFilesPlugin.Export(new File(idleDir, "a"), 1, "text/plain");
        RevierFilesPlugin.Export shown = new RevierFilesPlugin.Export(new File(shownDir, "b"), 0, "text/plain");
        shown.presenting = true;
        Map<String, RevierFilesPlugin.Export> exports = new HashMap<>(Map.of("idle", idle, "shown", shown));
        long start = SystemClock.elapsedRealtime();

        RevierFilesPlugin.sweepExpired(exports, start + RevierFilesPlugin.IDLE_TTL_MS - 1);
        assertEquals(2, exports.size());
        RevierFilesPlugin.sweepExpired(exports, start + RevierFilesPlugin.IDLE_TTL_MS);
        assertEquals(Map.of("shown", shown), exports);
        assertFalse(idleDir.exists());
        assertTrue(shownDir.exists());
    }

    @Test
    public void channelsAllowOnlyThePortalsMainFrame() {
        for (String allowed : new String[] {"https://portal.example", "https://www.portal.example/karte", "https://portal.example:443"}) {
            assertTrue(allowed, FileOriginBridge.allows(Uri.parse(allowed), true));
            assertTrue(allowed, PurchaseOriginBridge.allows(Uri.parse(allowed), true));
            assertFalse(allowed, FileOriginBridge.allows(Uri.parse(allowed), false));
            assertFalse(allowed, PurchaseOriginBridge.allows(Uri.parse(allowed), false));
        }
        for (String refused : new String[] {"http://portal.example", "https://evil.example", "https://portal.example.evil.example",
            "https://portal.example:8443", "https://user@portal.example"}) {
            assertFalse(refused, FileOriginBridge.allows(Uri.parse(refused), true));
            assertFalse(refused, PurchaseOriginBridge.allows(Uri.parse(refused), true));
        }
        assertFalse(FileOriginBridge.allows(null, true));
    }

    static String request(String callbackId, String pluginId, String method) {
        return "{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"" + pluginId + "\",\"methodName\":\"" + method + "\"}";
    }

    @Test
    public void receiveDispatchesOnlyWellFormedCallsOfItsPlugin() {
        List<PluginCall> files = new ArrayList<>();
        List<PluginCall> store = new ArrayList<>();
        Uri portal = Uri.parse("https://portal.example");
        String[] dropped = {
            request("c1", "RevierPurchases", "begin"),
            request("c1", "RevierFiles", "delete"),
            request("c 1", "RevierFiles", "begin"),
            request("c".repeat(81), "RevierFiles", "begin"),
            "{\"pluginId\":\"RevierFiles\",\"methodName\":\"begin\"}",
            "{not json",
            request("c1", "RevierFiles", "begin").replace("}", ",\"options\":{\"name\":\"" + "x".repeat(131_072) + "\"}}"),
        };
        for (String payload : dropped) {
            FileOriginBridge.receive(payload, portal, true, (method, call) -> files.add(call), reply -> {}, null);
        }
        FileOriginBridge.receive(request("c1", "RevierFiles", "begin"), Uri.parse("https://evil.example"), true,
            (method, call) -> files.add(call), reply -> {}, null);
        assertEquals(0, files.size());

        FileOriginBridge.receive(request("c.1_-A", "RevierFiles", "begin"), portal, true, (method, call) -> files.add(call), reply -> {}, null);
        assertEquals("begin", files.get(0).getMethodName());
        assertEquals(new JSObject().toString(), files.get(0).getData().toString());

        PurchaseOriginBridge.receive(request("c1", "RevierFiles", "restore"), portal, true, (method, call) -> store.add(call), reply -> {}, null);
        PurchaseOriginBridge.receive(request("c2", "RevierPurchases", "addListener"), portal, true, (method, call) -> store.add(call), reply -> {}, null);
        PurchaseOriginBridge.receive(request("c3", "RevierPurchases", "restore"), portal, true, (method, call) -> store.add(call), reply -> {}, null);
        assertEquals(2, store.size());
        assertTrue(store.get(0).isKeptAlive());
        assertFalse(store.get(1).isKeptAlive());
    }
}
