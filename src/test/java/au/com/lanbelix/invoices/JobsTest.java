/*
 * Checks activity-level jobs reached through the bridge: the keep-alive foreground service and its
 * wake lock, opening links and alarm settings, the on-device AI download and chat, sharing and
 * opening files, sharing the installed APK, and SMS and group email. Each test launches the page,
 * takes its bridge, and inspects what the application shadow recorded, reading replies through
 * Page under the callback id it passed.
 */
package au.com.lanbelix.invoices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import java.io.File;
import java.io.RandomAccessFile;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPowerManager;

import stubs.Page;
import stubs.StubServer;

/** The jobs that use only the first commit's code through the activity (rows 2, 5, 16, 25, 28, 29). */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private Activity act;
    private Bridge b;
    /**
     * The application shadow queues started activities and services; each getNext call takes one
     * off, so tests read them in the order they were started.
     */
    private ShadowApplication app;

    @Before public void start() {
        act = Page.launch().get();
        b = Page.bridge(act);
        app = shadowOf(act.getApplication());
    }

    /** The chooser's target intent, or the started intent itself. */
    private Intent started() {
        Intent i = app.getNextStartedActivity();
        // Some calls wrap their intent in a chooser; unwrapping it lets the same assertions check
        // the real target either way.
        return Intent.ACTION_CHOOSER.equals(i.getAction()) ? i.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class) : i;
    }

    @Test public void keepAliveShowsItsNotificationAndHoldsTheWakeLock() {
        b.keepAlive(true, "Reading the invoice");
        Intent svc = app.getNextStartedService();
        // Built from the intent the bridge started, so its extras reach onStartCommand (flags 0,
        // start id 1).
        ServiceController<KeepAliveService> sc = Robolectric.buildService(KeepAliveService.class, svc).create().startCommand(0, 1);
        Notification n = shadowOf(sc.get()).getLastForegroundNotification();
        assertEquals("Reading the invoice - tap to return", shadowOf(n).getContentText());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // Turning keep-alive off must stop the service; the lock is checked only after destroy,
        // where it has to be released.
        b.keepAlive(false, null);
        assertEquals(KeepAliveService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        sc.destroy();
        assertFalse(lock.isHeld());
        // Without the extra the default text is shown.
        sc = Robolectric.buildService(KeepAliveService.class).create().startCommand(0, 2);
        assertEquals("AI is working - tap to return", shadowOf(shadowOf(sc.get()).getLastForegroundNotification()).getContentText());
    }

    @Test public void openUrlAndAlarmSettings() {
        b.openUrl("https://example.com/help");
        Intent i = started();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://example.com/help", i.getDataString());
        b.openAlarmSettings();
        i = started();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, i.getAction());
        // The settings intent names this app's package so the exact-alarm page opens for it.
        assertEquals("package:au.com.lanbelix.invoices", i.getDataString());
    }

    @Test public void onDeviceAiDownloadsLoadsAndAnswers() throws Exception {
        StubServer.start();
        b.aiLoad("l0", "{}");
        assertEquals("The AI hasn't been downloaded yet", Page.reply("l0").getString("error"));
        // The phone is on mobile data: a Wi-Fi-only download waits.
        b.aiDownload("d0", "{}");
        assertEquals("Waiting for Wi-Fi", Page.reply("d0").getString("error"));
        assertEquals("paused", new JSONObject(b.aiStatus()).getString("state"));
        b.aiDownload("d1", "{\"wifiOnly\":false}");
        assertEquals("downloading", Page.reply("d1").getString("state"));
        DownloadManager dm = act.getSystemService(DownloadManager.class);
        // The download id comes from the dl entry in the gp_ai preferences, or -1 if absent.
        DownloadManager.Query q = new DownloadManager.Query().setFilterById(act.getSharedPreferences("gp_ai", 0).getLong("dl", -1));
        // Polls every 100 ms from st = 0 until the status is at least STATUS_SUCCESSFUL; the sleep
        // runs after each query.
        for (int st = 0; st < DownloadManager.STATUS_SUCCESSFUL; Thread.sleep(100)) {
            try (Cursor c = dm.query(q)) { c.moveToFirst(); st = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)); }
        }
        // Finished, but a file cut short is not a model.
        File model = ModelStore.file(act);
        // Status is expected to judge the file by its length: cut to 1024 bytes it reads failed,
        // and put back to the original size it reads ready again.
        long size = model.length();
        try (RandomAccessFile f = new RandomAccessFile(model, "rw")) { f.setLength(1024); }
        assertEquals("failed", new JSONObject(b.aiStatus()).getString("state"));
        try (RandomAccessFile f = new RandomAccessFile(model, "rw")) { f.setLength(size); }
        assertEquals("ready", new JSONObject(b.aiStatus()).getString("state"));

        b.aiLoad("l1", "{}");
        // Loading is expected to report the GPU backend.
        assertEquals("GPU", Page.reply("l1").getString("backend"));
        b.aiAsk("a1", "{\"text\":\"Price of milk?\",\"history\":[\"hi\",\"hello\"]}");
        assertEquals("You asked: Price of milk? (after 2 turns)", Page.chunks("a1"));
        // More than three chunk calls for a1 show the answer was streamed rather than sent whole.
        assertTrue(Page.calls.stream().filter(c -> c.startsWith("onAiChunk(\"a1\"")).count() > 3);
        b.aiAsk("a2", "{\"text\":\"one two three four five six\"}");
        // Runs the main looper until the first chunk of a2 arrives, so stop lands in the middle of
        // the answer.
        while (!Page.calls.toString().contains("onAiChunk(\"a2\"")) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
        b.aiStop();
        String cut = Page.chunks("a2");
        // The cut answer carries the error marker and never reaches the last word; passing the
        // text as the message shows it if the check fails.
        assertTrue(cut, cut.contains("[[ERR]]") && !cut.contains("six"));
        b.aiDelete("x1", "{}");
        assertEquals("none", Page.reply("x1").getString("state"));
        // Delete reports state none and removes the model file from disk.
        assertFalse(model.exists());
    }

    @Test public void shareFileAndOpenFile() throws Exception {
        b.shareFile("s1", "{\"filename\":\"Sales/May.csv\",\"content\":\"a,b\\n1,2\",\"subject\":\"May\"}");
        // The whole reply is compared, so it must hold only ok.
        assertEquals("{\"ok\":true}", Page.reply("s1").toString());
        Intent i = started();
        // The .csv name gives text/csv, and reading the stream URI back checks the full content
        // was written.
        assertEquals("text/csv", i.getType());
        assertEquals("May", i.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("a,b\n1,2", read(i.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri.class)));
        b.openFile("o1", "{\"filename\":\"n.txt\",\"b64\":\"aGk=\"}");
        assertTrue(Page.reply("o1").getBoolean("ok"));
        i = started();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // The type follows the .txt name, and the file opened must read back as the expected text.
        assertEquals("text/plain", i.getType());
        assertEquals("hi", read(i.getData()));
    }

    @Test public void shareAppOffersTheInstalledApk() throws Exception {
        b.shareApp("a1", "{\"text\":\"Try it\"}");
        // The reported size must equal the installed APK file at sourceDir.
        assertEquals(new File(act.getApplicationInfo().sourceDir).length(), Page.reply("a1").getLong("size"));
        Intent i = started();
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertEquals("Try it", i.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void smsComposerAndGroupEmail() {
        b.openSms("+61 400 000 000", "Hello");
        Intent i = started();
        // The number is percent-encoded in the smsto URI: + becomes %2B and each space %20.
        assertEquals("smsto:%2B61%20400%20000%20000", i.getDataString());
        assertEquals("Hello", i.getStringExtra("sms_body"));
        b.emailGroup("{\"bcc\":[\"a@x.au\",\"b@x.au\"],\"subject\":\"Sale\",\"body\":\"Hi all\"}");
        i = started();
        // All recipients go in BCC, so the mailto URI carries no address of its own.
        assertEquals("mailto:", i.getDataString());
        assertArrayEquals(new String[]{"a@x.au", "b@x.au"}, i.getStringArrayExtra(Intent.EXTRA_BCC));
        assertEquals("Sale", i.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    private String read(android.net.Uri u) throws Exception {
        // Uses CloudAi.readAll to read the whole stream, then decodes it as UTF-8.
        return new String(CloudAi.readAll(act.getContentResolver().openInputStream(u)), "UTF-8");
    }
}
