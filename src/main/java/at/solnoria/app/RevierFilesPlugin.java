/*
 * Stages file exports for the web layer. begin takes a declared byte count, a name and a MIME type
 * and returns a token; append then writes Base64 chunks in order, and share or save hands the
 * finished file to a chooser or a create-document picker. Each export lives in its own UUID-named
 * directory under the cache folder and is tracked in the exports map, which the synchronized
 * methods and a main-looper sweep share. An export that is not being presented is deleted after
 * ten idle minutes; one being presented is removed when its activity result arrives.
 */
package at.solnoria.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

@CapacitorPlugin(name = "RevierFiles")
public final class RevierFilesPlugin extends Plugin {
  /**
   * Largest decoded chunk that append accepts; also the buffer size used when copying in saved.
   */
  static final int CHUNK_BYTES = 65_536;
  /**
   * 50 MiB (50 × 1024 × 1024) per export; begin also caps the whole export folder at three times
   * this.
   */
  static final int MAX_BYTES = 52_428_800;
  /**
   * Ten minutes, used both for idle expiry and for the delayed deletion after a share.
   */
  static final long IDLE_TTL_MS = 10L * 60L * 1_000L;

  /**
   * Control characters, DEL, slashes, backslashes and colons become underscores, so "a/../b"
   * becomes "a_.._b" and cannot leave the export directory. If the result is empty, "." or "..",
   * it falls back to "Datei". Longer names keep their last 180 characters, so the extension
   * survives.
   */
  static String filename(String value) {
    String base = value == null ? "Datei" : value.replaceAll("[\\x00-\\x1f\\x7f/\\\\:]", "_").trim();
    if (base.isEmpty() || base.equals(".") || base.equals("..")) base = "Datei";
    if (base.length() > 180) base = base.substring(base.length() - 180);
    return base;
  }

  /**
   * Maps each token to its export; it is only touched while holding the plugin's monitor.
   */
  private final Map<String, Export> exports = new HashMap<>();
  private final Handler expiryHandler = new Handler(Looper.getMainLooper());
  /**
   * Runs on the main looper but locks the plugin, like the synchronized methods, then reschedules
   * itself if needed.
   */
  private final Runnable expirySweep = () -> {
    synchronized (RevierFilesPlugin.this) {
      sweepExpired(exports, SystemClock.elapsedRealtime());
      scheduleSweep();
    }
  };
  private File root;

  @Override
  public void load() {
    // The folder is wiped at load, so exports never survive into a new plugin instance.
    root = new File(getContext().getCacheDir(), "revier-export");
    erase(root);
    root.mkdirs();
    FileOriginBridge.install(getBridge());
  }

  /**
   * Deletes depth-first, because a directory must be empty before delete can remove it; the
   * results of delete are not checked.
   */
  private static void erase(File target) {
    if (target.isDirectory()) for (File child : orEmpty(target.listFiles())) erase(child);
    target.delete();
  }

  private static File[] orEmpty(File[] value) { return value == null ? new File[0] : value; }

  private static long size(File target) {
    if (!target.isDirectory()) return target.length();
    long total = 0;
    for (File child : orEmpty(target.listFiles())) total += size(child);
    return total;
  }

  /**
   * Entries are removed through the iterator so the map can change during the loop. Presenting
   * exports are skipped. For example, touched 1,000 and now 601,000 gives a difference of 600,000,
   * which equals IDLE_TTL_MS, so the entry is removed.
   */
  static void sweepExpired(Map<String, Export> transfers, long now) {
    Iterator<Map.Entry<String, Export>> iterator = transfers.entrySet().iterator();
    while (iterator.hasNext()) {
      Export next = iterator.next().getValue();
      if (!next.presenting && now - next.touched >= IDLE_TTL_MS) {
        iterator.remove();
        erase(next.file.getParentFile());
      }
    }
  }

