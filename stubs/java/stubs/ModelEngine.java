/*
 * Stand-in for LiteRT-LM's native engine (the native methods of
 * com.google.ai.edge.litertlm.LiteRtLmJni, a library that only a phone can load). The library's own
 * Kotlin code (Engine, Conversation, their JSON) runs unchanged on top of it. The engine opens only
 * ModelHost's placeholder model; any other file fails as the real engine's loader does. A
 * conversation keeps its system instruction and earlier turns; each message is answered on a
 * thread of its own with the question's words given back and how many earlier turns came with it,
 * streamed a word at a time in the library's message JSON, then onDone. Cancelling stops a stream
 * under way with the CANCELLED status (code 1).
 */
package stubs;

import com.google.ai.edge.litertlm.LiteRtLmJni;
import com.google.ai.edge.litertlm.LiteRtLmJniException;
import com.google.ai.edge.litertlm.NoRepeatNgramConfig;
import com.google.ai.edge.litertlm.RepetitionPenaltyConfig;
import com.google.ai.edge.litertlm.SamplerConfig;
import com.google.ai.edge.litertlm.ThinkingConfig;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = LiteRtLmJni.class, isInAndroidSdk = false)
public class ModelEngine {
    private static final AtomicLong handles = new AtomicLong();
    private static final Map<Long, Conversation> conversations = new ConcurrentHashMap<>();

    private static final class Conversation {
        /** The system instruction and the earlier turns' messages, oldest first. */
        final List<JSONObject> messages = new ArrayList<>();
        volatile boolean cancelled;
    }

    @Implementation
    protected long nativeCreateEngine(String modelPath, String backend, String visionBackend, String audioBackend,
            int maxTokens, int maxImages, String cacheDir, boolean benchmark, Boolean speculative, String npuLibs,
            String visionNpuLibs, String audioNpuLibs, int visualTokenBudget, int activationType, int i3, int i4,
            Boolean ynnpack, Integer i5) {
        byte[] head = ModelHost.HEADER.getBytes(StandardCharsets.UTF_8);
        try (InputStream in = new FileInputStream(modelPath)) {
            if (!Arrays.equals(head, in.readNBytes(head.length))) throw new IOException("not a LiteRT-LM model");
        } catch (IOException e) {
            throw new LiteRtLmJniException("Failed to create engine: INVALID_ARGUMENT: Unable to open model file "
                    + modelPath + ": " + e.getMessage());
        }
        return handles.incrementAndGet();
    }

    /** messages: the system instruction (role "system") and the earlier turns, as a JSON array. */
    @Implementation
    protected long nativeCreateConversation(long engine, SamplerConfig sampler, String messages, String tools,
            String channels, String extraContext, boolean constrained, Boolean b1, String s1, String s2, String s3,
            boolean b2, int i1, ThinkingConfig thinking, boolean b3, Boolean b4, Integer i2) throws JSONException {
        Conversation conv = new Conversation();
        JSONArray all = new JSONArray(messages);
        for (int n = 0; n < all.length(); n++) conv.messages.add(all.getJSONObject(n));
        long id = handles.incrementAndGet();
        conversations.put(id, conv);
        return id;
    }

    @Implementation
    protected void nativeDeleteConversation(long conversation) { conversations.remove(conversation); }

    @Implementation
    protected void nativeConversationCancelProcess(long conversation) {
        conversations.get(conversation).cancelled = true;
    }

    @Implementation
    protected void nativeSendMessageAsync(long conversation, String message, String extraContext,
            LiteRtLmJni.JniMessageCallback callback, Integer visualTokenBudget, RepetitionPenaltyConfig penalty,
            NoRepeatNgramConfig ngrams, int[] suppress, int maxOutput, ThinkingConfig thinking, int format,
            String schema) throws JSONException {
        Conversation conv = conversations.get(conversation);
        conv.cancelled = false;
        JSONObject user = new JSONObject(message);
        int turns = 0;
        for (JSONObject m : conv.messages) if (!"system".equals(m.getString("role"))) turns++;
        String answer = "You asked: " + text(user) + " (after " + turns + " turns)";
        new Thread(() -> {
            try {
                for (String word : answer.split("(?<= )")) {
                    Thread.sleep(100);
                    if (conv.cancelled) { callback.onError(1, "CANCELLED: the answer was stopped"); return; }
                    callback.onMessage(model(word).toString());
                }
                conv.messages.add(user);
                conv.messages.add(model(answer));
                callback.onDone();
            } catch (InterruptedException | JSONException e) {
                callback.onError(13, "INTERNAL: " + e);
            }
        }).start();
    }

    /** A message from the model as the library reads it: {"role":"assistant","content":[{"type":"text","text":...}]}. */
    private static JSONObject model(String text) throws JSONException {
        return new JSONObject().put("role", "assistant")
                .put("content", new JSONArray().put(new JSONObject().put("type", "text").put("text", text)));
    }

    private static String text(JSONObject message) throws JSONException {
        StringBuilder out = new StringBuilder();
        JSONArray parts = message.optJSONArray("content");
        for (int i = 0; parts != null && i < parts.length(); i++) out.append(parts.getJSONObject(i).optString("text"));
        return out.toString();
    }
}
