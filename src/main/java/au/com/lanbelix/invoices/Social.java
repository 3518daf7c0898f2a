/*
 * Posting ads to the user's Facebook page and its linked Instagram business account through the
 * Graph API, plus the clipboard and data URLs. The page id and its page access token are kept in
 * private preferences; info never hands the token back. Graph API errors come back as the API's
 * own message in {ok:false, error}.
 */
package au.com.lanbelix.invoices;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class Social {
    private static final String GRAPH = "https://graph.facebook.com/v19.0/";

    /** A Graph API error; its message is the API's own. */
    private static final class Refused extends Exception { Refused(String m) { super(m); } }

    private Social() {}

    private static SharedPreferences p(Context ctx) { return ctx.getSharedPreferences("gp_fb", Context.MODE_PRIVATE); }

    /** The bytes of a base64 data URL: what follows the first comma. */
    static byte[] fromDataUrl(String dataUrl) throws Exception {
        int comma = dataUrl == null ? -1 : dataUrl.indexOf(',');
        if (comma < 0 || comma == dataUrl.length() - 1) throw new Exception("There's no picture to use");
        return Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT);
    }

    /** ClipboardManager wants the main thread, so calls from elsewhere are posted there. */
    static void copy(final Context ctx, final String text) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() { copy(ctx, text); }});
            return;
        }
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /** Looks the page up with the token; only a page the token opens is kept. */
    static JSONObject connect(Context ctx, String pageId, String token) throws Exception {
        pageId = pageId == null ? "" : pageId.trim();
        token = token == null ? "" : token.trim();
        if (pageId.isEmpty() || token.isEmpty()) return Json.err("Enter your Facebook page id and its access token");
        try {
            JSONObject page = graph("GET", pageId + "?fields=name,instagram_business_account&access_token=" + enc(token), null, null);
            JSONObject ig = page.optJSONObject("instagram_business_account");
            String igId = ig == null ? "" : ig.optString("id");
            p(ctx).edit().putString("page", pageId).putString("token", token)
                    .putString("name", page.optString("name")).putString("ig", igId).apply();
            JSONObject r = Json.ok();
            r.put("name", page.optString("name"));
            r.put("instagram", igId);
            return r;
        } catch (Refused e) { return Json.err(e.getMessage()); }
    }

    static JSONObject info(Context ctx) {
        SharedPreferences p = p(ctx);
        JSONObject r = Json.ok();
        Json.put(r, "connected", !p.getString("token", "").isEmpty());
        Json.put(r, "name", p.getString("name", ""));
        Json.put(r, "pageId", p.getString("page", ""));
        Json.put(r, "instagram", p.getString("ig", ""));
        return r;
    }

    static void forget(Context ctx) { p(ctx).edit().clear().apply(); }

    /** at > 0 (epoch ms) schedules the post: unpublished, going live at that time. */
    static JSONObject post(Context ctx, String dataUrl, String caption, long at) throws Exception {
        SharedPreferences p = p(ctx);
        if (p.getString("token", "").isEmpty()) return Json.err("Connect your Facebook page first");
        try {
            JSONObject r = Json.ok();
            r.put("id", photo(p, fromDataUrl(dataUrl), caption, at > 0 ? at / 1000 : 0, at <= 0));
            return r;
        } catch (Refused e) { return Json.err(e.getMessage()); }
    }

    /** Instagram fetches the picture from a public address: it is put on the page unpublished
     *  first, and its address goes into a media container, which is then published. */
    static JSONObject postInstagram(Context ctx, String dataUrl, String caption) throws Exception {
        SharedPreferences p = p(ctx);
        if (p.getString("token", "").isEmpty()) return Json.err("Connect your Facebook page first");
        String ig = p.getString("ig", "");
        if (ig.isEmpty()) return Json.err("This page has no Instagram business account linked. Link one to the page, then connect the page again.");
        String tok = "access_token=" + enc(p.getString("token", ""));
        try {
            String photoId = photo(p, fromDataUrl(dataUrl), "", 0, false);
            String url = graph("GET", photoId + "?fields=images&" + tok, null, null)
                    .getJSONArray("images").getJSONObject(0).getString("source");
            String container = graph("POST", ig + "/media", "application/x-www-form-urlencoded",
                    (tok + "&image_url=" + enc(url) + "&caption=" + enc(caption)).getBytes(StandardCharsets.UTF_8)).getString("id");
            JSONObject r = Json.ok();
            r.put("id", graph("POST", ig + "/media_publish", "application/x-www-form-urlencoded",
                    (tok + "&creation_id=" + enc(container)).getBytes(StandardCharsets.UTF_8)).getString("id"));
            return r;
        } catch (Refused e) { return Json.err(e.getMessage()); }
    }

    /** Uploads the picture to the page's photos as multipart ("source"); returns the photo id.
     *  when (seconds) > 0 schedules it, which the API only takes on an unpublished photo. */
    private static String photo(SharedPreferences p, byte[] pic, String caption, long when, boolean published) throws Exception {
        String b = "gp" + System.nanoTime();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        StringBuilder f = new StringBuilder();
        field(f, b, "caption", caption == null ? "" : caption);
        field(f, b, "published", String.valueOf(published));
        if (when > 0) field(f, b, "scheduled_publish_time", String.valueOf(when));
        f.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"source\"; filename=\"ad.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n");
        o.write(f.toString().getBytes(StandardCharsets.UTF_8));
        o.write(pic);
        o.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return graph("POST", p.getString("page", "") + "/photos?access_token=" + enc(p.getString("token", "")),
                "multipart/form-data; boundary=" + b, o.toByteArray()).getString("id");
    }

    private static void field(StringBuilder f, String b, String name, String value) {
        f.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"").append(name)
         .append("\"\r\n\r\n").append(value).append("\r\n");
    }

    private static String enc(String s) throws Exception { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); }

    /** One Graph API call; an {"error":{message}} answer throws Refused with that message. */
    private static JSONObject graph(String method, String path, String type, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(GRAPH + path).openConnection();
        try {
            c.setConnectTimeout(20000);
            c.setReadTimeout(90000);
            c.setRequestMethod(method);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", type);
                try (OutputStream os = c.getOutputStream()) { os.write(body); }
            }
            int code = c.getResponseCode();
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            String resp = in == null ? "" : new String(CloudAi.readAll(in), StandardCharsets.UTF_8).trim();
            if (!resp.startsWith("{")) throw new Exception("Facebook didn't answer properly (code " + code + ")");
            JSONObject r = new JSONObject(resp);
            JSONObject err = r.optJSONObject("error");
            if (err != null) throw new Refused(err.optString("message", "Facebook error " + code));
            return r;
        } finally { c.disconnect(); }
    }
}
