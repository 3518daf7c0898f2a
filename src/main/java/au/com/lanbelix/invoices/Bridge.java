/*
 * Bridges the app's WebView page to native Android work: making and keeping invoice PDFs, sharing
 * files, calls to a Google Apps-style web link, SMS and email intents, scheduled reminders, social
 * posting, PDF page rendering, inbox imports and on-device or cloud AI. Most calls take a callback
 * id and a JSON string. They parse the JSON on a fresh background thread through bg, and the
 * result goes back once through act.reply under that same id. The AI ask methods stream pieces
 * through act.aiChunk instead, and several pickers hand the callback id to MainActivity, which
 * replies later. Requests to the web link all carry the "key" taken from the page's "link" object.
 */
package au.com.lanbelix.invoices;

import android.app.AlarmManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JavaScript interface exposed to the app's WebView page.
 */
public class Bridge {

    /**
     * One unit of background work; its returned object becomes the reply, and any exception it
     * throws is turned into an error reply by bg.
     */
    interface Task { JSONObject run() throws Exception; }

    /**
     * The activity, used for anything that needs the UI thread, pickers, permission prompts and
     * every reply back to the page.
     */
    private final MainActivity act;
    /**
     * The application context, used for services, files, system settings and intents that can
     * start outside an activity.
     */
    private final Context ctx;

    /**
     * The application context is taken once here, so file and service calls don't depend on the
     * activity's own lifetime.
     */
    Bridge(MainActivity act) {
        this.act = act;
        this.ctx = act.getApplicationContext();
    }

    // === plumbing ===
    void bg(final String cb, final Task t) {
        // Every Task gets its own new thread, so slow work like PDF making or network calls never
        // blocks the WebView's JavaScript thread; there is no pool, so parallel calls run in
        // parallel.
        new Thread(new Runnable() { public void run() {
            JSONObject r;
            // An exception with no message still produces readable text: e.g. a
            // NullPointerException with a null message is reported by its toString(), the class
            // name. Exactly one reply is sent per call, success or failure.
            try { r = t.run(); } catch (Exception e) { r = Json.err(e.getMessage() == null ? e.toString() : e.getMessage()); }
            act.reply(cb, r.toString());
        }}).start();
    }

    /**
     * Reads link.url from the request; a missing "link" object or "url" gives "", which callers
     * treat as "Google link not set up". Surrounding spaces are trimmed.
     */
    private static String linkUrl(JSONObject o) {
        JSONObject l = o.optJSONObject("link");
        return l == null ? "" : l.optString("url", "").trim();
    }
    /**
     * Reads link.key the same way, but without trimming; "" when missing.
     */
    private static String linkKey(JSONObject o) {
        JSONObject l = o.optJSONObject("link");
        return l == null ? "" : l.optString("key", "");
    }

    // === the keep-alive foreground service ===
    @JavascriptInterface public void keepAlive(boolean run, String text) {
        // Starts the foreground service with the given notification text (null becomes ""), or
        // stops it when run is false. Any failure to start or stop is swallowed, so the page gets
        // no signal either way.
        try {
            Intent svc = new Intent(ctx, KeepAliveService.class);
            if (run) { svc.putExtra(KeepAliveService.EXTRA, text == null ? "" : text); ctx.startForegroundService(svc); }
            else ctx.stopService(svc);
        } catch (Exception ignored) {}
    }

    // === keep a copy (no share sheet) — local folder and/or Google Drive ===
    @JavascriptInterface public void pickFolder(final String cb, final String js)   { act.pickFolder(cb); }
    /**
     * Returns FolderStore's description of the chosen folder as a JSON string, synchronously.
     */
    @JavascriptInterface public String folderInfo()                                 { return FolderStore.info(ctx).toString(); }
    @JavascriptInterface public void clearFolder()                                  { FolderStore.clear(ctx); }

    @JavascriptInterface
    public void keep(final String cb, final String json) {
        // Makes the PDF once and reuses the bytes for both copies. "drive" and "phone" are
        // independent flags: either, both or neither may be set, and each result lands under its
        // own key in the reply.
        bg(cb, new Task() { public JSONObject run() throws Exception {
            JSONObject a = new JSONObject(json);
            byte[] pdf = PdfMaker.make(a.getJSONObject("pdf"));
            String filename = a.optString("filename", "Invoice.pdf");
            String prefix = a.optString("prefix", "");
            JSONObject out = Json.ok();
            // The Drive copy is attempted only when asked for and a link URL exists; with "drive"
            // set but no URL, the reply simply has no "drive" entry.
            if (a.optBoolean("drive") && !linkUrl(a).isEmpty()) {
                JSONObject req = new JSONObject();
                req.put("action", "keep"); req.put("key", linkKey(a));
                req.put("pdf", Base64.encodeToString(pdf, Base64.NO_WRAP));
                req.put("filename", filename); req.put("prefix", prefix);
                req.put("folder", a.optString("folder", "")); req.put("folderId", a.optString("folderId", ""));
                JSONObject r;
                // A network or script failure becomes an error object here rather than failing the
                // whole task, so a phone copy can still be saved below.
                try { r = GoogleLink.call(linkUrl(a), req); } catch (Exception e) { r = Json.err(e.getMessage()); }
                // A script that doesn't know "keep" yet gets the same request as "send",
                // so the Drive copy still lands.
                if (!r.optBoolean("ok") && "Unknown action".equals(r.optString("error"))) {
                    // The same request object is reused with only the action changed, so the PDF,
                    // filename, prefix and folder fields carry over unchanged.
                    req.put("action", "send");
                    try { r = GoogleLink.call(linkUrl(a), req); } catch (Exception e) { r = Json.err(e.getMessage()); }
                    // oldScript tells the page the copy only landed through the fallback action.
                    if (r.optBoolean("ok")) r.put("oldScript", true);
                }
                out.put("drive", r);
            }
            // Unlike the Drive branch, an exception from FolderStore.save is not caught here, so
            // it aborts the task and bg replies with an error, dropping any Drive result already
            // gathered.
            if (a.optBoolean("phone"))
                out.put("phone", FolderStore.save(ctx, a.optString("folder", ""), filename, prefix, pdf));
            return out;
        }});
    }

    // === environment ===
    @JavascriptInterface public String info() {
        // Returns synchronously as a JSON string, so the page can read it without a callback.
        JSONObject o = new JSONObject();
        Json.put(o, "native", true);
        // Below API 31 exact alarms need no special access, so exact is true outright; from 31 on
        // it depends on the user's grant through AlarmManager.canScheduleExactAlarms.
        boolean exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S;
        if (!exact) {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            // A missing AlarmManager service counts as no exact alarms.
            exact = am != null && am.canScheduleExactAlarms();
        }
        Json.put(o, "exactAlarms", exact);
        Json.put(o, "version", BuildConfig.VERSION_NAME);
        // Biometric availability comes from the activity's own check.
        Json.put(o, "bio", act.canBio());
        return o.toString();
    }

