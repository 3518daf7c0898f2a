/*
 * Checks that launching opens MainActivity with a WebView as the first child of the content view,
 * loading the bundled index.html with JavaScript on. It also checks that the bridge's info()
 * reports native, the version name, and an exactAlarms entry.
 */
package au.com.lanbelix.invoices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Page;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void launcherStartsThePageWithTheBridge() throws Exception {
        Activity a = Page.launch().get();
        assertTrue(a instanceof MainActivity);
        WebView web = (WebView) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        JSONObject info = new JSONObject(Page.bridge(a).info());
        assertTrue(info.getBoolean("native"));
        assertEquals("1.0.286", info.getString("version"));
        // Only the key's presence is checked, since its value depends on the alarm grant.
        assertTrue(info.has("exactAlarms"));
    }
}
