/*
 * Downloads one model file through the system DownloadManager into a "models" folder under the
 * app's external files directory, and tracks it in the private "gp_ai" preferences under two keys:
 * "dl" holds the enqueued download id and "ready" marks a checked file. start() clears any earlier
 * download and file, then enqueues a new one. status() polls the download by that id and promotes
 * it to ready once it has succeeded and the file passes the size floor. After that, ready()
 * answers from the flag plus a fresh size check, and cancel() and delete() undo this state.
 */
package au.com.lanbelix.invoices;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

import org.json.JSONObject;

// Downloads and tracks the app's on-device AI model (a .litertlm file) via the
// system DownloadManager, which can be told to use Wi-Fi only.
final class ModelStore {
    static final String NAME = "Qwen2.5-1.5B-Instruct";
    static final String FILE = "Qwen2.5-1.5B-Instruct_multi-prefill-seq_q8_ekv4096.litertlm";
    static final String URL =
        "https://huggingface.co/litert-community/Qwen2.5-1.5B-Instruct/"
            + "resolve/main/Qwen2.5-1.5B-Instruct_multi-prefill-seq_q8_ekv4096.litertlm";
    /**
     * 838,860,800 bytes (800 MiB). A file at or below this size counts as incomplete in both
     * ready() and status().
     */
    private static final long MIN_BYTES = 800L * 1024 * 1024; // sanity check

    private ModelStore() {}

    private static SharedPreferences p(Context c) {
        return c.getSharedPreferences("gp_ai", Context.MODE_PRIVATE);
    }

    /**
     * Creates the models folder on demand. start() passes the same folder and file name to the
     * download request, so this is the path DownloadManager writes to.
     */
    static File file(Context c) {
        File dir = new File(c.getExternalFilesDir(null), "models");
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, FILE);
    }

    static boolean ready(Context c) {
        File f = file(c);
        // All three must hold, because the file can be removed or truncated after status() sets
        // the flag.
        return p(c).getBoolean("ready", false) && f.exists() && f.length() > MIN_BYTES;
    }

    // Start a fresh download to the app-private external folder (no storage
    // permission needed). wifiOnly restricts it to Wi-Fi.
    static void start(Context c, boolean wifiOnly) {
        // Drops any earlier tracked download so "dl" only ever names one download. The old file is
        // deleted next so a stale full-size file cannot pass the size check.
        cancel(c);
        File f = file(c);
        if (f.exists()) f.delete();
        DownloadManager dm = (DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(URL))
            .setTitle("ShopMate AI")
            .setDescription("Downloading the app's AI (one time)")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(c, "models", FILE)
            .setAllowedOverRoaming(false);
        // Without this the request may use any network type except roaming, which is already
        // disallowed above.
        if (wifiOnly) req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        long id = dm.enqueue(req);
        // Clears ready so that status() polls this new download instead of reporting an older
        // file.
        p(c).edit().putLong("dl", id).putBoolean("ready", false).apply();
    }

    static void cancel(Context c) {
        // -1 means no tracked download. remove() failures are ignored, and the key is dropped
        // either way.
        long id = p(c).getLong("dl", -1);
        if (id >= 0) {
            DownloadManager dm = (DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE);
            try { dm.remove(id); } catch (Exception ignored) {}
        }
        p(c).edit().remove("dl").apply();
    }

    static void delete(Context c) {
        cancel(c);
        // The loaded model is released before its file is deleted.
        OnDeviceAi.unload();
        File f = file(c);
        if (f.exists()) f.delete();
        p(c).edit().putBoolean("ready", false).apply();
    }

    // Current status: state in {none,downloading,paused,ready,failed}.
    static JSONObject status(Context c) {
        JSONObject o = Json.ok();
        Json.put(o, "model", NAME);
        Json.put(o, "loaded", OnDeviceAi.isLoaded());
        // A ready model skips the DownloadManager query, so the "done" and "total" fields are
        // absent in that case.
        if (ready(c)) {
            Json.put(o, "state", "ready");
            Json.put(o, "bytes", file(c).length());
            return o;
        }
        long id = p(c).getLong("dl", -1);
        if (id < 0) { Json.put(o, "state", "none"); return o; }
        DownloadManager dm = (DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query q = new DownloadManager.Query().setFilterById(id);
        Cursor cur = dm.query(q);
        try {
            // An id DownloadManager no longer knows is reported as none and forgotten, so the next
            // poll takes the id < 0 path.
            if (cur == null || !cur.moveToFirst()) {
                Json.put(o, "state", "none");
                p(c).edit().remove("dl").apply();
                return o;
            }
            int st = cur.getInt(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            long done = cur.getLong(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            long total = cur.getLong(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            int reason = cur.getInt(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
            Json.put(o, "done", done); Json.put(o, "total", total);
            if (st == DownloadManager.STATUS_SUCCESSFUL) {
                // A successful download becomes ready only when the written file is over
                // MIN_BYTES. Then "dl" is removed so later calls answer through ready(). Otherwise
                // the id stays and every poll reports failed again.
                if (file(c).length() > MIN_BYTES) {
                    p(c).edit().putBoolean("ready", true).remove("dl").apply();
                    Json.put(o, "state", "ready");
                } else {
                    Json.put(o, "state", "failed"); Json.put(o, "error", "The download was incomplete. Try again.");
                }
            } else if (st == DownloadManager.STATUS_FAILED) {
                Json.put(o, "state", "failed"); Json.put(o, "error", "Download failed (code " + reason
                    + "). Check your internet and space on the phone, then try again.");
            } else if (st == DownloadManager.STATUS_PAUSED) {
                Json.put(o, "state", "paused");
                Json.put(o, "error", reason == DownloadManager.PAUSED_QUEUED_FOR_WIFI ? "Waiting for Wi-Fi"
                    : reason == DownloadManager.PAUSED_WAITING_FOR_NETWORK ? "Waiting for internet" : "Paused");
            } else {
                // Any other status, such as pending or running, is reported as downloading.
                Json.put(o, "state", "downloading");
            }
            return o;
        } finally { if (cur != null) cur.close(); }
    }
}
