package au.com.lanbelix.invoices;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cloud read + chat via Google's free Gemini (needs your own free API key).
 *
 *  - Your key is saved on the phone, nowhere else.
 *  - The working model is remembered, so a model shutdown self-heals: the call falls
 *    through to whatever still works and stays there.
 *
 * ask() = one call with streaming text; jsonMode asks for a JSON-only answer.
 */
final class CloudAi {
    /** Newest first; tried after the saved model when it fails. */
    static final String[] MODELS = {
        "gemini-3.6-flash", "gemini-3.5-flash", "gemini-3.5-flash-lite", "gemini-3.1-flash-lite"
    };

    /**
     * onChunk may fire many times before the final onDone or onError. ask blocks on network calls
     * and sleeps, so it must run off the main thread.
     */
    interface Listener { void onChunk(String text); void onDone(); void onError(String message); }

    private CloudAi() {}

    private static SharedPreferences p(Context ctx) { return ctx.getSharedPreferences("gp_ai", Context.MODE_PRIVATE); }

    static boolean hasKey(Context ctx) { return !p(ctx).getString("gkey", "").isEmpty(); }
    /**
     * The key is trimmed. Null is stored as "", which hasKey treats as no key.
     */
    static void setKey(Context ctx, String key) { p(ctx).edit().putString("gkey", key == null ? "" : key.trim()).apply(); }

    /**
     * Until a fallback model has replaced it, this is the newest model in MODELS.
     */
    static String model(Context ctx) { return p(ctx).getString("gmodel", MODELS[0]); }

    /** Keep the document/photo just read, under its own docId ("" = the shared slot), so
     *  several callers can each keep their own page. */
    static void rememberDoc(Context ctx, byte[] bytes, String mime) { rememberDoc(ctx, bytes, mime, ""); }
    /**
     * Failures are ignored, so a document that can't be written is simply not attached later. The
     * mime type is stored per docId.
     */
    static void rememberDoc(Context ctx, byte[] bytes, String mime, String docId) {
        try {
            File f = docFile(ctx, docId);
            FileOutputStream os = new FileOutputStream(f);
            try { os.write(bytes); } finally { os.close(); }
            p(ctx).edit().putString("lastdocMime" + docId, mime).apply();
        } catch (Exception ignored) {}
    }

    private static File docFile(Context ctx, String docId) {
        // docId is reduced to letters and digits. An empty or null id uses the shared
        // "lastdoc.bin".
        return new File(ctx.getCacheDir(), docId == null || docId.isEmpty()
                ? "lastdoc.bin" : "doc_" + docId.replaceAll("[^A-Za-z0-9]", "") + ".bin");
    }

    /** Attach the remembered document for docId (a keyed one is deleted once read), or
     *  null if there is none or it is too big. */
    private static JSONObject lastDocPart(Context ctx, String docId) throws Exception {
        if (docId == null) docId = "";
        File f = docFile(ctx, docId);
        // An empty file counts as no document. Anything over 15,000,000 bytes is skipped, not
        // sent.
        if (!f.exists() || f.length() == 0 || f.length() > 15000000) return null;
        byte[] bytes = new byte[(int)f.length()];
        FileInputStream in = new FileInputStream(f);
        try { int r, off = 0; while (off < bytes.length && (r = in.read(bytes, off, bytes.length - off)) >= 0) off += r; }
        finally { in.close(); }
        JSONObject inline = new JSONObject();
        inline.put("mime_type", p(ctx).getString("lastdocMime" + docId, "image/jpeg"));
        // A keyed document is used once and deleted before the request goes out, so a failed ask
        // won't attach it again. The shared slot stays for later asks.
        if (!docId.isEmpty()) { f.delete(); p(ctx).edit().remove("lastdocMime" + docId).apply(); }
        inline.put("data", Base64.encodeToString(bytes, Base64.NO_WRAP));
        JSONObject part = new JSONObject();
        part.put("inline_data", inline);
        return part;
    }

    private static JSONObject textPart(String text) throws Exception {
        JSONObject o = new JSONObject(); o.put("text", text); return o;
    }

    /** Ask with conversation memory (history = prior turns, oldest first, alternating
     *  user/model starting user) + optionally the remembered document. jsonMode asks for a
     *  JSON-only answer. Text streams via onChunk. Switches model if needed. */
    static void ask(Context ctx, String systemPrompt, JSONArray history, String question,
                    double temperature, boolean attachDoc, boolean jsonMode, final Listener onResult) {
        ask(ctx, systemPrompt, history, question, temperature, attachDoc, "", jsonMode, onResult);
    }

