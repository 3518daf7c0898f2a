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
public class GoogleLinkTest {
    static final String EXEC = "https://script.google.com/macros/s/AKfy1/exec";
    interface Call { void run(String cb, String json); }
    static int n;
    Bridge b;

    @BeforeClass public static void server() throws Exception { StubServer.start(); }
    @Before public void open() { b = Page.bridge(Page.launch().get()); }

    /** The page's request: the link, its key and more fields. */
    static String req(String url, String key, String more) {
        return "{\"link\":{\"url\":\"" + url + "\",\"key\":\"" + key + "\"}" + more + "}";
    }
    static JSONObject call(Call c, String json) { String cb = "g" + ++n; c.run(cb, json); return Page.reply(cb); }
    static String error(Call c, String json) { JSONObject r = call(c, json); assertFalse(r.optBoolean("ok")); return r.optString("error"); }

    @Test public void pingBackupRestoreAndAPageCall() throws Exception {
        assertTrue(call(b::ping, req(EXEC, "stub-key", "")).getBoolean("ok"));
        assertTrue(call(b::backup, req(EXEC, "stub-key", ",\"data\":\"{\\\"shop\\\":7}\"")).getBoolean("ok"));
        assertEquals("{\"shop\":7}", call(b::restore, req(EXEC, "stub-key", "")).getString("data"));
        // The link's key replaces the one in the page's body.
        assertTrue(call(b::gcall, req(EXEC, "stub-key", ",\"body\":{\"action\":\"ping\",\"key\":\"x\"}")).getBoolean("ok"));
    }

    @Test public void linkRules() throws Exception {
        assertEquals("Wrong key", error(b::ping, req(EXEC, "stub-kex", "")));
        assertEquals("Unknown action", error(b::gcall, req(EXEC, "stub-key", ",\"body\":{\"action\":\"fly\"}")));
        assertTrue(error(b::ping, req(EXEC.replace("exec", "dev"), "stub-key", "")).contains("ends in /dev"));
        assertTrue(error(b::ping, req(EXEC.replace("/macros/", "/a/macros/shop.example/"), "stub-key", ""))
                .startsWith("Google is asking to sign in"));
    }
}
