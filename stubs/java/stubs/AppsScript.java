/*
 * Stands in for the user's Google Apps Script web app (https://script.google.com/macros/s/<id>/exec)
 * with the Drive and mail it works on. As a deployed web app does, it runs the POST and answers it
 * with a redirect to script.googleusercontent.com, whose GET returns the JSON once. Drive is a
 * folder on disk, the mail an outbox in memory. Settings: stub.script.key (the key the script
 * knows, default "stub-key"), stub.drive (the Drive folder, default a new temporary folder) and
 * stub.script.old (deployment ids still running the first script, which knows neither keep nor
 * the inbox actions; default "old"). A domain deployment (/a/macros/<domain>/s/<id>/exec) sends
 * the caller to the Google sign-in page.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppsScript implements HttpHandler {
    /** Every email the script sent: to, subject, body, fromName, replyTo, attachment. */
    public static final List<JSONObject> outbox = Collections.synchronizedList(new ArrayList<>());
    /** Answers waiting for their GET, by user_content_key. */
    private static final Map<String, String> answers = Collections.synchronizedMap(new HashMap<>());
    /** Scheduled email jobs by id; a sent one has "sent". */
    private static final Map<String, JSONObject> jobs = new HashMap<>();
    private static final String MISSING = "<html><body>Sorry, unable to open the file at this time.</body></html>";
    private static final Pattern EXEC = Pattern.compile("/(a/macros/[^/]+|macros)/s/([^/]+)/exec");

    private static Path drive;

    /** The folder standing for the user's Drive. */
    public static synchronized Path drive() throws java.io.IOException {
        if (drive == null) {
            String d = System.getProperty("stub.drive");
            drive = d != null ? Paths.get(d) : Files.createTempDirectory("stub-drive");
        }
        return drive;
    }

    @Override public void handle(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath(), query = String.valueOf(ex.getRequestURI().getQuery());
        if (ex.getRequestHeaders().getFirst("Host").startsWith("script.googleusercontent.com")) {
            String a = path.equals("/macros/echo") ? answers.remove(query.replaceAll(".*user_content_key=([^&]*).*", "$1")) : null;
            if (a == null) StubServer.send(ex, 404, "text/html", MISSING);
            else StubServer.send(ex, 200, "application/json; charset=utf-8", a);
            return;
        }
        Matcher m = EXEC.matcher(path);
        if (!m.matches() || !"POST".equals(ex.getRequestMethod())) {
            StubServer.send(ex, 404, "text/html", MISSING);
            return;
        }
        String next;
        if (m.group(1).startsWith("a/")) {
            // Only signed-in members of the domain may run it.
            next = "https://accounts.google.com/ServiceLogin?continue="
                    + URLEncoder.encode("https://script.google.com" + path, StandardCharsets.UTF_8);
        } else {
            String token = UUID.randomUUID().toString();
            boolean old = Arrays.asList(System.getProperty("stub.script.old", "old").split(",")).contains(m.group(2));
            try { answers.put(token, run(new JSONObject(new String(StubServer.body(ex), StandardCharsets.UTF_8)), old).toString()); }
            catch (Exception e) { throw new java.io.IOException(e); }
            next = "https://script.googleusercontent.com/macros/echo?user_content_key=" + token + "&lib=" + m.group(2);
        }
        ex.getResponseHeaders().set("Location", next);
        StubServer.send(ex, 302, "text/html", "<html><body>Moved Temporarily</body></html>");
    }

    /** The script's doPost. */
    private static synchronized JSONObject run(JSONObject q, boolean old) throws Exception {
        if (!System.getProperty("stub.script.key", "stub-key").equals(q.optString("key"))) return err("Wrong key");
        String action = q.optString("action");
        if (old && (action.equals("keep") || action.startsWith("inbox"))) return err("Unknown action");
        Path dir = drive().resolve(q.optString("folder", ""));
        JSONObject out = new JSONObject().put("ok", true);
        switch (action) {
            case "ping": return out;
            case "backup":
                Files.createDirectories(drive());
                Files.writeString(drive().resolve("backup.json"), q.optString("data", ""));
                return out;
            case "restore":
                Path b = drive().resolve("backup.json");
                return Files.exists(b) ? out.put("data", Files.readString(b)) : err("No backup yet");
            case "keep": save(q, dir); return out;
            case "send": {
                Path f = save(q, dir);
                if (q.optBoolean("shareLink")) out.put("fileUrl", "https://drive.google.com/file/d/" + id(f) + "/view?usp=sharing");
                if (!q.optString("to", "").isEmpty()) mail(q);
                return out;
            }
            case "schedule": jobs.put(q.getString("id"), q); return out;
            case "cancel": {
                JSONArray ids = q.getJSONArray("ids");
                for (int i = 0; i < ids.length(); i++) jobs.remove(ids.getString(i));
                return out;
            }
            case "status": {
                // A job whose time has passed is sent now, as the script's trigger would have.
                JSONArray ids = q.getJSONArray("ids");
                JSONObject items = new JSONObject();
                for (int i = 0; i < ids.length(); i++) {
                    JSONObject j = jobs.get(ids.getString(i));
                    if (j != null && !j.has("sent") && !Instant.parse(j.getString("when")).isAfter(Instant.now())) {
                        mail(j); j.put("sent", true);
                    }
                    items.put(ids.getString(i), j == null ? "none" : j.has("sent") ? "sent" : "scheduled");
                }
                return out.put("items", items);
            }
            case "inboxList": {
                JSONArray files = new JSONArray();
                Path in = dir.resolve("To read");
                if (Files.isDirectory(in)) try (Stream<Path> s = Files.list(in)) {
                    for (Path f : (Iterable<Path>) s.filter(Files::isRegularFile).sorted()::iterator)
                        files.put(new JSONObject().put("id", id(f)).put("name", f.getFileName().toString()).put("mime", mime(f)));
                }
                return out.put("files", files);
            }
            case "inboxGet": {
                Path f = file(q.getString("id"));
                return out.put("b64", Base64.getEncoder().encodeToString(Files.readAllBytes(f))).put("mime", mime(f));
            }
            case "inboxDone": {
                Path read = Files.createDirectories(dir.resolve("Read"));
                JSONArray ids = q.getJSONArray("ids");
                for (int i = 0; i < ids.length(); i++) {
                    Path f = file(ids.getString(i));
                    Files.move(f, read.resolve(f.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                }
                return out.put("moved", ids.length());
            }
            default: return err("Unknown action");
        }
    }

    /** Writes the PDF as filename in dir; other PDFs starting with prefix go, as on the phone. */
    private static Path save(JSONObject q, Path dir) throws Exception {
        Path f = Files.createDirectories(dir).resolve(q.getString("filename"));
        String prefix = q.optString("prefix", "");
        if (!prefix.isEmpty()) try (Stream<Path> s = Files.list(dir)) {
            for (Path o : (Iterable<Path>) s::iterator) {
                String n = o.getFileName().toString();
                if (!o.equals(f) && n.startsWith(prefix) && n.endsWith(".pdf")) Files.delete(o);
            }
        }
        return Files.write(f, Base64.getDecoder().decode(q.getString("pdf")));
    }

    private static void mail(JSONObject q) throws Exception {
        outbox.add(new JSONObject().put("to", q.optString("to")).put("subject", q.optString("subject"))
                .put("body", q.optString("body")).put("fromName", q.optString("fromName"))
                .put("replyTo", q.optString("replyTo")).put("attachment", q.optString("filename")));
    }

    /** A Drive file id: its path under the Drive folder, base64url. */
    private static String id(Path f) throws java.io.IOException {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(drive().relativize(f).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Path file(String id) throws java.io.IOException {
        return drive().resolve(new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8));
    }

    private static String mime(Path f) {
        String t = URLConnection.guessContentTypeFromName(f.getFileName().toString());
        return t == null ? "application/octet-stream" : t;
    }

    private static JSONObject err(String msg) throws Exception { return new JSONObject().put("ok", false).put("error", msg); }
}