    @JavascriptInterface public void openUrl(String url) {
        try {
            // NEW_TASK is needed because the intent starts from the application context, not an
            // activity; a malformed URL or no app to handle it is silently ignored.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (Exception ignored) {}
    }

    /** Open the exact-alarm special-access screen for this app (Android 12+). */
    @JavascriptInterface public void openAlarmSettings() {
        // The special-access screen only exists from API 31, so older devices return without doing
        // anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        try {
            // The package: URI opens the setting for this app only rather than the list of all
            // apps.
            Intent i = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:" + ctx.getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (Exception ignored) {}
    }

    // === permissions ===
    @JavascriptInterface public void askPermissions(final String cb) {
        // Replies ok only after the activity's permission flow calls the runnable; the reply does
        // not say whether permissions were granted.
        act.withMessagingPermissions(new Runnable() { public void run() {
            act.reply(cb, Json.ok().toString());
        }});
    }

    /** Let the user pick a contact. */
    @JavascriptInterface public void readContacts(String cb, String args) {
        // The args are not read; the activity replies with the picked contact under cb.
        act.pickContact(cb);
    }

    // === Google link ===
    @JavascriptInterface public void ping(final String cb, final String json) {
        // Sends only action and key, so the script can confirm the URL and key work without any
        // other side effect.
        bg(cb, new Task() { public JSONObject run() throws Exception {
            JSONObject a = new JSONObject(json);
            JSONObject req = new JSONObject(); req.put("action", "ping"); req.put("key", linkKey(a));
            return GoogleLink.call(linkUrl(a), req);
        }});
    }

    @JavascriptInterface public void backup(final String cb, final String json) {
        bg(cb, new Task() { public JSONObject run() throws Exception {
            JSONObject a = new JSONObject(json);
            JSONObject req = new JSONObject(); req.put("action", "backup"); req.put("key", linkKey(a));
            // The backup data is passed through as the page gave it, as a string; "" when missing.
            req.put("data", a.optString("data", ""));
            return GoogleLink.call(linkUrl(a), req);
        }});
    }

    /** Send the page's own request body to the Google link, with the key added. */
    @JavascriptInterface public void gcall(final String cb, final String json) {
        bg(cb, new Task() { public JSONObject run() throws Exception {
            JSONObject a = new JSONObject(json);
            // The page supplies the whole request body, including its own action; a missing body
            // becomes an empty object.
            JSONObject req = a.optJSONObject("body");
            if (req == null) req = new JSONObject();
            // The key always comes from the link object and overwrites any key the body already
            // held.
            req.put("key", linkKey(a));
            return GoogleLink.call(linkUrl(a), req);
        }});
    }

    @JavascriptInterface public void restore(final String cb, final String json) {
        bg(cb, new Task() { public JSONObject run() throws Exception {
            JSONObject a = new JSONObject(json);
            // Sends only action and key; the reply is the script's own answer, passed through
            // unchanged.
            JSONObject req = new JSONObject(); req.put("action", "restore"); req.put("key", linkKey(a));
            return GoogleLink.call(linkUrl(a), req);
        }});
    }

    // === send now: Drive + email through the Google link, the link in an SMS ===
    @JavascriptInterface
    public void send(final String cb, final String json) {
        bg(cb, new Task() { public JSONObject run() throws Exception {
            // Parsing happens inside the Task, so bad JSON becomes an error reply rather than an
            // exception on the JavaScript thread.
            return doSend(new JSONObject(json));
        }});
    }

    /**
     * Makes the PDF, then uses one "send" request to the web link for both the Drive copy and any
     * email, and finally opens the SMS composer with the file link filled in. Drive and email
     * share one outcome: both succeed or both fail together, with the same message.
     */
    private JSONObject doSend(JSONObject a) throws Exception {
        JSONObject email = a.optJSONObject("email");
        JSONObject sms = a.optJSONObject("sms");
        String filename = a.optString("filename", "Invoice.pdf");
        // pdf is required: a missing "pdf" object throws JSONException and the whole send fails
        // before anything is sent.
        byte[] pdf = PdfMaker.make(a.getJSONObject("pdf"));

        JSONObject driveR = null, emailR = null;
        String fileUrl = "";
        String link = linkUrl(a);
        if (!link.isEmpty()) {
            JSONObject req = new JSONObject();
            req.put("action", "send");
            req.put("key", linkKey(a));
            req.put("pdf", Base64.encodeToString(pdf, Base64.NO_WRAP));
            req.put("filename", filename);
            req.put("fromName", a.optString("fromName", ""));
            req.put("replyTo", a.optString("replyTo", ""));
            // The script is asked to make a share link only when an SMS will be opened and the
            // page didn't set smsLink to false; the SMS needs that link for {link}.
            req.put("shareLink", sms != null && a.optBoolean("smsLink", true));
            req.put("folder", a.optString("folder", ""));
            // Without an email section no to, subject or body goes in, so the script handles only
            // the Drive copy.
            if (email != null) {
                req.put("to", email.optString("to", ""));
                req.put("subject", email.optString("subject", ""));
                req.put("body", email.optString("body", ""));
            }
            JSONObject r;
            try { r = GoogleLink.call(link, req); } catch (Exception e) { r = Json.err(e.getMessage()); }
            // fileUrl is only taken from a successful reply; it stays "" otherwise, which makes
            // withLink drop the link line.
            if (r.optBoolean("ok")) {
                fileUrl = r.optString("fileUrl", "");
                driveR = Json.ok();
                emailR = (email != null) ? Json.ok() : null;
            } else {
                // A failure reply with no "error" field falls back to a fixed message, copied into
                // the email result too when an email was asked for.
                driveR = Json.err(r.optString("error", "Google didn't answer"));
                emailR = (email != null) ? Json.err(r.optString("error", "Google didn't answer")) : null;
            }
        } else {
            // With no link, Drive always reports an error and email explains how to set the link
            // up; the SMS is still opened below.
            driveR = Json.err("Google link not set up");
            emailR  = (email != null) ? Json.err("Set up the Google link in My shop to send emails from the app.") : null;
        }

        JSONObject out = Json.ok();
        out.put("drive", driveR);
        // fileUrl is always present in the reply, "" when there was no Drive copy.
        out.put("fileUrl", fileUrl);
        if (emailR != null) out.put("email", emailR);

        if (sms != null) {
            // The SMS text is built after the Drive step because it needs the file URL; an SMS is
            // attempted even when Drive failed.
            String text = withLink(sms.optString("text", ""), fileUrl);
            out.put("sms", Sms.open(ctx, sms.optString("phone", ""), text));
        }
        return out;
    }

    /** Put the URL in place of {link}; a line holding {link} is dropped when there is no URL. */
    static String withLink(String text, String url) {
        // Works line by line on the text split at "\n". Example: "Hi\nView: {link}\nThanks" with
        // url "U" gives "Hi\nView: U\nThanks"; with url "" or null the middle line is dropped,
        // giving "Hi\nThanks". Every {link} on a kept line is replaced.
        StringBuilder out = new StringBuilder();
        // The -1 limit keeps trailing empty strings, so blank lines at the end survive the split
        // and are only removed by the final trim.
        for (String line : text.split("\n", -1)) {
            if (line.contains("{link}")) {
                // Skipping the line here, before any separator is appended, avoids leaving an
                // empty line where the link was.
                if (url == null || url.isEmpty()) continue;
                line = line.replace("{link}", url);
            }
            // The separator is added only once something is already written, so leading empty
            // lines are also dropped: e.g. "\nA" gives "A".
            if (out.length() > 0) out.append('\n');
            out.append(line);
        }
        // trim removes whitespace at both ends, including a trailing newline left by the split.
        return out.toString().trim();
    }

    // === manual: share the PDF with any app ===
    @JavascriptInterface public void share(final String cb, final String json) {
        // Writes the PDF to cache/pdf, then offers it through the system chooser; the reply is ok
        // as soon as the chooser is requested, not when the user picks an app.
        bg(cb, new Task() { public JSONObject run() throws Exception {
            JSONObject a = new JSONObject(json);
            byte[] pdf = PdfMaker.make(a.getJSONObject("pdf"));
            File dir = new File(ctx.getCacheDir(), "pdf");
            if (!dir.exists() && !dir.mkdirs()) throw new Exception("Couldn't prepare the PDF");
            // Strips \ / : * ? " < > | from the name; e.g. "Inv/12:3.pdf" becomes "Inv123.pdf". A
            // name of the same value overwrites the earlier file in the folder.
            String filename = a.optString("filename", "Invoice.pdf").replaceAll("[\\\\/:*?\"<>|]", "");
            File out = new File(dir, filename);
            FileOutputStream fos = new FileOutputStream(out);
            try { fos.write(pdf); } finally { fos.close(); }

            // The FileProvider authority is the package name plus ".files"; getUriForFile throws
            // when the file's folder isn't covered by that provider's paths, and bg turns that
            // into an error reply.
            Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".files", out);
            final Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("application/pdf");
            send.putExtra(Intent.EXTRA_STREAM, uri);
            String text = a.optString("text", "");
            if (!text.isEmpty()) send.putExtra(Intent.EXTRA_TEXT, text);
            String subject = a.optString("subject", "");
            if (!subject.isEmpty()) send.putExtra(Intent.EXTRA_SUBJECT, subject);
            // The read grant lets the receiving app open the content URI without any storage
            // permission.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Starting an activity from this background thread is moved to the UI thread; when no
            // app can handle the intent, nothing happens and the reply stays ok.
            act.runOnUiThread(new Runnable() { public void run() {
                try { act.startActivity(Intent.createChooser(send, "Send invoice")); }
                catch (ActivityNotFoundException ignored) {}
            }});
            return Json.ok();
        }});
    }

