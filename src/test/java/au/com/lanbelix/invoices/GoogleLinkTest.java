/*
 * Exercises the Google link calls of the bridge against a script served locally: ping, backup and
 * restore, forwarded page calls, sending an invoice by mail and SMS with a Drive copy, the Drive
 * inbox, and scheduled emails. Every request is built by req from a link URL and key plus extra
 * fields, passed to a bridge method under a fresh callback id, and its reply is read back as JSON.
 * AppsScript exposes the mail outbox and the Drive folder the script writes, so the tests check
 * these side effects as well as the replies.
 */
package au.com.lanbelix.invoices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AppsScript;
import stubs.Page;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GoogleLinkTest {
    /**
     * EXEC is the link most tests use; OLD swaps its script id, and requests to it get the replies
     * checked below for a script without the keep and inbox actions.
     */
    static final String EXEC = "https://script.google.com/macros/s/AKfy1/exec", OLD = EXEC.replace("AKfy1", "old");
    /**
     * Matches the (callback, json) shape of the bridge methods, so b::ping, b::send and the rest
     * can be passed to call.
     */
    interface Call { void run(String cb, String json); }
    static int n;
    Activity act;
    Bridge b;

    @BeforeClass public static void server() throws Exception { StubServer.start(); }
    @Before public void open() { act = Page.launch().get(); b = Page.bridge(act); }

    /** The page's request: the link, its key and more fields. */
    static String req(String url, String key, String more) {
        // Plain concatenation, so more must be empty or start with a comma; req(EXEC, "stub-key",
        // "") gives {"link":{"url":"…/exec","key":"stub-key"}}.
        return "{\"link\":{\"url\":\"" + url + "\",\"key\":\"" + key + "\"}" + more + "}";
    }
    static JSONObject call(Call c, String more) { return call(c, EXEC, more); }
    /**
     * Always sends the key the server accepts; linkRules builds its own request when it needs a
     * wrong one.
     */
    static JSONObject call(Call c, String url, String more) { String cb = "g" + ++n; c.run(cb, req(url, "stub-key", more)); return Page.reply(cb); }
    /**
     * Adds the PdfTest invoice with one line under the given file name in the Shop folder,
     * starting with a comma to fit req's more argument.
     */
    static String pdf(String name) throws Exception { return ",\"pdf\":" + PdfTest.invoice(1) + ",\"filename\":\"" + name + "\",\"folder\":\"Shop\""; }
    /**
     * The latest message the script mailed; earlier ones stay in the outbox.
     */
    static JSONObject mail() { return AppsScript.outbox.get(AppsScript.outbox.size() - 1); }

    @Test public void pingBackupRestoreAndAPageCall() throws Exception {
        assertTrue(call(b::ping, "").getBoolean("ok"));
        // The data field is itself JSON text, hence the escaped quotes; restore must return that
        // same text.
        assertTrue(call(b::backup, ",\"data\":\"{\\\"shop\\\":7}\"").getBoolean("ok"));
        assertEquals("{\"shop\":7}", call(b::restore, "").getString("data"));
        // The link's key replaces the one in the page's body.
        assertTrue(call(b::gcall, ",\"body\":{\"action\":\"ping\",\"key\":\"x\"}").getBoolean("ok"));
    }

    @Test public void linkRules() throws Exception {
        String cb = "g" + ++n;
        b.ping(cb, req(EXEC, "stub-kex", ""));
        assertEquals("Wrong key", Page.reply(cb).getString("error"));
        // The key is right here, but the forwarded action is one the script rejects.
        assertEquals("Unknown action", call(b::gcall, ",\"body\":{\"action\":\"fly\"}").getString("error"));
        // A /dev link and a link under /a/macros/ for a domain are each turned away before any
        // useful reply, with the messages checked here.
        assertTrue(call(b::ping, EXEC.replace("exec", "dev"), "").getString("error").contains("ends in /dev"));
        assertTrue(call(b::ping, EXEC.replace("/macros/", "/a/macros/shop.example/"), "").getString("error")
                .startsWith("Google is asking to sign in"));
    }

    @Test public void sendMailsTheDriveCopyAndLinksItInTheSms() throws Exception {
        JSONObject r = call(b::send, pdf("INV-1.pdf") + ",\"fromName\":\"Lanbelix\",\"email\":{\"to\":\"a@x.au\","
                + "\"subject\":\"Invoice\",\"body\":\"Hi\"},\"sms\":{\"phone\":\"0400\",\"text\":\"See {link}\"}");
        assertTrue(r.getJSONObject("drive").getBoolean("ok") && r.getJSONObject("email").getBoolean("ok"));
        // Reading the first four bytes shows a PDF was written under Shop with the requested name.
        assertEquals("%PDF", new String(Files.readAllBytes(AppsScript.drive().resolve("Shop/INV-1.pdf")), 0, 4, "UTF-8"));
        // The mail is compared as a whole string, so field order counts; replyTo comes through
        // empty when the request gave none.
        assertEquals("{\"to\":\"a@x.au\",\"subject\":\"Invoice\",\"body\":\"Hi\",\"fromName\":\"Lanbelix\",\"replyTo\":\"\","
                + "\"attachment\":\"INV-1.pdf\"}", mail().toString());
        assertTrue(r.getString("fileUrl").startsWith("https://drive.google.com/file/d/"));
        // The {link} marker in the SMS text is replaced by the Drive fileUrl from the reply, and
        // the result goes out as the sms_body extra.
        assertEquals("See " + r.getString("fileUrl"), shadowOf(act.getApplication()).getNextStartedActivity().getStringExtra("sms_body"));
        // A script without keep takes the copy as a send.
        assertTrue(call(b::keep, OLD, pdf("INV-2.pdf") + ",\"drive\":true").getJSONObject("drive").getBoolean("oldScript"));
        assertTrue(Files.exists(AppsScript.drive().resolve("Shop/INV-2.pdf")));
    }

    @Test public void driveInboxScanUseAndDone() throws Exception {
        // The scan is expected to list files placed in the Shop/To read folder.
        Path bill = Files.createDirectories(AppsScript.drive().resolve("Shop/To read")).resolve("bill.pdf");
        Files.write(bill, "%PDF-1.4 bill".getBytes());
        JSONObject f = call(b::inboxScan, ",\"folder\":\"Shop\",\"drive\":true").getJSONArray("files").getJSONObject(0);
        assertEquals("bill.pdf", f.getString("name"));
        // The index from the scan picks the file; its bytes must then be in lastdoc.bin in the
        // cache and its type in the gp_ai preferences.
        assertTrue(call(b::useImport, ",\"i\":" + f.getInt("i")).getBoolean("ok"));
        assertArrayEquals(Files.readAllBytes(bill), Files.readAllBytes(new File(act.getCacheDir(), "lastdoc.bin").toPath()));
        assertEquals("application/pdf", act.getSharedPreferences("gp_ai", 0).getString("lastdocMime", ""));
        String done = ",\"folder\":\"Shop\",\"items\":[{\"src\":\"drive\",\"ref\":\"" + f.getString("ref") + "\"}]";
        // Items are named by the ref the scan returned; one move is reported, and the file goes
        // from To read to Read.
        assertEquals(1, call(b::inboxDone, done).getInt("moved"));
        assertTrue(Files.exists(AppsScript.drive().resolve("Shop/Read/bill.pdf")) && !Files.exists(bill));
        assertTrue(call(b::inboxScan, OLD, ",\"drive\":true").getString("driveErr").startsWith("Update the Google script"));
    }

    @Test public void scheduledEmailGoesWhenDueAndCancelledOnesAreGone() throws Exception {
        String job = pdf("INV-3.pdf") + ",\"email\":{\"to\":\"c@x.au\",\"subject\":\"Due\",\"body\":\"Pay\"},\"when\":";
        long now = System.currentTimeMillis();
        // A time one millisecond past makes this job due at once; the next one, 3600000 ms (an
        // hour) ahead, stays waiting.
        assertTrue(call(b::schedule, job + (now - 1) + ",\"id\":\"due\"").getJSONObject("email").getBoolean("ok"));
        assertTrue(call(b::schedule, job + (now + 3600000) + ",\"id\":\"later\"").getJSONObject("email").getBoolean("ok"));
        String ids = ",\"emailIds\":[\"due\",\"later\"]";
        // Status maps each asked id to its state, and by now the due job has been mailed, as the
        // outbox check below shows.
        assertEquals("{\"due\":\"sent\",\"later\":\"scheduled\"}", call(b::status, ids).getJSONObject("email").toString());
        assertEquals("INV-3.pdf", mail().getString("attachment"));
        assertTrue(call(b::cancel, ",\"ids\":[\"later\"]").getJSONObject("email").getBoolean("ok"));
        // After cancel the id is no longer known at all, so its state is none rather than
        // scheduled.
        assertEquals("none", call(b::status, ids).getJSONObject("email").getString("later"));
    }
}
