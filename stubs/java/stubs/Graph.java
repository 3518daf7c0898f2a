/*
 * Stand-in for the Facebook Graph API (graph.facebook.com) as Social calls it. It knows one page:
 * its id, name, linked Instagram business account and page access token come from the settings
 * stub.fb.page, stub.fb.name, stub.fb.ig and stub.fb.token (stub.fb.ig empty: no account linked).
 * Every node (page, Instagram account, photo, media container, Instagram media) is kept with its
 * fields and read with GET /{id}?fields=...; POST /{page}/photos keeps the uploaded picture as a
 * file in a temp folder, served at https://graph.facebook.com/stub-photos/<id>.jpg; POST
 * /{ig}/media fetches a picture from its address into a container, POST /{ig}/media_publish
 * publishes it. A wrong token, an unknown id or a bad parameter gets the API's own error shape.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

class Graph implements HttpHandler {
    private final String page = System.getProperty("stub.fb.page", "1000001");
    private final String token = System.getProperty("stub.fb.token", "page-token");
    private final String ig = System.getProperty("stub.fb.ig", "17841400000000001");
    /** Every node by id, with its fields as the API gives them. */
    private final Map<String, JSONObject> nodes = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis());
    private final File dir;

    Graph() throws Exception {
        dir = Files.createTempDirectory("graph-photos").toFile();
        dir.deleteOnExit();
        JSONObject p = node(page, "page").put("name", System.getProperty("stub.fb.name", "Lanbelix Test Page"));
        if (!ig.isEmpty()) {
            p.put("instagram_business_account", new JSONObject().put("id", ig));
            node(ig, "ig");
        }
    }

    private JSONObject node(String id, String kind) throws Exception {
        JSONObject n = new JSONObject().put("id", id).put("kind", kind);
        nodes.put(id, n);
        return n;
    }

    @Override public void handle(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath().replaceFirst("^/(v\\d+\\.\\d+/)?", "");
        try {
            if (path.startsWith("stub-photos/")) {
                // The picture's public address: no token, as on a CDN.
                File f = new File(dir, path.substring(12).replaceAll("[^0-9.a-z]", ""));
                if (f.isFile()) StubServer.send(ex, 200, "image/jpeg", Files.readAllBytes(f.toPath()));
                else StubServer.send(ex, 404, "text/plain", "Not found");
                return;
            }
            Map<String, String> q = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            params(ex.getRequestURI().getRawQuery(), q);
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            byte[] body = StubServer.body(ex);
            if (type.startsWith("multipart/form-data")) multipart(body, type.replaceFirst(".*boundary=", ""), q, files);
            else params(new String(body, StandardCharsets.UTF_8), q);

            if (!token.equals(q.get("access_token"))) {
                error(ex, 190, "OAuthException", "Invalid OAuth access token - Cannot parse access token");
                return;
            }
            String[] seg = path.split("/");
            JSONObject n = nodes.get(seg[0]);
            String kind = n == null ? "" : n.getString("kind");
            String edge = seg.length > 1 ? seg[1] : "";
            String method = ex.getRequestMethod();
            if (n != null && "GET".equals(method) && edge.isEmpty()) read(ex, n, q.get("fields"));
            else if ("page".equals(kind) && "POST".equals(method) && "photos".equals(edge)) photo(ex, q, files.get("source"));
            else if ("ig".equals(kind) && "POST".equals(method) && "media".equals(edge)) container(ex, q);
            else if ("ig".equals(kind) && "POST".equals(method) && "media_publish".equals(edge)) publish(ex, q.get("creation_id"));
            else error(ex, 100, "GraphMethodException", "Unsupported " + method.toLowerCase() + " request. Object with ID '" + seg[0]
                    + "' does not exist, cannot be loaded due to missing permissions, or does not support this operation.");
        } catch (Exception e) {
            error(ex, 1, "OAuthException", "An unknown error has occurred. (" + e + ")");
        }
    }

    /** GET /{id}?fields=a,b: the id and those of the fields the node has. */
    private void read(HttpExchange ex, JSONObject n, String fields) throws Exception {
        JSONObject out = new JSONObject().put("id", n.get("id"));
        if (fields != null) for (String f : fields.split(",")) if (n.has(f) && !"kind".equals(f)) out.put(f, n.get(f));
        json(ex, 200, out);
    }

    /** POST /{page}/photos with the picture as "source", "caption" or "message", "published" and
     *  "scheduled_publish_time" (seconds; only on an unpublished photo, 10 minutes to 30 days ahead). */
    private void photo(HttpExchange ex, Map<String, String> q, byte[] pic) throws Exception {
        if (pic == null || !(jpeg(pic) || (pic.length > 3 && pic[0] == (byte) 0x89 && pic[1] == 'P' && pic[2] == 'N' && pic[3] == 'G'))) {
            error(ex, 324, "OAuthException", "(#324) Missing or invalid image file");
            return;
        }
        boolean published = !"false".equals(q.get("published"));
        String when = q.get("scheduled_publish_time");
        if (when != null) {
            long s = Long.parseLong(when), now = System.currentTimeMillis() / 1000;
            if (published) { error(ex, 100, "OAuthException", "(#100) You cannot specify a scheduled publish time on a published post"); return; }
            if (s < now + 600 || s > now + 30 * 86400) { error(ex, 100, "OAuthException", "(#100) The specified scheduled publish time is invalid."); return; }
        }
        String id = String.valueOf(ids.incrementAndGet());
        File f = new File(dir, id + ".jpg");
        f.deleteOnExit();
        Files.write(f.toPath(), pic);
        JSONObject n = node(id, "photo").put("published", published)
                .put("name", q.containsKey("caption") ? q.get("caption") : q.getOrDefault("message", ""))
                .put("images", new JSONArray().put(new JSONObject().put("source", "https://graph.facebook.com/stub-photos/" + id + ".jpg")));
        JSONObject out = new JSONObject().put("id", id);
        if (when != null) n.put("scheduled_publish_time", Long.parseLong(when));
        if (published) out.put("post_id", page + "_" + id);
        json(ex, 200, out);
    }

    /** POST /{ig}/media: fetches image_url (JPEG only, as Instagram) into a container. */
    private void container(HttpExchange ex, Map<String, String> q) throws Exception {
        byte[] pic = null;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(q.get("image_url")).openConnection();
            if (c.getResponseCode() == 200) try (InputStream in = c.getInputStream()) { pic = in.readAllBytes(); }
        } catch (Exception ignored) {}
        if (pic == null || !jpeg(pic)) {
            error(ex, 9004, "OAuthException", "Media download has failed.: The media URI doesn't meet our requirements.");
            return;
        }
        String id = String.valueOf(ids.incrementAndGet());
        node(id, "container").put("ig", ig).put("caption", q.getOrDefault("caption", ""))
                .put("image_url", q.get("image_url")).put("status_code", "FINISHED");
        json(ex, 200, new JSONObject().put("id", id));
    }

    /** POST /{ig}/media_publish: a finished container of this account becomes Instagram media, once. */
    private void publish(HttpExchange ex, String creation) throws Exception {
        JSONObject c = creation == null ? null : nodes.get(creation);
        if (c == null || !"container".equals(c.getString("kind")) || !"FINISHED".equals(c.getString("status_code"))) {
            error(ex, 100, "OAuthException", "(#100) Param creation_id is not a media container ready to publish");
            return;
        }
        c.put("status_code", "PUBLISHED");
        String id = String.valueOf(ids.incrementAndGet());
        node(id, "media").put("caption", c.getString("caption")).put("media_type", "IMAGE").put("media_url", c.getString("image_url"));
        json(ex, 200, new JSONObject().put("id", id));
    }

    private static boolean jpeg(byte[] b) { return b.length > 2 && b[0] == (byte) 0xFF && b[1] == (byte) 0xD8; }

    private static void params(String s, Map<String, String> q) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    /** Text parts go into q, file parts (with a filename) into files. */
    private static void multipart(byte[] body, String boundary, Map<String, String> q, Map<String, byte[]> files) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            byte[] value = part.substring(h + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length()).getBytes(StandardCharsets.ISO_8859_1);
            if (head.contains("filename=")) files.put(name.group(1), value);
            else q.put(name.group(1), new String(value, StandardCharsets.UTF_8));
        }
    }

    private static void error(HttpExchange ex, int code, String type, String message) throws java.io.IOException {
        StubServer.send(ex, 400, "application/json; charset=UTF-8", "{\"error\":{\"message\":" + JSONObject.quote(message)
                + ",\"type\":\"" + type + "\",\"code\":" + code + ",\"fbtrace_id\":\"" + Long.toHexString(System.nanoTime()) + "\"}}");
    }

    private static void json(HttpExchange ex, int code, JSONObject o) throws java.io.IOException {
        StubServer.send(ex, code, "application/json; charset=UTF-8", o.toString());
    }
}
