/*
 * Stand-in for the phone's download service behind DownloadManager (Robolectric's only records the
 * requests): enqueue fetches the request's address into its destination file on a thread of its
 * own; query reports each download's status, bytes so far, total size and reason as the system's
 * cursor does (pending or running, then successful, or failed with the server's HTTP code); remove
 * stops a download and deletes its file. A request allowed only on Wi-Fi waits, paused with
 * PAUSED_QUEUED_FOR_WIFI, while the phone's active network (Robolectric's ConnectivityManager)
 * isn't Wi-Fi, and starts at the first query after that changes. Only what ModelStore calls.
 */
package stubs;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class Downloads {
    /** The system's downloads, shared by every DownloadManager as the phone's provider is. */
    private static final Map<Long, Job> jobs = new ConcurrentHashMap<>();
    private static final AtomicLong ids = new AtomicLong();

    private static final class Job {
        final ShadowDownloadManager.ShadowRequest req;
        volatile int status = DownloadManager.STATUS_PENDING, reason;
        volatile long done, total = -1;
        volatile boolean removed;
        Thread thread;

        Job(DownloadManager.Request r) { req = Shadow.extract(r); }
    }

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        long id = ids.incrementAndGet();
        Job j = new Job(request);
        jobs.put(id, j);
        startIfAllowed(j);
        return id;
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        MatrixCursor c = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_REASON});
        for (long id : ((ShadowDownloadManager.ShadowQuery) Shadow.extract(query)).getIds()) {
            Job j = jobs.get(id);
            if (j == null) continue;
            if (j.status == DownloadManager.STATUS_PAUSED) startIfAllowed(j);
            c.addRow(new Object[]{id, j.status, j.done, j.total, j.reason});
        }
        return c;
    }

    @Implementation
    protected int remove(long... remove) {
        int n = 0;
        for (long id : remove) {
            Job j = jobs.remove(id);
            if (j == null) continue;
            stop(j);
            new File(j.req.getDestination().getPath()).delete();
            n++;
        }
        return n;
    }

    private static synchronized void startIfAllowed(Job j) {
        if (j.thread != null) return;
        NetworkInfo net = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        boolean wifiOnly = (j.req.getAllowedNetworkTypes() & DownloadManager.Request.NETWORK_MOBILE) == 0;
        if (wifiOnly && (net == null || net.getType() != ConnectivityManager.TYPE_WIFI)) {
            j.status = DownloadManager.STATUS_PAUSED;
            j.reason = DownloadManager.PAUSED_QUEUED_FOR_WIFI;
            return;
        }
        j.status = DownloadManager.STATUS_RUNNING;
        j.reason = 0;
        j.thread = new Thread(() -> fetch(j), "download");
        j.thread.start();
    }

    private static void fetch(Job j) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(j.req.getUri().toString()).openConnection();
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                j.reason = c.getResponseCode();
                j.status = DownloadManager.STATUS_FAILED;
                return;
            }
            j.total = c.getContentLengthLong();
            byte[] b = new byte[1 << 16];
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(j.req.getDestination().getPath())) {
                for (int n; !j.removed && (n = in.read(b)) > 0; j.done += n) out.write(b, 0, n);
            }
            if (!j.removed) j.status = DownloadManager.STATUS_SUCCESSFUL;
        } catch (IOException e) {
            j.reason = DownloadManager.ERROR_HTTP_DATA_ERROR;
            j.status = DownloadManager.STATUS_FAILED;
        }
    }

    /** Stops the download's thread before its file goes, so a new download of the file is left alone. */
    private static void stop(Job j) {
        j.removed = true;
        Thread t;
        synchronized (Downloads.class) { t = j.thread; }
        if (t != null) try { t.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    @Resetter
    public static void reset() {
        for (Job j : jobs.values()) stop(j);
        jobs.clear();
    }
}
