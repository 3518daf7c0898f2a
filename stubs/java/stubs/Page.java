/*
 * Stand-in for the page's script (a WebView runs no JavaScript under Robolectric): a shadow of
 * WebView that records every script the activity runs in the page (onNative, onAiChunk), plus the
 * helpers that the tests and the console use to start the app and wait for its answers.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import au.com.lanbelix.invoices.Bridge;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class Page extends ShadowWebView {
    /** Every script run in the page, in order. */
    public static final List<String> calls = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        synchronized (calls) { calls.add(script); }
        super.evaluateJavascript(script, callback);
    }

    /** HTML handed in as data loads at once, as in a phone's WebView: the client hears it finish. */
    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        performSuccessfulPageLoadClientCallbacks();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    /** Launches the app as the launcher does and returns its activity. */
    public static ActivityController<android.app.Activity> launch() {
        synchronized (calls) { calls.clear(); }
        // Each test gets a fresh data folder, while FileProvider remembers the first one it saw.
        try {
            java.lang.reflect.Field f = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            f.setAccessible(true);
            ((java.util.Map<?, ?>) f.get(null)).clear();
        } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
        Intent start = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        try {
            @SuppressWarnings("unchecked")
            Class<android.app.Activity> c = (Class<android.app.Activity>) Class.forName(start.getComponent().getClassName());
            return Robolectric.buildActivity(c, start).setup();
        } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
    }

    /** The object the activity handed the WebView as "Android". */
    public static Bridge bridge(android.app.Activity a) {
        return (Bridge) shadowOf(find(a.getWindow().getDecorView())).getJavascriptInterface("Android");
    }

    private static WebView find(android.view.View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) { WebView w = find(g.getChildAt(i)); if (w != null) return w; }
        }
        return null;
    }

    /** Runs the main looper until the page got onNative(cb, ...) and returns its result. */
    public static JSONObject reply(String cb) {
        String head = "onNative(" + JSONObject.quote(cb) + ", ";
        String s = await(head, 30000);
        if (s == null) throw new AssertionError("no reply for " + cb);
        try { return new JSONObject(s.substring(head.length(), s.length() - 1)); }
        catch (Exception e) { throw new AssertionError(s, e); }
    }

    /** Every onAiChunk text for cb, joined, once the chunk with done true has come. */
    public static String chunks(String cb) {
        String head = "onAiChunk(" + JSONObject.quote(cb) + ", ";
        if (await(head, 60000, true) == null) throw new AssertionError("no last chunk for " + cb);
        StringBuilder out = new StringBuilder();
        synchronized (calls) {
            for (String c : calls) if (c.startsWith(head)) {
                try { out.append(new org.json.JSONArray("[" + c.substring(head.length(), c.length() - 1) + "]").getString(0)); }
                catch (Exception e) { throw new AssertionError(c, e); }
            }
        }
        return out.toString();
    }

    static String await(String head, long ms) { return await(head, ms, false); }

    private static String await(String head, long ms, boolean last) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (calls) {
                for (String c : calls) if (c.startsWith(head) && (!last || c.endsWith(", true)"))) return c;
            }
            try { Thread.sleep(10); } catch (InterruptedException e) { return null; }
        }
        return null;
    }
}
