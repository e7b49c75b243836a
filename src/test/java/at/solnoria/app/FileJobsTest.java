/*
 * Drives the file plugin end to end through the launched app. Each test posts calls on
 * FileOriginBridge.CHANNEL as the portal page would, reads the replies that Phone collects, and
 * plays the user's answer to the chooser or document picker. An export is begun with a declared
 * size and filled by append calls at matching offsets. It is then handed on by share or save, or
 * dropped by discard or after ten idle minutes. The tests check the replies, the started intents
 * and the files left in the cache's export folder.
 */
package at.solnoria.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The file jobs (4 to 6), sent by the page over revierFilesBridge to the launched app. */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {
    /**
     * Two full chunks plus 10 bytes, so export's loop makes three appends and the third carries
     * only the 10-byte tail.
     */
    static final byte[] BYTES = new byte[2 * RevierFilesPlugin.CHUNK_BYTES + 10];

    private Phone phone;

    @Before
    public void launch() {
        // Refilled before each test. The cast keeps the low 8 bits, so index 9 gives 279, which is
        // stored as 23.
        for (int i = 0; i < BYTES.length; i++) BYTES[i] = (byte) (i * 31);
        phone = Phone.launch();
    }

    /**
     * Waits for the first reply, and Phone.call raises an AssertionError if none came. Calls that
     * are answered only after the user returns go through phone.send instead.
     */
    private JSONObject files(String method, JSObject options) {
        return phone.call(FileOriginBridge.CHANNEL, method, options);
    }

    /**
     * Phone.data fails the test unless begin succeeded. The returned token names the export in
     * every later call.
     */
    private String begin(String name, int bytes) {
        return Phone.data(files("begin", new JSObject().put("name", name).put("mime", "application/gpx+xml").put("bytes", bytes))).optString("token");
    }

    /**
     * Returns the raw reply, so a test can expect success through Phone.data or a refusal through
     * Phone.code. The chunk travels as Base64 text.
     */
    private JSONObject append(String token, int offset, byte[] chunk) {
        return files("append", new JSObject().put("token", token).put("offset", offset).put("data", Base64.getEncoder().encodeToString(chunk)));
    }

    /** Begins an export of BYTES and sends them in three chunks, the last one short. */
    private String export(String name) {
        String token = begin(name, BYTES.length);
        // The offsets are 0, CHUNK_BYTES and 2 × CHUNK_BYTES. Math.min cuts the last slice at the
        // array's end, which leaves 10 bytes.
        for (int offset = 0; offset < BYTES.length; offset += RevierFilesPlugin.CHUNK_BYTES) {
            byte[] chunk = Arrays.copyOfRange(BYTES, offset, Math.min(BYTES.length, offset + RevierFilesPlugin.CHUNK_BYTES));
            // Phone.data makes a refused chunk fail the test here rather than later, in share or
            // save.
            Phone.data(append(token, offset, chunk));
        }
        return token;
    }

    private File exports() {
        return new File(phone.activity.getCacheDir(), "revier-export");
    }

    @Test
    public void capabilitiesGiveTheLimits() {
        JSONObject capabilities = Phone.data(files("capabilities", new JSObject()));
        assertTrue(capabilities.optBoolean("available"));
        assertEquals(52_428_800, capabilities.optInt("maxBytes"));
        assertEquals(65_536, capabilities.optInt("chunkBytes"));
    }

    @Test
    public void shareOffersTheFileThroughTheChooser() throws Exception {
        String token = export("a/Strecke.gpx");
        // Uses send rather than call because share replies only once the chooser returns, so its
        // reply is read at the end.
        String callbackId = phone.send(FileOriginBridge.CHANNEL, "share", new JSObject().put("token", token));
        ShadowActivity.IntentForResult chooser = phone.started();
        // While the chooser is open the same token is refused. The chooser checks below still
        // pass, so the refusal leaves the first share in place.
        assertEquals("file_export_failed", Phone.code(files("share", new JSObject().put("token", token))));
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/gpx+xml", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("at.solnoria.app.revierfiles", uri.getAuthority());
        // The slash in a/Strecke.gpx is replaced, so the shared name is a_Strecke.gpx inside the
        // export folder.
        assertTrue(uri.getPath().endsWith("/a_Strecke.gpx"));
        // Reading through the content resolver shows that the provider behind the URI serves
        // exactly the appended bytes.
        try (InputStream input = phone.activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(BYTES, input.readAllBytes());
        }

        phone.answer(chooser, Activity.RESULT_OK, null);
        assertTrue(Phone.data(phone.replies(callbackId).get(0)).optBoolean("opened"));
        // The receiving app may still read the file for ten minutes.
        assertEquals(1, exports().list().length);
        // Advancing the main looper's clock by ten minutes runs the cleanup that removes the
        // shared file.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertEquals(0, exports().list().length);
    }

    @Test
    public void saveCopiesTheFileToThePickedDocument() {
        String token = export("Strecke.gpx");
        String callbackId = phone.send(FileOriginBridge.CHANNEL, "save", new JSObject().put("token", token));
        ShadowActivity.IntentForResult picker = phone.started();
        // A second save of the same export fails alone; the open picker keeps its file.
        assertEquals("file_export_failed", Phone.code(files("save", new JSObject().put("token", token))));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("Strecke.gpx", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3AStrecke.gpx");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Registered before the picker answers, so the plugin's write to this content URI lands in
        // written.
        shadowOf(phone.activity.getContentResolver()).registerOutputStream(document, written);

        phone.answer(picker, Activity.RESULT_OK, new Intent().setData(document));
        assertTrue(Phone.data(phone.replies(callbackId).get(0)).optBoolean("saved"));
        assertArrayEquals(BYTES, written.toByteArray());
        // Unlike share, a saved export's file is gone at once, with no ten-minute wait.
        assertEquals(0, exports().list().length);

        callbackId = phone.send(FileOriginBridge.CHANNEL, "save", new JSObject().put("token", export("Strecke.gpx")));
        // started() takes the second save's picker. Cancelling it still answers the call, with
        // cancelled set to true.
        phone.answer(phone.started(), Activity.RESULT_CANCELED, null);
        assertTrue(Phone.data(phone.replies(callbackId).get(0)).optBoolean("cancelled"));
    }

    @Test
    public void discardAndExpiryRemoveExports() {
        String discarded = begin("eins.txt", 3);
        // After discard the token no longer works, so appending to it is refused.
        Phone.data(files("discard", new JSObject().put("token", discarded)));
        assertEquals("file_export_failed", Phone.code(append(discarded, 0, new byte[3])));

        // Begun but never appended to, so only the ten-minute sweep removes its file and its
        // token.
        String idle = begin("zwei.txt", 3);
        assertEquals(1, exports().list().length);
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertEquals(0, exports().list().length);
        assertEquals("file_export_failed", Phone.code(append(idle, 0, new byte[3])));
    }

    @Test
    public void mistakesAnswerFileExportFailed() {
        String token = begin("a.txt", 6);
        // Offset 3 on an empty export leaves a gap and is refused. The export stays usable,
        // because the append at 0 then succeeds.
        assertEquals("file_export_failed", Phone.code(append(token, 3, new byte[3])));
        Phone.data(append(token, 0, new byte[3]));
        // Only 3 of the declared 6 bytes arrived, so share is refused.
        assertEquals("file_export_failed", Phone.code(files("share", new JSObject().put("token", token))));

        begin("b.txt", 1);
        begin("c.txt", 1);
        begin("d.txt", 1);
        // b, c and d each begin successfully, since begin asserts success. The begin of e that
        // follows them is refused.
        assertEquals("file_export_failed", Phone.code(files("begin", new JSObject().put("name", "e.txt").put("bytes", 1))));
    }

    @Test
    public void onlyThePortalsMainFrameIsAnswered() {
        String request = new JSObject().put("callbackId", "x1").put("pluginId", "RevierFiles")
            .put("methodName", "capabilities").put("options", new JSObject()).toString();
        // A foreign origin in the main frame and the portal in a subframe both get no reply at
        // all, not even an error.
        phone.post(FileOriginBridge.CHANNEL, request, Uri.parse("https://evil.example"), true);
        phone.post(FileOriginBridge.CHANNEL, request, Phone.PORTAL, false);
        assertEquals(0, phone.replies("x1").size());

        // Capacitor's own bridge reaches the plugin too, and the plugin refuses it. That bridge
        // takes its reply channel from the message after dispatching it, so one goes first.
        phone.post("androidBridge", "-", Phone.PORTAL, true);
        phone.post("androidBridge", request, Phone.PORTAL, true);
        assertEquals("untrusted_origin", Phone.code(phone.replies("x1").get(0)));
    }
}