  /**
   * Cancels any pending sweep and posts a new one only when a non-presenting export exists, so
   * each call restarts the full ten-minute wait.
   */
  private void scheduleSweep() {
    expiryHandler.removeCallbacks(expirySweep);
    for (Export next : exports.values()) {
      if (!next.presenting) {
        expiryHandler.postDelayed(expirySweep, IDLE_TTL_MS);
        return;
      }
    }
  }

  private Export get(PluginCall call) throws IOException {
    // Sweeping first means an expired token is reported as unknown rather than reused.
    sweepExpired(exports, SystemClock.elapsedRealtime());
    Export value = exports.get(call.getString("token", ""));
    if (value == null) throw new IOException("unknown_export");
    return value;
  }

  private void fail(PluginCall call) {
    call.reject("Die Datei konnte nicht ausgegeben werden. Bitte erneut versuchen.", "file_export_failed");
  }

  @PluginMethod
  public void capabilities(PluginCall call) {
    if (!FileOriginBridge.requireVerified(call)) return;
    call.resolve(new JSObject().put("available", true).put("maxBytes", MAX_BYTES).put("chunkBytes", CHUNK_BYTES));
  }

  @PluginMethod
  public synchronized void begin(PluginCall call) {
    if (!FileOriginBridge.requireVerified(call)) return;
    sweepExpired(exports, SystemClock.elapsedRealtime());
    // For example, a declared 50 MiB while the folder already holds 100 MiB plus one byte exceeds
    // the 150 MiB total, so the call fails. At most three exports may exist at once.
    Integer declared = call.getInt("bytes");
    if (
      declared == null ||
      declared < 0 ||
      declared > MAX_BYTES ||
      exports.size() >= 3 ||
      size(root) + declared > MAX_BYTES * 3L
    ) {
      fail(call);
      return;
    }
    String token = UUID.randomUUID().toString();
    File directory = new File(root, token);
    File output = new File(directory, filename(call.getString("name")));
    String mime = call.getString("mime", "application/octet-stream");
    // Anything that is not a plain type/subtype token falls back to application/octet-stream.
    if (!mime.matches("[a-zA-Z0-9!#$&^_.+-]+/[a-zA-Z0-9!#$&^_.+-]+")) mime = "application/octet-stream";
    try {
      // mkdirs returns false if the directory already exists, which also makes the call fail.
      if (!directory.mkdirs() || !output.createNewFile()) throw new IOException();
      exports.put(token, new Export(output, declared, mime));
      scheduleSweep();
      call.resolve(new JSObject().put("token", token));
    } catch (IOException error) {
      erase(directory);
      fail(call);
    }
  }

  @PluginMethod
  public synchronized void append(PluginCall call) {
    if (!FileOriginBridge.requireVerified(call)) return;
    try {
      String encoded = call.getString("data", "");
      // (65,536 + 2) / 3 * 4 = 87,384 characters, the Base64 length of a full chunk. A bad decode
      // throws IllegalArgumentException, which is caught below. A missing offset defaults to -1,
      // which never matches written.
      if (encoded.length() > (CHUNK_BYTES + 2) / 3 * 4 || !encoded.matches("[A-Za-z0-9+/]*={0,2}")) throw new IOException();
      get(call).append(call.getInt("offset", -1), Base64.decode(encoded, Base64.NO_WRAP));
      scheduleSweep();
      call.resolve();
    } catch (IOException | IllegalArgumentException error) {
      fail(call);
    }
  }

  @PluginMethod
  public synchronized void discard(PluginCall call) {
    if (!FileOriginBridge.requireVerified(call)) return;
    Export value = exports.get(call.getString("token", ""));
    // A presenting export is left for its activity callback to remove. An unknown token still
    // resolves.
    if (value != null && !value.presenting) {
      exports.remove(call.getString("token", ""));
      erase(value.file.getParentFile());
    }
    scheduleSweep();
    call.resolve();
  }

