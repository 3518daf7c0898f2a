/*
 * Stands in for Google's Gemini API (generativelanguage.googleapis.com): the
 * models/<model>:streamGenerateContent?alt=sse call CloudAi makes. Settings: stub.gemini.key (the
 * one API key it knows, from the x-goog-api-key header; default "stub-ai-key") and
 * stub.gemini.models (the models it serves, comma-separated; default all of CloudAi.MODELS). Its
 * answer is worked out from the request and streamed as several server-sent events: the question's
 * words given back, how many earlier turns came with it and what document (mime type, size) was
 * attached, a word at a time with a pause before each after the first; as one JSON object when
 * generationConfig.responseMimeType is application/json.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

class Gemini implements HttpHandler {
    private static final Pattern STREAM = Pattern.compile("/v1beta/models/([^/:]+):streamGenerateContent");

    @Override public void handle(HttpExchange ex) throws java.io.IOException {
        Matcher m = STREAM.matcher(ex.getRequestURI().getPath());
        try {
            if (!m.matches()) { error(ex, 404, "NOT_FOUND", "Method not found."); return; }
            if (!System.getProperty("stub.gemini.key", "stub-ai-key").equals(ex.getRequestHeaders().getFirst("x-goog-api-key"))) {
                error(ex, 400, "INVALID_ARGUMENT", "API key not valid. Please pass a valid API key."); return;
            }
            if (!models().contains(m.group(1))) {
                error(ex, 404, "NOT_FOUND", "models/" + m.group(1) + " is not found for API version v1beta, or is not supported for generateContent."); return;
            }
            JSONObject q = new JSONObject(new String(StubServer.body(ex), StandardCharsets.UTF_8));
            JSONArray contents = q.getJSONArray("contents");
            JSONArray parts = contents.getJSONObject(contents.length() - 1).getJSONArray("parts");
            String question = "";
            JSONObject doc = null;
            for (int i = 0; i < parts.length(); i++) {
                JSONObject p = parts.getJSONObject(i), d = p.optJSONObject("inline_data");
                if (p.has("text")) question = p.getString("text");
                if (d != null) doc = new JSONObject().put("mime", d.getString("mime_type"))
                        .put("size", Base64.getDecoder().decode(d.getString("data")).length);
            }
            int turns = contents.length() - 1;
            JSONObject gen = q.optJSONObject("generationConfig");
            String answer = gen != null && "application/json".equals(gen.optString("responseMimeType"))
                    ? new JSONObject().put("question", question).put("turns", turns).put("document", doc == null ? JSONObject.NULL : doc).toString()
                    : "You asked: " + question + " (after " + turns + " turns)"
                        + (doc == null ? "" : " with a " + doc.getString("mime") + " of " + doc.getInt("size") + " bytes");
            // The answer a word at a time, one event each, with a pause before each after the first
            // as Google's server paces its stream. (The JDK's HttpURLConnection, unlike Android's, lets
            // disconnect() in only between two reads, so a stop needs many of them to land early.)
            ex.getResponseHeaders().set("Content-Type", "text/event-stream");
            ex.sendResponseHeaders(200, 0);
            try (OutputStream os = ex.getResponseBody()) {
                String[] words = answer.split("(?<= )");
                for (int i = 0; i < words.length; i++) {
                    if (i > 0) Thread.sleep(200);
                    JSONObject content = new JSONObject().put("role", "model").put("parts", new JSONArray().put(new JSONObject().put("text", words[i])));
                    JSONObject event = new JSONObject().put("candidates", new JSONArray().put(new JSONObject().put("content", content).put("index", 0)));
                    os.write(("data: " + event + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    os.flush();
                }
            }
        } catch (org.json.JSONException | ReflectiveOperationException | InterruptedException e) { throw new java.io.IOException(e); }
    }

    private static List<String> models() throws ReflectiveOperationException {
        String s = System.getProperty("stub.gemini.models");
        if (s != null) return Arrays.asList(s.split(","));
        Field f = Class.forName("au.com.lanbelix.invoices.CloudAi").getDeclaredField("MODELS");
        f.setAccessible(true);
        return Arrays.asList((String[]) f.get(null));
    }

    private static void error(HttpExchange ex, int code, String status, String message) throws org.json.JSONException, java.io.IOException {
        JSONObject e = new JSONObject().put("code", code).put("message", message).put("status", status);
        StubServer.send(ex, code, "application/json; charset=UTF-8", new JSONObject().put("error", e).toString());
    }
}