    // === photo & logo ===
    @JavascriptInterface public void pickImage(String cb, String js) { act.pickImage(cb); }

    /** Open Android's print sheet for the given HTML. */
    @JavascriptInterface public void print(final String cb, final String json) {
        // Runs entirely on the UI thread, since printing is started from the activity. Defaults:
        // name "Food safety records", landscape, A4 paper.
        act.runOnUiThread(new Runnable() { public void run() {
            try {
                JSONObject a = new JSONObject(json);
                act.printHtml(a.optString("html", ""), a.optString("name", "Food safety records"),
                        a.optBoolean("landscape", true), a.optString("paper", "a4"));
                // Replies ok once printHtml returns, i.e. once the print sheet was requested; a
                // parse or print error goes back with a prefixed message.
                act.reply(cb, Json.ok().toString());
            } catch (Exception e) {
                act.reply(cb, Json.err("Couldn't open printing: " + e.getMessage()).toString());
            }
        }});
    }

    /** Make a PDF from the given HTML and share it. */
    @JavascriptInterface public void sharePdfHtml(final String cb, final String json) {
        // Only parsing and the hand-off happen here; the activity replies under cb itself once the
        // PDF is made and shared, and this method only replies when that hand-off throws.
        act.runOnUiThread(new Runnable() { public void run() {
            try {
                JSONObject a = new JSONObject(json);
                act.sharePdfHtml(cb, a.optString("html", ""), a.optString("filename", "Take-off.pdf"));
            } catch (Exception e) {
                act.reply(cb, Json.err("Couldn't make the PDF: " + e.getMessage()).toString());
            }
        }});
    }
    /**
     * The activity replies with the picked photo under cb; js is not read.
     */
    @JavascriptInterface public void pickPhoto(String cb, String js) { act.pickPhoto(cb); }

    // === social: share to any app, or post to Facebook / Instagram ===
    @JavascriptInterface public void copyText(String text) { Social.copy(ctx, text); }

