/*
 * Drives the bridge's clipboard, share and Facebook and Instagram posting calls against a local
 * HTTP server started once for the class. call() invokes any bridge method of the form (callback,
 * json) by name and returns the page's reply. node() reads back what a post left on the Graph API,
 * so the tests check the effect and not just the reply. Posting tests connect first with
 * fbConnect. fbInfo reports the connection and fbForget clears it.
 */
package au.com.lanbelix.invoices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URL;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Page;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {
    // The stand-in's default page (stub.fb.page, stub.fb.token, stub.fb.ig, stub.fb.name).
    static final String PAGE = "1000001", TOKEN = "page-token", IG = "17841400000000001";
    static final String PIC = "data:image/jpeg;base64,/9j/4AAQSkZJRg==";
    Activity a;
    Bridge b;

    @BeforeClass public static void server() throws Exception { StubServer.start(); }

    @Before public void start() { a = Page.launch().get(); b = Page.bridge(a); }

    /** Page.calls lasts the whole run, so every call gets its own callback id. */
    static int n;

    JSONObject call(String method, JSONObject args) throws Exception {
        // The method name plus the counter, such as fbPost3, keeps each reply apart from earlier
        // ones.
        String cb = method + ++n;
        // The method is looked up as (String, String), so only bridge methods with that signature
        // can be called this way.
        Bridge.class.getMethod(method, String.class, String.class).invoke(b, cb, args.toString());
        return Page.reply(cb);
    }

    JSONObject connect(String page, String token) throws Exception {
        return call("fbConnect", new JSONObject().put("pageId", page).put("token", token));
    }

    /** What the Graph API holds about a node. */
    static JSONObject node(String id, String fields) throws Exception {
        // Asks only for the named fields, using the connected page's token.
        URL u = new URL("https://graph.facebook.com/v19.0/" + id + "?fields=" + fields + "&access_token=" + TOKEN);
        return new JSONObject(new String(u.openStream().readAllBytes(), "UTF-8"));
    }

    String clip() {
        // Reads the text of the first item of the current clip, so it fails if nothing has been
        // copied.
        return ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test public void copyTextPutsItOnTheClipboard() {
        b.copyText("Spring sale");
        assertEquals("Spring sale", clip());
    }

    @Test public void shareImageToAnyAppOrANamedOne() throws Exception {
        // Without a package, the share goes through a chooser, the picture can be read in full
        // through the stream URI, and the text is put on the clipboard.
        JSONObject r = call("shareImage", new JSONObject().put("dataUrl", PIC).put("text", "Sale now on"));
        assertTrue(r.getBoolean("ok"));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri pic = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(10, a.getContentResolver().openInputStream(pic).readAllBytes().length);
        assertEquals("Sale now on", clip());

        // Naming a package skips the chooser and sends ACTION_SEND straight to that app.
        call("shareImage", new JSONObject().put("dataUrl", PIC).put("package", "com.instagram.android"));
        Intent direct = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, direct.getAction());
        assertEquals("com.instagram.android", direct.getPackage());
    }

    @Test public void connectInfoAndForget() throws Exception {
        JSONObject r = connect(PAGE, TOKEN);
        assertTrue(r.toString(), r.getBoolean("ok"));
        assertEquals("Lanbelix Test Page", r.getString("name"));
        assertEquals(IG, r.getString("instagram"));
        JSONObject info = new JSONObject(b.fbInfo());
        assertTrue(info.getBoolean("connected"));
        assertEquals(PAGE, info.getString("pageId"));
        // The info reply is checked to ensure it does not contain the token.
        assertFalse(info.toString().contains(TOKEN));
        assertTrue(call("fbForget", new JSONObject()).getBoolean("ok"));
        assertFalse(new JSONObject(b.fbInfo()).getBoolean("connected"));
    }

    @Test public void refusedTokenOrUnknownPageKeepsNothing() throws Exception {
        // A refused token, an unknown page id and an empty page id each fail with the service's
        // error text, and none of them leaves a connection behind.
        JSONObject r = connect(PAGE, "wrong");
        assertFalse(r.getBoolean("ok"));
        assertTrue(r.getString("error"), r.getString("error").startsWith("Invalid OAuth access token"));
        assertTrue(connect("999", TOKEN).getString("error").contains("does not exist"));
        assertFalse(connect("", TOKEN).getBoolean("ok"));
        assertFalse(new JSONObject(b.fbInfo()).getBoolean("connected"));
    }

    @Test public void postingBeforeConnectingSaysToConnect() throws Exception {
        JSONObject post = new JSONObject().put("dataUrl", PIC).put("caption", "Hi");
        // Before any connection, both posting calls refuse with a message telling the user to
        // connect.
        assertTrue(call("fbPost", post).getString("error").contains("Connect your Facebook page"));
        assertTrue(call("igPost", post).getString("error").contains("Connect your Facebook page"));
    }

    @Test public void fbPostNowAndAtATime() throws Exception {
        connect(PAGE, TOKEN);
        JSONObject now = call("fbPost", new JSONObject().put("dataUrl", PIC).put("caption", "Open today"));
        JSONObject photo = node(now.getString("id"), "name,published");
        assertEquals("Open today", photo.getString("name"));
        assertTrue(photo.getBoolean("published"));

        // One hour ahead, in milliseconds. The photo's scheduled_publish_time is in seconds, so it
        // must equal at / 1000, and the photo is not yet published.
        long at = System.currentTimeMillis() + 3600_000;
        JSONObject later = call("fbPost", new JSONObject().put("dataUrl", PIC).put("caption", "Soon").put("at", at));
        photo = node(later.getString("id"), "published,scheduled_publish_time");
        assertFalse(photo.getBoolean("published"));
        assertEquals(at / 1000, photo.getLong("scheduled_publish_time"));
    }

    @Test public void igPostPublishesOnTheLinkedAccount() throws Exception {
        connect(PAGE, TOKEN);
        JSONObject r = call("igPost", new JSONObject().put("dataUrl", PIC).put("caption", "New stock #sale"));
        assertTrue(r.toString(), r.getBoolean("ok"));
        JSONObject media = node(r.getString("id"), "caption,media_url");
        assertEquals("New stock #sale", media.getString("caption"));
        // The posted media keeps the caption, and its media_url serves as many bytes as the
        // picture that was sent.
        assertEquals(10, new URL(media.getString("media_url")).openStream().readAllBytes().length);
    }
}