  @PluginMethod
  public synchronized void share(PluginCall call) {
    if (!FileOriginBridge.requireVerified(call)) return;
    try {
      Export value = get(call);
      // An export already being shown stays with that share or save; only this call fails.
      if (value.presenting) {
        fail(call);
        return;
      }
      // Marks the export as presenting, which stops further appends, discard and expiry.
      value.complete();
      Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".revierfiles", value.file);
      Intent send = new Intent(Intent.ACTION_SEND).setType(value.mime).putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // The clip data carries the read grant to the app chosen from the chooser.
      send.setClipData(ClipData.newRawUri(value.file.getName(), uri));
      startActivityForResult(call, Intent.createChooser(send, value.file.getName()), "shared");
    } catch (Exception error) {
      // Any other failure, including an incomplete file, deletes the export.
      cleanup(call, false);
      fail(call);
    }
  }

  @PluginMethod
  public synchronized void save(PluginCall call) {
    if (!FileOriginBridge.requireVerified(call)) return;
    try {
      Export value = get(call);
      if (value.presenting) {
        fail(call);
        return;
      }
      value.complete();
      Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType(value.mime)
        .putExtra(Intent.EXTRA_TITLE, value.file.getName());
      startActivityForResult(call, create, "saved");
    } catch (Exception error) {
      cleanup(call, false);
      fail(call);
    }
  }

  /**
   * The token is removed at once. For a share, the delayed erase keeps the file readable by the
   * receiving app for ten minutes.
   */
  private synchronized void cleanup(PluginCall call, boolean delayed) {
    String token = call.getString("token", "");
    Export value = exports.remove(token);
    scheduleSweep();
    if (value == null) return;
    if (delayed) new Handler(Looper.getMainLooper()).postDelayed(() -> erase(value.file.getParentFile()), IDLE_TTL_MS);
    else erase(value.file.getParentFile());
  }

  @ActivityCallback
  private void shared(PluginCall call, ActivityResult incoming) {
    if (call == null) return;
    // The result code is ignored; returning from the chooser does not mean the target has finished
    // reading.
    cleanup(call, true);
    call.resolve(new JSObject().put("opened", true));
  }

  @ActivityCallback
  private void saved(PluginCall call, ActivityResult incoming) {
    if (call == null) return;
    // A cancelled picker or a missing Uri deletes the export and resolves as cancelled rather than
    // failing.
    if (incoming.getResultCode() != Activity.RESULT_OK || incoming.getData() == null || incoming.getData().getData() == null) {
      cleanup(call, false);
      call.resolve(new JSObject().put("cancelled", true));
      return;
    }
    try {
      Export value = get(call);
      try (
        FileInputStream input = new FileInputStream(value.file);
        OutputStream output = getContext().getContentResolver().openOutputStream(incoming.getData().getData(), "wt")
      ) {
        if (output == null) throw new IOException();
        byte[] buffer = new byte[CHUNK_BYTES];
        int read;
        while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
      }
      cleanup(call, false);
      call.resolve(new JSObject().put("saved", true));
    } catch (Exception error) {
      cleanup(call, false);
      fail(call);
    }
  }

  /**
   * Holds the state of one export; written counts the bytes already on disk.
   */
  static final class Export {
    final File file;
    final int expected;
    final String mime;
    int written;
    boolean presenting;
    long touched;

    Export(File file, int expected, String mime) {
      this.file = file;
      this.expected = expected;
      this.mime = mime;
      touched = SystemClock.elapsedRealtime();
    }

    synchronized void append(int offset, byte[] bytes) throws IOException {
      // Chunks must arrive strictly in order. With expected 100,000, a first chunk of 65,536 bytes
      // at offset 0 is accepted; the next must come at offset 65,536 and carry at most 34,464
      // bytes.
      if (presenting || offset != written || bytes.length == 0 || bytes.length > CHUNK_BYTES || bytes.length > expected - written) throw new IOException("invalid_chunk");
      try (FileOutputStream output = new FileOutputStream(file, true)) { output.write(bytes); }
      written += bytes.length;
      touched = SystemClock.elapsedRealtime();
    }

    synchronized void complete() throws IOException {
      // Checks the length on disk as well as the counter before allowing presentation.
      if (presenting || written != expected || file.length() != expected) throw new IOException("incomplete_file");
      presenting = true;
    }
  }
}