    /** Write the ad picture to a JPEG and hand it to a share target, or to the given app. */
    @JavascriptInterface
    public void shareImage(final String cb, final String json) {
        // Same pattern as share: decode the picture into cache/pdf, wrap it in a FileProvider URI
        // and start the share on the UI thread. The reply is ok before the user chooses a target.
        bg(cb, new Task() { public JSONObject run() throws Exception {
            JSONObject a = new JSONObject(json);
            File dir = new File(ctx.getCacheDir(), "pdf");
            if (!dir.exists() && !dir.mkdirs()) throw new Exception("Couldn't prepare the picture");
            String name = a.optString("filename", "ad.jpg").replaceAll("[\\\\/:*?\"<>|]", "");
            File out = new File(dir, name);
            FileOutputStream fos = new FileOutputStream(out);
            // The data URL is turned into bytes by Social.fromDataUrl and written as is; the MIME
            // type set below is always image/jpeg whatever the bytes are.
            try { fos.write(Social.fromDataUrl(a.optString("dataUrl", ""))); } finally { fos.close(); }

            Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".files", out);
            final Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("image/jpeg");
            send.putExtra(Intent.EXTRA_STREAM, uri);
            String text = a.optString("text", "");
            // Non-empty text is both attached to the intent and passed to Social.copy, since some
            // targets ignore EXTRA_TEXT.
            if (!text.isEmpty()) { send.putExtra(Intent.EXTRA_TEXT, text); Social.copy(ctx, text); }
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            final String pkg = a.optString("package", "");
            act.runOnUiThread(new Runnable() { public void run() {
                try {
                    // With a package named, the share goes straight to that app with no chooser.
                    if (!pkg.isEmpty()) {
                        Intent t = new Intent(send); t.setPackage(pkg);
                        act.startActivity(t);
                    } else {
                        act.startActivity(Intent.createChooser(send, "Share your ad"));
                    }
                } catch (ActivityNotFoundException ignored) {
                    // If that app isn't installed, startActivity throws ActivityNotFoundException
                    // and the plain chooser is shown instead; a failure there too is ignored.
                    try { act.startActivity(Intent.createChooser(send, "Share your ad")); }
                    catch (Exception ignore) {}
                }
            }});
            return Json.ok();
        }});
    }

    /** Save, load or delete a stored ad picture, or copy one to the gallery. */
    @JavascriptInterface
    public void adFile(final String cb, final String json) {
        // op picks one of four AdStore calls. An unknown or missing op does nothing and still
        // replies ok. Only "load" adds data to the reply, under "dataUrl".
        bg(cb, new Task() { public JSONObject run() throws Exception {
            JSONObject a = new JSONObject(json);
            String op = a.optString("op");
            JSONObject out = Json.ok();
            if ("save".equals(op)) {
                AdStore.save(ctx, a.optString("name"), a.optString("dataUrl"));
            } else if ("load".equals(op)) {
                out.put("dataUrl", AdStore.load(ctx, a.optString("name")));
            } else if ("delete".equals(op)) {
                AdStore.delete(ctx, a.optString("name"));
            } else if ("gallery".equals(op)) {
                AdStore.toGallery(ctx, a.optString("dataUrl"), a.optString("title"));
            }
            return out;
        }});
    }

    /** Facebook page connection. */
    @JavascriptInterface public String fbInfo() { return Social.info(ctx).toString(); }

    @JavascriptInterface public void fbConnect(final String cb, final String json) {
        bg(cb, new Task() { public JSONObject run() throws Exception {
            JSONObject a = new JSONObject(json);
            // The page id and token are passed straight to Social.connect, and its result object
            // is the reply.
            return Social.connect(ctx, a.optString("pageId"), a.optString("token"));
        }});
    }

    @JavascriptInterface public void fbForget(final String cb, final String json) {
        // Nothing here can fail, so the reply is always ok.
        bg(cb, new Task() { public JSONObject run() { Social.forget(ctx); return Json.ok(); }});
    }

    @JavascriptInterface public void igPost(final String cb, final String json) {
        bg(cb, new Task() { public JSONObject run() throws Exception {
            JSONObject a = new JSONObject(json);
            return Social.postInstagram(ctx, a.optString("dataUrl"), a.optString("caption"));
        }});
    }

    @JavascriptInterface public void fbPost(final String cb, final String json) {
        bg(cb, new Task() { public JSONObject run() throws Exception {
            JSONObject a = new JSONObject(json);
            // "at" defaults to 0 when missing; the value is passed as is to Social.post.
            return Social.post(ctx, a.optString("dataUrl"), a.optString("caption"),
                               a.optLong("at", 0));
        }});
    }

    // === on-device AI ===
    // The model file is downloaded once, then loaded and asked on the phone.
    @JavascriptInterface public String aiStatus() { return ModelStore.status(ctx).toString(); }

    /**
     * wifiOnly defaults to true. The reply is the status right after the download was started, not
     * after it finished.
     */
    @JavascriptInterface public void aiDownload(final String cb, final String json) {
        bg(cb, new Task() { public JSONObject run() throws Exception {
            JSONObject a = new JSONObject(json);
            ModelStore.start(ctx, a.optBoolean("wifiOnly", true));
            return ModelStore.status(ctx);
        }});
    }

    @JavascriptInterface public void aiDelete(final String cb, final String json) {
        // Replies with the fresh status so the page can update without a second call.
        bg(cb, new Task() { public JSONObject run() { ModelStore.delete(ctx); return ModelStore.status(ctx); }});
    }

    @JavascriptInterface public void aiLoad(final String cb, final String json) {
        bg(cb, new Task() { public JSONObject run() throws Exception {
            // Returns an error object rather than throwing, so the page gets a readable message
            // when the model file isn't there.
            if (!ModelStore.ready(ctx)) return Json.err("The AI hasn't been downloaded yet");
            // Loading runs on the background thread, not the UI.
            JSONObject out = Json.ok();
            // The reply carries whatever backend name OnDeviceAi.load returns; the cache directory
            // is passed along with the model path.
            out.put("backend", OnDeviceAi.load(ModelStore.file(ctx).getAbsolutePath(),
                                               ctx.getCacheDir().getAbsolutePath()));
            return out;
        }});
    }

    @JavascriptInterface public void aiAsk(final String cb, final String json) {
        // Streams instead of replying once, so it uses its own thread and act.aiChunk rather than
        // bg. Every path ends with exactly one chunk whose done flag is true: "" on success, or
        // text starting with "[[ERR]]" on failure.
        new Thread(new Runnable() { public void run() {
            try {
                JSONObject a = new JSONObject(json);
                // Loads the model on first use, so a question works even if aiLoad was never
                // called.
                if (!OnDeviceAi.isLoaded()) {
                    if (!ModelStore.ready(ctx)) { act.aiChunk(cb, "[[ERR]]The AI hasn't been downloaded yet", true); return; }
                    OnDeviceAi.load(ModelStore.file(ctx).getAbsolutePath(), ctx.getCacheDir().getAbsolutePath());
                }
                JSONArray history = a.optJSONArray("history");
                List<String> h = new ArrayList<String>();
                // History entries are read as strings in order; a missing array gives an empty
                // list.
                if (history != null) for (int i = 0; i < history.length(); i++) h.add(history.optString(i));
                // temperature defaults to 0.4. Pieces arrive through onChunk with done false;
                // onDone's reason is not passed on to the page.
                OnDeviceAi.ask(a.optString("system", ""), h, a.optString("text", ""),
                               a.optDouble("temperature", 0.4), new OnDeviceAi.Listener() {
                    public void onChunk(String p) { act.aiChunk(cb, p, false); }
                    public void onDone(String reason) { act.aiChunk(cb, "", true); }
                    public void onError(String m) { act.aiChunk(cb, "[[ERR]]" + m, true); }
                });
            } catch (Throwable t) {
                // Throwable, not just Exception, is caught so errors during model loading also
                // reach the page as an "[[ERR]]" chunk instead of ending the thread silently.
                act.aiChunk(cb, "[[ERR]]" + (t.getMessage() == null ? t.toString() : t.getMessage()), true);
            }
        }}).start();
    }

    /**
     * Stops both engines, so the page needn't know which one is answering.
     */
    @JavascriptInterface public void aiStop() { OnDeviceAi.stop(); CloudAi.stop(); }

    // === cloud AI: key status, saving the key, streamed answers ===
    @JavascriptInterface public String aiCloudInfo() {
        JSONObject o = Json.ok();
        // Reports only whether a key is stored, never the key itself.
        Json.put(o, "hasKey", CloudAi.hasKey(ctx));
        Json.put(o, "model", CloudAi.model(ctx));
        return o.toString();
    }

    @JavascriptInterface public void aiSetKey(final String cb, final String json) {
        bg(cb, new Task() { public JSONObject run() throws Exception {
            // A missing key field becomes "", passed to CloudAi.setKey as is.
            CloudAi.setKey(ctx, new JSONObject(json).optString("key", ""));
            return Json.ok();
        }});
    }

    @JavascriptInterface public void aiAskCloud(final String cb, final String json) {
        // Same streaming contract as aiAsk: chunks with done false, then one closing chunk, "" or
        // "[[ERR]]"-prefixed. History is passed as the raw JSON array, possibly null.
        new Thread(new Runnable() { public void run() {
            try {
                JSONObject a = new JSONObject(json);
                // attachDoc and docSlot refer to a document stored earlier by useDoc; json asks
                // CloudAi for a JSON answer; temperature defaults to 0.4.
                CloudAi.ask(ctx, a.optString("system", ""), a.optJSONArray("history"),
                            a.optString("text", ""), a.optDouble("temperature", 0.4),
                            a.optBoolean("attachDoc", false), a.optString("docSlot", ""),
                            a.optBoolean("json", false),
                            new CloudAi.Listener() {
                    public void onChunk(String p) { act.aiChunk(cb, p, false); }
                    public void onDone() { act.aiChunk(cb, "", true); }
                    public void onError(String m) { act.aiChunk(cb, "[[ERR]]" + m, true); }
                });
            } catch (Throwable t) {
                act.aiChunk(cb, "[[ERR]]" + (t.getMessage() == null ? t.toString() : t.getMessage()), true);
            }
        }}).start();
    }

    // === PDF pages to pictures ===
    // A PDF arrives as base64 in pieces into the cache; PdfRenderer turns one page at a time into a JPEG.

    /** Write one piece of an incoming PDF; piece 0 starts the file, later pieces append. */
    @JavascriptInterface public void pdfChunk(final String cb, final String json) {
        // Pieces must be sent in order: only idx 0 (or a missing idx) truncates the file, and any
        // idx above 0 appends, so a repeated or out-of-order piece corrupts the file.
        bg(cb, new Task() { public JSONObject run() throws Exception {
            JSONObject a = new JSONObject(json);
            // Only ASCII letters and digits survive; e.g. "a-b.1" becomes "ab1". A key with none
            // of them fails, so every name stays inside the cache folder as "sf_<key>.pdf".
            String key = a.optString("key", "").replaceAll("[^A-Za-z0-9]", "");
            if (key.isEmpty()) throw new Exception("No PDF key");
            File pdf = new File(ctx.getCacheDir(), "sf_" + key + ".pdf");
            // The second argument is the append flag: false for idx 0 starts a fresh file, true
            // for later pieces.
            FileOutputStream fos = new FileOutputStream(pdf, a.optInt("idx", 0) > 0);
            try { fos.write(Base64.decode(a.optString("b64", ""), Base64.DEFAULT)); }
            finally { fos.close(); }
            return Json.ok();
        }});
    }

    /** Render one page of the cached PDF to a JPEG data URL. A given data URL replaces
     *  the cached file first. */
    @JavascriptInterface public void renderPdf(final String cb, final String json) {
        // The same key as pdfChunk picks the cached file, so a PDF sent in pieces can be rendered
        // page by page without resending. Reply: page count, the page's size in PDF points, the
        // page index used and a JPEG data URL.
        bg(cb, new Task() { public JSONObject run() throws Exception {
            JSONObject a = new JSONObject(json);
            String key = a.optString("key", "").replaceAll("[^A-Za-z0-9]", "");
            if (key.isEmpty()) throw new Exception("No PDF key");
            File pdf = new File(ctx.getCacheDir(), "sf_" + key + ".pdf");
            String dataUrl = a.optString("dataUrl", "");
            // Everything after the first comma of the data URL is decoded as base64 and overwrites
            // the cached file; text with no comma is rejected.
            if (!dataUrl.isEmpty()) {
                int c = dataUrl.indexOf(',');
                if (c < 0) throw new Exception("Bad PDF");
                FileOutputStream fos = new FileOutputStream(pdf);
                try { fos.write(Base64.decode(dataUrl.substring(c + 1), Base64.DEFAULT)); }
                finally { fos.close(); }
            }
            // Without a data URL the file must already be in the cache; it may have been cleared
            // since it was written.
            if (!pdf.exists()) throw new Exception("PDF not found - attach it again");

            ParcelFileDescriptor fd =
                    ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer renderer;
            try { renderer = new PdfRenderer(fd); } catch (Exception e) { fd.close(); throw e; }
            try {
                int count = renderer.getPageCount();
                // The page index is clamped into 0..count-1; e.g. page 7 of a 3-page PDF renders
                // page 2, and a negative page renders page 0.
                int index = Math.max(0, Math.min(count - 1, a.optInt("page", 0)));
                // Longest side of the picture in pixels, clamped to 120..3600.
                int longPx = Math.max(120, Math.min(3600, a.optInt("maxDim", 1600)));
                PdfRenderer.Page page = renderer.openPage(index);
                int ptW = page.getWidth();
                int ptH = page.getHeight();
                // Scales so the longest side equals longPx. Example: a 612x792 pt page at maxDim
                // 1600 gives scale 1600/792 ≈ 2.0202, so 1236x1600 px. The max(1, …) guards keep
                // very thin pages from a zero-sized bitmap.
                float scale = (float) longPx / Math.max(page.getWidth(), page.getHeight());
                Bitmap bmp = Bitmap.createBitmap(
                        Math.max(1, Math.round(page.getWidth() * scale)),
                        Math.max(1, Math.round(page.getHeight() * scale)),
                        Bitmap.Config.ARGB_8888);
                // The bitmap starts transparent, so it is painted white first; otherwise empty
                // areas of the page would turn black when saved as JPEG, which has no alpha.
                new Canvas(bmp).drawColor(Color.WHITE);
                page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                page.close();
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                // JPEG quality 82; the bitmap is recycled straight after to free its pixels, as a
                // 3600 px page can take tens of megabytes.
                bmp.compress(Bitmap.CompressFormat.JPEG, 82, jpeg);
                bmp.recycle();
                JSONObject out = Json.ok();
                out.put("count", count);
                out.put("ptW", ptW);
                out.put("ptH", ptH);
                out.put("page", index);
                out.put("dataUrl", "data:image/jpeg;base64," + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
                return out;
            } finally {
                // Renderer and descriptor are closed on every path, including a failed render, so
                // the cached file isn't left open.
                renderer.close();
                fd.close();
            }
        }});
    }
    // === documents, camera and labels ===
    @JavascriptInterface public void scanDoc(final String cb, final String js) { act.pickDoc(cb); }
    /**
     * The activity replies with the picked text under cb.
     */
    @JavascriptInterface public void pickText(final String cb, final String js) { act.pickText(cb); }
    /**
     * Passes straight to the activity, which handles any confirmation and the reply.
     */
    @JavascriptInterface public void factoryReset(final String cb, final String js) { act.factoryReset(cb); }

    @JavascriptInterface public void pickCam(final String cb, final String js) { act.pickCam(cb); }
    /**
     * openLabels and closeLabels get no reply under cb; the callback is not used.
     */
    @JavascriptInterface public void openLabels(final String cb, final String js) { act.openLabels(); }
    @JavascriptInterface public void closeLabels(final String cb, final String js) { act.closeLabels(); }

    /** Hand a document data URL to CloudAi to keep under the given slot. */
    @JavascriptInterface public void useDoc(final String cb, final String json) {
        // Splits a data URL into its MIME type and base64 payload and stores the bytes in CloudAi
        // under the slot, for aiAskCloud to attach later.
        bg(cb, new Task() { public JSONObject run() throws Exception {
            JSONObject a = new JSONObject(json);
            String d = a.optString("dataUrl", "");
            int c = d.indexOf(',');
            if (c < 0) throw new Exception("No picture");
            // The MIME type runs from index 5, just after "data:", up to the first ';' or, if
            // there's none, the comma. Example: "data:image/png;base64,AAAA" gives "image/png".
            String mime = d.substring(5, d.indexOf(';') > 0 ? d.indexOf(';') : c);
            CloudAi.rememberDoc(ctx, Base64.decode(d.substring(c + 1), Base64.DEFAULT), mime,
                                a.optString("slot", ""));
            return Json.ok();
        }});
    }

    // Pick several documents at once.
    @JavascriptInterface public void pickDocs(final String cb, final String js) { act.pickDocs(cb); }

    // === the inbox folder, on the phone and/or in Google Drive ===
    @JavascriptInterface public void inboxScan(final String cb, final String json) {
        // Gathers new files from the phone inbox folder and/or the Drive inbox into the activity's
        // import area and replies with their index, name, source and reference. Errors on each
        // side are reported separately as phoneErr and driveErr, and the files found so far are
        // still returned.
        bg(cb, new Task() { public JSONObject run() throws Exception {
            JSONObject a = new JSONObject(json);
            String folder = a.optString("folder", "");
            Set<String> skip = new HashSet<String>();
            JSONArray sk = a.optJSONArray("skip");
            // Skip entries are prefixed by source, "phone:<uri>" or "drive:<id>", so ids from the
            // two sides can't collide.
            if (sk != null) for (int i = 0; i < sk.length(); i++) skip.add(sk.optString(i));
            // The import area is cleared first, so indexes from an earlier scan no longer hold
            // after this call.
            File inDir = act.clearImports();
            JSONArray files = new JSONArray();
            JSONObject out = Json.ok();

            if (a.optBoolean("phone")) {
                try {
                    JSONArray list = FolderStore.inboxList(ctx, folder);
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject f = list.getJSONObject(i);
                        String uri = f.getString("uri");
                        if (skip.contains("phone:" + uri)) continue;
                        try {
                            // The index comes from the activity's addImport; if one file fails,
                            // phoneErr names it and the loop goes on. A later failure overwrites
                            // the earlier message, so only the last one is reported.
                            int idx = act.addImport(inDir, Uri.parse(uri), null,
                                                    f.optString("mime"), f.optString("name"));
                            files.put(new JSONObject().put("i", idx).put("name", f.optString("name"))
                                                      .put("src", "phone").put("ref", uri));
                        } catch (Exception e) {
                            // One unreadable file doesn't stop the rest.
                            out.put("phoneErr", "Couldn't open " + f.optString("name"));
                        }
                    }
                } catch (Exception e) { out.put("phoneErr", e.getMessage()); }
            }

            // Drive is read only when asked for and a link URL exists; otherwise no driveErr is
            // set either.
            if (a.optBoolean("drive") && !linkUrl(a).isEmpty()) {
                try {
                    JSONObject req = new JSONObject().put("action", "inboxList")
                        .put("key", linkKey(a)).put("folder", folder)
                        .put("folderId", a.optString("folderId", ""));
                    JSONObject r = GoogleLink.call(linkUrl(a), req);
                    if (!r.optBoolean("ok")) {
                        // A script that doesn't know this action needs updating; say so.
                        throw new Exception("Unknown action".equals(r.optString("error"))
                            ? "Update the Google script to read files from Drive "
                              + "(Settings → Google link)."
                            : r.optString("error", "Couldn't reach Google Drive"));
                    }
                    JSONArray list = r.optJSONArray("files");
                    // Stops once 30 files are gathered in total, counting phone files already
                    // added, so the Drive side may get fewer or none.
                    for (int i = 0; list != null && i < list.length() && files.length() < 30; i++) {
                        JSONObject f = list.getJSONObject(i);
                        String id = f.optString("id");
                        if (skip.contains("drive:" + id)) continue;
                        // Each file is fetched with its own request, after the list, because the
                        // list holds only ids and names.
                        JSONObject g = GoogleLink.call(linkUrl(a),
                            new JSONObject().put("action", "inboxGet").put("key", linkKey(a))
                                .put("folder", folder).put("folderId", a.optString("folderId", ""))
                                .put("id", id));
                        // A file the script won't hand over is skipped silently, with no driveErr.
                        if (!g.optBoolean("ok")) continue;
                        int idx = act.addImport(inDir, null, Base64.decode(g.optString("b64"), Base64.DEFAULT),
                                                g.optString("mime"), f.optString("name"));
                        files.put(new JSONObject().put("i", idx).put("name", f.optString("name"))
                                                  .put("src", "drive").put("ref", id));
                    }
                } catch (Exception e) { out.put("driveErr", e.getMessage()); }
            }
            out.put("files", files);
            return out;
        }});
    }

    /** Mark inbox files as done, on the phone and in Drive; reply with how many moved. */
    @JavascriptInterface public void inboxDone(final String cb, final String json) {
        // Items are split by their "src": Drive ids are collected for one batched request, and
        // every other item is treated as a phone file and moved at once.
        bg(cb, new Task() { public JSONObject run() throws Exception {
            JSONObject a = new JSONObject(json);
            String folder = a.optString("folder", "");
            JSONArray items = a.optJSONArray("items");
            JSONArray driveIds = new JSONArray();
            int moved = 0;
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject it = items.getJSONObject(i);
                // The ref is the Drive file id from inboxScan; for phone items it is the URI
                // string.
                if ("drive".equals(it.optString("src"))) { driveIds.put(it.optString("ref")); continue; }
                // A phone file that fails to move is skipped and not counted in moved.
                try { FolderStore.inboxDone(ctx, folder, it.optString("ref")); moved++; }
                catch (Exception ignored) {}
            }
            // The Drive batch is only sent when there are Drive ids and a link URL exists; an
            // exception from the call aborts the task and bg replies with an error.
            if (driveIds.length() > 0 && !linkUrl(a).isEmpty()) {
                JSONObject r = GoogleLink.call(linkUrl(a),
                    new JSONObject().put("action", "inboxDone").put("key", linkKey(a))
                        .put("folder", folder).put("folderId", a.optString("folderId", ""))
                        .put("ids", driveIds));
                // The Drive count comes from the script's reply; a reply without "moved" adds 0.
                // Example: 2 phone files moved plus a Drive reply of 3 gives moved 5.
                moved += r.optInt("moved", 0);
            }
            return Json.ok().put("moved", moved);
        }});
    }

    /** Use an imported file, by its index. */
    @JavascriptInterface public void useImport(final String cb, final String json) {
        bg(cb, new Task() { public JSONObject run() throws Exception {
            // The index must come from the latest inboxScan, since that scan cleared the import
            // area; a missing index is passed as -1.
            int i = new JSONObject(json).optInt("i", -1);
            act.useImport(i);
            return Json.ok();
        }});
    }

    // === content handed in by other apps ===
    @JavascriptInterface public String takeShared() { return act.takeShared(); }
    /**
     * takeAr, hasAr and takeShared hand back the activity's values synchronously, with no
     * callback.
     */
    @JavascriptInterface public String takeAr() { return act.takeAr(); }
    @JavascriptInterface public boolean hasAr() { return act.hasAr(); }

    /** Hand a report file (from base64 or text content) to any share target. */
    @JavascriptInterface
    public void shareFile(final String cb, final String json) {
        // Writes a report into cache/pdf from either base64 ("b64" wins when present) or plain
        // text saved as UTF-8, then shares it through the chooser. Defaults: Report.csv and
        // text/csv.
        bg(cb, new Task() { public JSONObject run() throws Exception {
            JSONObject a = new JSONObject(json);
            File dir = new File(ctx.getCacheDir(), "pdf");
            if (!dir.exists() && !dir.mkdirs()) throw new Exception("Couldn't prepare the file");
            String filename = a.optString("filename", "Report.csv").replaceAll("[\\\\/:*?\"<>|]", "");
            File out = new File(dir, filename);
            FileOutputStream fos = new FileOutputStream(out);
            try {
                // has() checks for presence only, so an empty b64 string writes an empty file
                // rather than falling back to content.
                if (a.has("b64")) fos.write(Base64.decode(a.getString("b64"), Base64.DEFAULT));
                else fos.write(a.optString("content", "").getBytes("UTF-8"));
            } finally { fos.close(); }
            Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".files", out);
            final Intent send = new Intent(Intent.ACTION_SEND);
            send.setType(a.optString("mime", "text/csv"));
            send.putExtra(Intent.EXTRA_STREAM, uri);
            String subject = a.optString("subject", "");
            if (!subject.isEmpty()) send.putExtra(Intent.EXTRA_SUBJECT, subject);
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            act.runOnUiThread(new Runnable() { public void run() {
                try { act.startActivity(Intent.createChooser(send, "Share report")); }
                catch (ActivityNotFoundException ignored) {}
            }});
            return Json.ok();
        }});
    }

    /** Write a file to the cache and open it through an "Open with" chooser. */
    @JavascriptInterface
    public void openFile(final String cb, final String json) {
        // Same file writing as shareFile, but offers the file to viewers with ACTION_VIEW and an
        // "Open with" chooser; defaults are file.txt and text/plain.
        bg(cb, new Task() { public JSONObject run() throws Exception {
            JSONObject a = new JSONObject(json);
            File dir = new File(ctx.getCacheDir(), "pdf");
            if (!dir.exists() && !dir.mkdirs()) throw new Exception("Couldn't prepare the file");
            String filename = a.optString("filename", "file.txt").replaceAll("[\\\\/:*?\"<>|]", "");
            File out = new File(dir, filename);
            FileOutputStream fos = new FileOutputStream(out);
            try {
                if (a.has("b64")) fos.write(Base64.decode(a.getString("b64"), Base64.DEFAULT));
                else fos.write(a.optString("content", "").getBytes("UTF-8"));
            } finally { fos.close(); }
            Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".files", out);
            final Intent view = new Intent(Intent.ACTION_VIEW);
            // setDataAndType is needed for a view intent, since viewers match on the data's MIME
            // type, not an extra.
            view.setDataAndType(uri, a.optString("mime", "text/plain"));
            view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            act.runOnUiThread(new Runnable() { public void run() {
                try { act.startActivity(Intent.createChooser(view, "Open with")); }
                catch (ActivityNotFoundException ignored) {}
            }});
            // The reply is ok as soon as the file is written and the chooser is queued.
            return Json.ok();
        }});
    }


    @JavascriptInterface
    public void unlock(final String cb, final String json) {
        // Read the optional "device" flag, then let the activity authenticate.
        boolean device = false;
        // Malformed JSON just means device is false; the activity replies under cb once
        // authentication ends.
        try { device = new JSONObject(json).optBoolean("device", false); } catch (Exception ignored) {}
        act.authenticate(cb, device);
    }

    /** Tint the status+nav bars to match the app's current screen. */
    @JavascriptInterface
    public void setBars(final String cb, final String json) {
        try {
            JSONObject a = new JSONObject(json);
            // Runs on the calling thread, not through bg or runOnUiThread. Defaults: a dark status
            // bar colour, a white navigation bar and light styling for both bars.
            act.setBars(a.optString("status", "#1C2230"),
                        a.optString("nav", "#FFFFFF"),
                        a.optBoolean("lightNav", true),
                        a.optBoolean("lightStatus", true));
            act.reply(cb, Json.ok().toString());
        } catch (Exception e) {
            act.reply(cb, Json.err(e.getMessage()).toString());
        }
    }

    /** Share the installed APK. */
    @JavascriptInterface
    public void shareApp(final String cb, final String json) {
        bg(cb, new Task() { public JSONObject run() throws Exception {
            JSONObject a = new JSONObject(json);
            // sourceDir is the installed APK's path; the copy goes to cache/pdf because
            // FileProvider serves files from there, which it can't do for the install location.
            File src = new File(ctx.getApplicationInfo().sourceDir);
            File dir = new File(ctx.getCacheDir(), "pdf");
            if (!dir.exists() && !dir.mkdirs()) throw new Exception("Couldn't prepare the file");
            File apk = new File(dir, "ShopMate-AI.apk");
            FileInputStream fis = new FileInputStream(src);
            FileOutputStream fos = new FileOutputStream(apk);
            // Copies in 64 KiB blocks until read returns -1 at the end of the file; both streams
            // are closed even if the copy fails.
            try { byte[] buf = new byte[65536]; int n; while ((n = fis.read(buf)) > 0) fos.write(buf, 0, n); }
            finally { fis.close(); fos.close(); }
            Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".files", apk);
            final Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("application/vnd.android.package-archive");
            send.putExtra(Intent.EXTRA_STREAM, uri);
            send.putExtra(Intent.EXTRA_SUBJECT, "ShopMate AI app");
            String text = a.optString("text", "");
            if (!text.isEmpty()) send.putExtra(Intent.EXTRA_TEXT, text);
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            act.runOnUiThread(new Runnable() { public void run() {
                try { act.startActivity(Intent.createChooser(send, "Share ShopMate AI")); }
                catch (ActivityNotFoundException ignored) {}
            }});
            JSONObject out = Json.ok();
            // The reply reports the copied file's size in bytes, so the page can show it.
            Json.put(out, "size", apk.length());
            return out;
        }});
    }

    // === open the device's SMS composer with the number and message filled in ===
    @JavascriptInterface public void openSms(String phone, String message) {
        try {
            // The phone number is URI-encoded, so characters like '+' or spaces survive in the
            // smsto: URI; a null phone becomes an empty number and the user fills it in.
            Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(phone == null ? "" : phone)));
            // sms_body is the extra that SMS apps read for the prefilled text; nothing is sent
            // until the user sends it.
            i.putExtra("sms_body", message);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (Exception ignored) {}
    }

    // === open ONE prefilled email with every recipient in BCC ===
    // Recipients never see each other's addresses.
    @JavascriptInterface public void emailGroup(String json) {
        try {
            JSONObject a = new JSONObject(json);
            JSONArray bcc = a.optJSONArray("bcc");
            // A missing bcc array gives an empty recipient list, and the composer still opens.
            String[] recipients = new String[bcc == null ? 0 : bcc.length()];
            for (int i = 0; i < recipients.length; i++) recipients[i] = bcc.optString(i);
            // A bare "mailto:" with ACTION_SENDTO limits the match to email apps, and leaves the
            // To field empty so every address sits only in BCC.
            Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            i.putExtra(Intent.EXTRA_BCC, recipients);
            i.putExtra(Intent.EXTRA_SUBJECT, a.optString("subject", ""));
            i.putExtra(Intent.EXTRA_TEXT, a.optString("body", ""));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (Exception ignored) {}
    }

    /**
     * Schedules a reminder. An `sms` section goes to the native Scheduler; an `email`
     * section (with the invoice PDF) goes to the Google link.
     * {id,when,pdf,filename,folder,fromName,replyTo,label,sms?,email?}
     */
    @JavascriptInterface
    public void schedule(final String cb, final String json) {
        // An SMS part needs the messaging permissions first, so the raw JSON text is checked for
        // "sms":{ before parsing; on a match bg only starts once the permission flow calls back,
        // otherwise straight away.
        Task t = new Task() { public JSONObject run() throws Exception {
            return doSchedule(new JSONObject(json));
        }};
        if (json.contains("\"sms\":{")) act.withMessagingPermissions(new Runnable() { public void run() {
            bg(cb, t);
        }});
        else bg(cb, t);
    }

    /**
     * Schedules the SMS part on the device through Scheduler, then the email part through the web
     * link. Each result lands under its own key; a failed email never undoes an SMS already
     * scheduled.
     */
    private JSONObject doSchedule(JSONObject a) throws Exception {
        String id = a.getString("id");
        long when = a.getLong("when");
        JSONObject sms = a.optJSONObject("sms");
        JSONObject email = a.optJSONObject("email");

        JSONObject out = Json.ok();
        if (sms != null) {
            // Scheduler.add returns whether the job was scheduled exactly; the page uses this to
            // warn when only an inexact alarm was possible.
            boolean exact = Scheduler.add(ctx, id, when,
                sms.optString("phone", ""), sms.optString("text", ""),
                a.optString("label", "Reminder"));
            JSONObject sr = Json.ok();
            sr.put("exact", exact);
            out.put("sms", sr);
        }
        if (email != null) {
            String link = linkUrl(a);
            // Returns at once with the SMS result kept, so no PDF is made when the email can't be
            // sent anyway.
            if (link.isEmpty()) {
                out.put("email", Json.err("Set up the Google link in My shop to schedule emails."));
                return out;
            }
            // The PDF is only made for the email part; a missing "pdf" object throws and fails the
            // whole call, even after the SMS job was added.
            byte[] pdf = PdfMaker.make(a.getJSONObject("pdf"));
            JSONObject req = new JSONObject();
            req.put("action", "schedule"); req.put("key", linkKey(a));
            // The send time goes to the script as ISO-8601 text in UTC, built from the epoch
            // milliseconds.
            req.put("id", id); req.put("when", Instant.ofEpochMilli(when).toString());
            req.put("to", email.optString("to", ""));
            req.put("subject", email.optString("subject", ""));
            req.put("body", email.optString("body", ""));
            req.put("fromName", a.optString("fromName", ""));
            req.put("replyTo", a.optString("replyTo", ""));
            req.put("pdf", Base64.encodeToString(pdf, Base64.NO_WRAP));
            req.put("filename", a.optString("filename", "Invoice.pdf"));
            req.put("folder", a.optString("folder", ""));
            JSONObject r;
            try { r = GoogleLink.call(link, req); } catch (Exception e) { r = Json.err(e.getMessage()); }
            // The script's own reply is reduced to ok or an error message, with a fixed text when
            // it gives none.
            out.put("email", r.optBoolean("ok")
                ? Json.ok() : Json.err(r.optString("error", "Google didn't answer")));
        }
        return out;
    }

    /** Schedule local notifications. {items:[{id,when,title,text}]} */
    @JavascriptInterface
    public void notifyAt(final String cb, final String json) {
        // Waits for the messaging permissions flow before scheduling, as the notifications need
        // them too.
        act.withMessagingPermissions(new Runnable() { public void run() {
            bg(cb, new Task() { public JSONObject run() throws Exception {
                JSONObject a = new JSONObject(json);
                JSONArray items = a.optJSONArray("items");
                if (items == null) items = new JSONArray();
                // The result starts true and is ANDed with each item, so one inexact item makes
                // the whole reply inexact; an empty list reports exact true.
                boolean exact = true;
                for (int i = 0; i < items.length(); i++) {
                    JSONObject it = items.optJSONObject(i);
                    if (it == null) continue;
                    // Items that aren't objects are skipped; a missing when gives 0, and the title
                    // defaults to "Reminder".
                    exact &= Scheduler.addNote(ctx, it.optString("id"),
                        it.optLong("when"), it.optString("title", "Reminder"),
                        it.optString("text", ""));
                }
                JSONObject out = Json.ok();
                out.put("exact", exact);
                return out;
            }});
        }});
    }

    /** Schedule one message per item, each its own job.
     *  {items:[{id,when,phone,text,label}]} */
    @JavascriptInterface
    public void scheduleMany(final String cb, final String json) {
        // Like notifyAt, it waits for the permission flow, then adds one Scheduler job per item
        // with the label defaulting to "Group message".
        act.withMessagingPermissions(new Runnable() { public void run() {
            bg(cb, new Task() { public JSONObject run() throws Exception {
                JSONObject a = new JSONObject(json);
                JSONArray items = a.optJSONArray("items");
                if (items == null) items = new JSONArray();
                boolean allExact = true;
                for (int i = 0; i < items.length(); i++) {
                    JSONObject it = items.optJSONObject(i);
                    if (it == null) continue;
                    // Items that aren't JSON objects are skipped; missing fields become "" or 0
                    // and are passed to Scheduler.add as is.
                    allExact &= Scheduler.add(ctx, it.optString("id"), it.optLong("when"),
                        it.optString("phone"), it.optString("text"),
                        it.optString("label", "Group message"));
                }
                JSONObject out = Json.ok();
                out.put("exact", allExact);
                return out;
            }});
        }});
    }

    /** Cancel a scheduled reminder everywhere it might live. */
    @JavascriptInterface
    public void cancel(final String cb, final String json) {
        // Removes each id from the device Scheduler, then asks the web link to cancel the same
        // ids, since an id may be an SMS job, an email job or both.
        bg(cb, new Task() { public JSONObject run() throws Exception {
            JSONObject a = new JSONObject(json);
            // Local jobs.
            JSONArray ids = a.optJSONArray("ids");
            if (ids == null) ids = new JSONArray();
            // Scheduler.remove is called for every id whether or not a local job exists under it.
            for (int i = 0; i < ids.length(); i++) Scheduler.remove(ctx, ids.optString(i));
            // The same ids on the Google side.
            String link = linkUrl(a);
            JSONObject out = Json.ok();
            // The link is only called when there are ids; a call failure is put under "email" and
            // the reply still says ok.
            if (!link.isEmpty() && ids.length() > 0) {
                JSONObject req = new JSONObject();
                req.put("action", "cancel"); req.put("key", linkKey(a)); req.put("ids", ids);
                try { out.put("email", GoogleLink.call(link, req)); }
                catch (Exception e) { out.put("email", Json.err(e.getMessage())); }
            }
            return out;
        }});
    }

    /** How did the scheduled jobs get on? */
    @JavascriptInterface
    public void status(final String cb, final String json) {
        // Builds "sms" as a map from id to Scheduler status for local jobs, and "email" from the
        // web link's status of emailIds, so the page can show both together.
        bg(cb, new Task() { public JSONObject run() throws Exception {
            JSONObject a = new JSONObject(json);
            JSONArray ids = a.optJSONArray("ids");
            if (ids == null) ids = new JSONArray();
            JSONObject sms = new JSONObject();
            for (int i = 0; i < ids.length(); i++) {
                String id = ids.optString(i);
                JSONObject s = Scheduler.statusOf(ctx, id);
                // Ids with no local status are left out of the map rather than set to null.
                if (s != null) sms.put(id, s);
            }
            JSONObject out = Json.ok();
            out.put("sms", sms);
            String link = linkUrl(a);
            JSONArray eids = a.optJSONArray("emailIds");
            // The email status is only asked for when a link exists and emailIds is non-empty.
            if (!link.isEmpty() && eids != null && eids.length() > 0) {
                JSONObject req = new JSONObject();
                req.put("action", "status"); req.put("key", linkKey(a)); req.put("ids", eids);
                try {
                    JSONObject r = GoogleLink.call(link, req);
                    // A failed or refused status call just leaves "email" out of the reply; the
                    // SMS part is still returned.
                    if (r.optBoolean("ok")) out.put("email", r.optJSONObject("items"));
                } catch (Exception ignored) {}
            }
            return out;
        }});
    }
}
