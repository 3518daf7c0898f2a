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
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPowerManager;

import stubs.Page;

/** The jobs that use only the first commit's code through the activity (rows 2, 5, 16, 25, 28, 29). */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private Activity act;
    private Bridge b;
    private ShadowApplication app;

    @Before public void start() {
        act = Page.launch().get();
        b = Page.bridge(act);
        app = shadowOf(act.getApplication());
    }

    /** The chooser's target intent, or the started intent itself. */
    private Intent started() {
        Intent i = app.getNextStartedActivity();
        return Intent.ACTION_CHOOSER.equals(i.getAction()) ? i.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class) : i;
    }

    @Test public void keepAliveShowsItsNotificationAndHoldsTheWakeLock() {
        b.keepAlive(true, "Reading the invoice");
        Intent svc = app.getNextStartedService();
        ServiceController<KeepAliveService> sc = Robolectric.buildService(KeepAliveService.class, svc).create().startCommand(0, 1);
        Notification n = shadowOf(sc.get()).getLastForegroundNotification();
        assertEquals("Reading the invoice - tap to return", shadowOf(n).getContentText());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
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
        assertEquals("package:au.com.lanbelix.invoices", i.getDataString());
    }

    @Test public void onDeviceAiDownloadsLoadsAndAnswers() throws Exception {
        assertEquals("none", new JSONObject(b.aiStatus()).getString("state"));
        b.aiLoad("l0", "{}");
        assertEquals("The AI hasn't been downloaded yet", Page.reply("l0").getString("error"));
        b.aiDownload("d1", "{}");
        assertEquals("downloading", Page.reply("d1").getString("state"));
        DownloadManager dm = (DownloadManager) act.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager sdm = shadowOf(dm);
        DownloadManager.Request req = sdm.getRequest(act.getSharedPreferences("gp_ai", 0).getLong("dl", -1));
        assertEquals(DownloadManager.Request.NETWORK_WIFI, shadowOf(req).getAllowedNetworkTypes());
        shadowOf(req).setStatus(DownloadManager.STATUS_PAUSED);
        assertEquals("paused", new JSONObject(b.aiStatus()).getString("state"));
        // The system finished it, but a short file is not a model.
        shadowOf(req).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        File model = ModelStore.file(act);
        Files.write(model.toPath(), new byte[1024]);
        assertEquals("failed", new JSONObject(b.aiStatus()).getString("state"));
        try (RandomAccessFile f = new RandomAccessFile(model, "rw")) { f.setLength(801L * 1024 * 1024); }
        assertEquals("ready", new JSONObject(b.aiStatus()).getString("state"));
        shadowOf(req).setStatus(DownloadManager.STATUS_FAILED);
        assertEquals("ready", new JSONObject(b.aiStatus()).getString("state"));
        // The engine needs a phone's native library: both still answer.
        b.aiLoad("l1", "{}");
        assertFalse(Page.reply("l1").getBoolean("ok"));
        b.aiAsk("a1", "{\"text\":\"hi\"}");
        assertTrue(Page.chunks("a1").startsWith("[[ERR]]"));
        b.aiStop();
        b.aiDelete("x1", "{}");
        assertEquals("none", Page.reply("x1").getString("state"));
        assertFalse(model.exists());
    }

    @Test public void shareFileAndOpenFile() throws Exception {
        b.shareFile("s1", "{\"filename\":\"Sales/May.csv\",\"content\":\"a,b\\n1,2\",\"subject\":\"May\"}");
        assertEquals("{\"ok\":true}", Page.reply("s1").toString());
        Intent i = started();
        assertEquals("text/csv", i.getType());
        assertEquals("May", i.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("a,b\n1,2", read(i.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri.class)));
        b.openFile("o1", "{\"filename\":\"n.txt\",\"b64\":\"aGk=\"}");
        assertTrue(Page.reply("o1").getBoolean("ok"));
        i = started();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("text/plain", i.getType());
        assertEquals("hi", read(i.getData()));
    }

    @Test public void shareAppOffersTheInstalledApk() throws Exception {
        b.shareApp("a1", "{\"text\":\"Try it\"}");
        assertEquals(new File(act.getApplicationInfo().sourceDir).length(), Page.reply("a1").getLong("size"));
        Intent i = started();
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertEquals("Try it", i.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void smsComposerAndGroupEmail() {
        b.openSms("+61 400 000 000", "Hello");
        Intent i = started();
        assertEquals("smsto:%2B61%20400%20000%20000", i.getDataString());
        assertEquals("Hello", i.getStringExtra("sms_body"));
        b.emailGroup("{\"bcc\":[\"a@x.au\",\"b@x.au\"],\"subject\":\"Sale\",\"body\":\"Hi all\"}");
        i = started();
        assertEquals("mailto:", i.getDataString());
        assertArrayEquals(new String[]{"a@x.au", "b@x.au"}, i.getStringArrayExtra(Intent.EXTRA_BCC));
        assertEquals("Sale", i.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    private String read(android.net.Uri u) throws Exception {
        return new String(CloudAi.readAll(act.getContentResolver().openInputStream(u)), "UTF-8");
    }
}
