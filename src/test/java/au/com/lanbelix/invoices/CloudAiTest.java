/*
 * Drives the bridge's cloud AI calls against the locally started server, covering saving the key,
 * the chosen model, streamed answers with chat history, a question about a stored document, and
 * recovery from a rejected key or a missing model. Each call gets a fresh callback id from the
 * shared counter. Page then collects the single reply, or joins the chunks sent back under that
 * id.
 */
package au.com.lanbelix.invoices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Page;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CloudAiTest {
    /**
     * Static, so callback ids stay unique across tests in one run; ask and setKey pre-increment
     * it, so right after a call "ai" + n is that call's id, which the chunk count below relies on.
     */
    static int n;
    Bridge b;

    @BeforeClass public static void server() throws Exception { StubServer.start(); }
    @Before public void open() { b = Page.bridge(Page.launch().get()); }

    String ask(String json) { String cb = "ai" + ++n; b.aiAskCloud(cb, json); return Page.chunks(cb); }
    /**
     * Fails the test at once unless the bridge replies ok for this callback.
     */
    void setKey(String k) { String cb = "ai" + ++n; b.aiSetKey(cb, "{\"key\":\"" + k + "\"}"); assertTrue(Page.reply(cb).optBoolean("ok")); }

    @Test public void keyThenStreamedAnswerWithHistory() throws Exception {
        assertFalse(new JSONObject(b.aiCloudInfo()).getBoolean("hasKey"));
        // The key has spaces on both sides, yet the ask below is still expected to be answered.
        setKey(" stub-ai-key ");
        JSONObject info = new JSONObject(b.aiCloudInfo());
        assertTrue(info.getBoolean("hasKey"));
        assertEquals(CloudAi.MODELS[0], info.getString("model"));
        assertEquals("You asked: what is due this week (after 2 turns)",
                ask("{\"text\":\"what is due this week\",\"history\":[\"hi\",\"hello\"]}"));
        int pieces = 0;
        // Page.calls is locked while it is scanned; more than two onAiChunk calls for the last id
        // show the answer arrived in pieces rather than all at once.
        synchronized (Page.calls) { for (String c : Page.calls) if (c.startsWith("onAiChunk(\"ai" + n + "\"")) pieces++; }
        assertTrue(pieces > 2);
    }

    @Test public void jsonAnswerAboutAnAttachedDocument() throws Exception {
        setKey("stub-ai-key");
        String cb = "ai" + ++n;
        // The stored document is expected back with size 6, which matches the eight base64
        // characters in the data URL (8 / 4 × 3 = 6 bytes).
        b.useDoc(cb, "{\"slot\":\"inv\",\"dataUrl\":\"data:application/pdf;base64,JVBERi0x\"}");
        assertTrue(Page.reply(cb).optBoolean("ok"));
        JSONObject r = new JSONObject(ask("{\"text\":\"total?\",\"json\":true,\"attachDoc\":true,\"docSlot\":\"inv\"}"));
        assertEquals("total?", r.getString("question"));
        assertEquals("application/pdf", r.getJSONObject("document").getString("mime"));
        assertEquals(6, r.getJSONObject("document").getInt("size"));
    }

    @Test public void wrongKeyStopsAndAMissingModelIsReplacedForGood() throws Exception {
        setKey("nope");
        assertTrue(ask("{\"text\":\"hi\"}").startsWith("[[ERR]]Google didn't accept the AI key"));
        setKey("stub-ai-key");
        // The server is told to offer only the third and fourth models, so the default first model
        // is missing; the answer must still come, and the third model must stay chosen afterwards,
        // while finally restores the full list for other tests.
        System.setProperty("stub.gemini.models", CloudAi.MODELS[2] + "," + CloudAi.MODELS[3]);
        try {
            assertEquals("You asked: hi (after 0 turns)", ask("{\"text\":\"hi\"}"));
            assertEquals(CloudAi.MODELS[2], new JSONObject(b.aiCloudInfo()).getString("model"));
        } finally { System.clearProperty("stub.gemini.models"); }
    }
}
