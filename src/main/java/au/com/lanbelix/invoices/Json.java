/*
 * Wraps org.json calls so callers never handle JSONException, and builds the {ok:true} and
 * {ok:false, error} results that FolderStore returns.
 */
package au.com.lanbelix.invoices;

import org.json.JSONException;
import org.json.JSONObject;

/** Small JSON helpers. */
final class Json {
  private Json() {}

  /** JSON-encode a string (returns a quoted, escaped string literal). */
  static String quote(String s) { return JSONObject.quote(s == null ? "" : s); }

  /**
   * A JSONException, such as one from a non-finite number, is dropped and the key is left unset.
   */
  static void put(JSONObject o, String k, Object v) {
    try { o.put(k, v); } catch (JSONException ignore) {}
  }

  static JSONObject ok() { JSONObject r = new JSONObject(); put(r, "ok", true); return r; }
  static JSONObject err(String msg) { JSONObject r = new JSONObject(); put(r, "ok", false); put(r, "error", msg == null ? "Something went wrong" : msg); return r; }
}
