package au.com.lanbelix.invoices;

import android.content.Context;

import org.json.JSONObject;

// TODO(skeleton) filled in by the Social issue.
final class Social {
    private Social() {}
    static byte[] fromDataUrl(String dataUrl) throws Exception { throw new UnsupportedOperationException(); }
    static void copy(Context ctx, String text) {}
    static JSONObject connect(Context ctx, String pageId, String token) throws Exception { throw new UnsupportedOperationException(); }
    static JSONObject info(Context ctx) { return Json.ok(); }
    static void forget(Context ctx) {}
    static JSONObject post(Context ctx, String dataUrl, String caption, long at) throws Exception { throw new UnsupportedOperationException(); }
    static JSONObject postInstagram(Context ctx, String dataUrl, String caption) throws Exception { throw new UnsupportedOperationException(); }
}