    /** docId selects WHICH remembered document to attach ("" = the shared slot). */
    static void ask(Context ctx, String systemPrompt, JSONArray history, String question,
                    double temperature, boolean attachDoc, String docId, boolean jsonMode,
                    final Listener onResult) {
        SharedPreferences prefs = p(ctx);
        String key = prefs.getString("gkey", "");
        if (key.isEmpty()) { onResult.onError("Add your free Google AI key first"); return; }
        try {
            JSONObject body = new JSONObject();
            if (systemPrompt != null && !systemPrompt.isEmpty()) {
                JSONObject si = new JSONObject();
                si.put("parts", new JSONArray().put(textPart(systemPrompt)));
                body.put("systemInstruction", si);
            }
            JSONArray contents = new JSONArray();
            if (history != null) for (int i = 0; i < history.length(); i++) {
                JSONObject turn = new JSONObject();
                // Roles come only from the index: entry 0 is user, 1 is model, and so on. History
                // must start with a user turn and alternate.
                turn.put("role", i % 2 == 0 ? "user" : "model");
                turn.put("parts", new JSONArray().put(textPart(history.optString(i))));
                contents.put(turn);
            }
            JSONArray parts = new JSONArray();
            // The document part goes before the question text in the final user turn.
            if (attachDoc) { JSONObject dp = lastDocPart(ctx, docId); if (dp != null) parts.put(dp); }
            parts.put(textPart(question));
            JSONObject user = new JSONObject(); user.put("role", "user"); user.put("parts", parts);
            contents.put(user); body.put("contents", contents);
            JSONObject gen = new JSONObject();
            gen.put("temperature", temperature);
            if (jsonMode) gen.put("responseMimeType", "application/json");
            body.put("generationConfig", gen);
            // The payload is built once and reused for every model and retry.
            final byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);

            String saved = model(ctx);
            // The saved model is tried first, then the rest of MODELS in order, without repeats.
            List<String> models = new ArrayList<>(); models.add(saved);
            for (String m : MODELS) if (!m.equals(saved)) models.add(m);

            Set<String> tried = new HashSet<>();
            String lastErr = "";
            boolean rateLimited = false;
            // Up to 3 attempts: 5s pause before attempt 2, 10s before attempt 3 (rate limit/load).
            for (int attempt = 0; attempt < 3; attempt++) {
                // Waits 5 s before attempt 2 and 10 s before attempt 3, blocking this thread.
                if (attempt > 0) Thread.sleep(5000L * attempt);
                boolean worthRetry = false;
                for (String m : models) {
                    // Only models reported unavailable are recorded here. Models that gave 429 or
                    // 5xx are tried again on the next attempt.
                    if (tried.contains(m)) continue;
                    int code = stream(m, key, payload, onResult);
                    if (code == 200) {
                        // The saved model changes only after it was itself found unavailable. A
                        // fallback that succeeds after the saved model hit 429 doesn't replace it.
                        if (!m.equals(saved) && tried.contains(saved)) prefs.edit().putString("gmodel", m).apply();
                        onResult.onDone(); return;
                    }
                    // -2 means stream has already called onError.
                    if (code == -2) return; // answered with an error via onResult
                    String msg = lastBody.get();
                    // A rejected key ends the whole call, because every model would reject it too.
                    if (msg.contains("API key") || msg.contains("API_KEY") || code == 401 || code == 403) {
                        onResult.onError("Google didn't accept the AI key. Check it in the ✨ Ask AI screen."); return;
                    }
                    if (code == 404 || msg.contains("not found") || msg.contains("is not supported")) {
                        tried.add(m); lastErr = "Google AI model " + m + " isn't available"; continue;
                    }
                    if (code == 429) { worthRetry = true; rateLimited = true; }      // rate-limited — retry after a pause
                    else if (code >= 500) { worthRetry = true; lastErr = "Google's AI is very busy right now. Wait a minute and try again."; }
                    else { onResult.onError("Google AI error " + code + (msg.isEmpty() ? "" : ": " + msg)); return; }
                }
                // If no model gave 429 or 5xx (for example, all unavailable), retrying can't help.
                if (!worthRetry) break;
            }
            // When rate-limited, the limit message replaces "model isn't available", but a 5xx
            // "busy" message is kept.
            if (rateLimited && lastErr.startsWith("Google AI model")) lastErr = "";
            if (rateLimited && lastErr.isEmpty()) lastErr = "The free Google AI limit is used up for now. Try again in a minute (or tomorrow if it's the daily limit).";
            onResult.onError(lastErr.isEmpty() ? "Google AI didn't answer" : lastErr);
        } catch (Exception e) {
            onResult.onError("No connection to Google AI. Check your internet. (" + (e.getMessage() == null ? e.toString() : e.getMessage()) + ")");
        }
    }

    /**
     * Holds the connection in flight so stop() can disconnect it from another thread.
     */
    private static volatile HttpURLConnection current;
    /**
     * Written by stream on a non-200 reply and read by ask straight after, on the same thread, so
     * two asks at once each read their own error.
     */
    private static final ThreadLocal<String> lastBody = new ThreadLocal<>();

    /** Stream one generateContent call. Returns 200 on success, otherwise the HTTP code
     *  (with the error message in lastBody); -2 once it has already answered the user with
     *  an error — the caller must stop. Streams "data:" lines so a long answer shows
     *  immediately and can be stopped. */
    private static int stream(String model, String key, byte[] payload, final Listener onResult) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(
                "https://generativelanguage.googleapis.com/v1beta/models/" + model + ":streamGenerateContent?alt=sse").openConnection();
        current = c;
        try {
            c.setRequestMethod("POST");
            c.setConnectTimeout(20000);
            c.setReadTimeout(120000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            // The key goes in a header, not in the URL.
            c.setRequestProperty("x-goog-api-key", key);
            OutputStream out = c.getOutputStream();
            try { out.write(payload); } finally { out.close(); }
            int code = c.getResponseCode();
            if (code != 200) {
                lastBody.set("");
                try {
                    InputStream es = c.getErrorStream();
                    if (es != null) {
                        JSONObject err = new JSONObject(new String(readAll(es), StandardCharsets.UTF_8));
                        // Keeps only error.message. An error body that doesn't parse leaves
                        // lastBody as "".
                        lastBody.set(err.optJSONObject("error") != null ? err.optJSONObject("error").optString("message", "") : "");
                    }
                } catch (Exception ignored) {}
                return code;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
            String line;
            boolean gotText = false;
            while ((line = reader.readLine()) != null) {
                // Lines without "data:", such as blank event separators, carry no chunk.
                if (!line.startsWith("data:")) continue;
                String data = line.substring(5).trim();
                if (data.isEmpty()) continue;
                JSONObject chunk = new JSONObject(data);
                JSONArray candidates = chunk.optJSONArray("candidates");
                if (candidates == null || candidates.length() == 0) {
                    JSONObject pf = chunk.optJSONObject("promptFeedback");
                    // A blocked prompt arrives with no candidates and a blockReason.
                    if (pf != null && pf.has("blockReason")) { onResult.onError("Google AI declined to answer that."); return -2; }
                    continue;
                }
                JSONObject content = candidates.getJSONObject(0).optJSONObject("content");
                JSONArray parts = content == null ? null : content.optJSONArray("parts");
                if (parts == null) continue;
                for (int i = 0; i < parts.length(); i++) {
                    JSONObject part = parts.getJSONObject(i);
                    if (part.optBoolean("thought")) continue;   // skip thinking parts
                    String text = part.optString("text", "");
                    if (!text.isEmpty()) { gotText = true; onResult.onChunk(text); }
                }
            }
            reader.close();
            // A 200 reply with no text is reported here, and -2 stops ask from trying other
            // models.
            if (!gotText) { onResult.onError("Google AI sent an empty answer. Try asking again."); return -2; }
            return 200;
        } finally { current = null; c.disconnect(); }
    }

    /** Abort the in-flight call (the Stop button). */
    static void stop() { HttpURLConnection c = current; if (c != null) try { c.disconnect(); } catch (Exception ignored) {} }

    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int n;
        // The loop stops when read returns 0 or -1. The size check runs after each write, so the
        // cap is exceeded by at most one buffer before it throws.
        while ((n = in.read(buf)) > 0) { o.write(buf, 0, n); if (o.size() > 15000000) throw new Exception("File too big"); }
        return o.toByteArray();
    }
}
