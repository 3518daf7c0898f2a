/*
 * Posts a JSON body to an Apps Script web-app URL and returns the JSON object it answers with.
 * Redirects are followed by hand: the POST goes to the given URL, then each Location is fetched
 * with GET, with a process-wide cookie manager carrying cookies between hops. A hop to a Google
 * sign-in host stops the call with a setup hint. Any answer that isn't a JSON object becomes an
 * exception whose message is chosen from the status code and the page text.
 */
package au.com.lanbelix.invoices;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Posts JSON to the user's Google Apps Script Web app link (deployed as "Web app",
 * access: Anyone) and returns its JSON answer.
 */
final class GoogleLink {
  static {
    // Installs a cookie manager only when none is set, so an existing process-wide handler is
    // kept.
    if (CookieHandler.getDefault() == null)
      CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL)); // keep cookies across redirect hops
  }

  private GoogleLink() {}

  static JSONObject call(String url, JSONObject body) throws Exception {
    // Rejects null and any URL without this prefix; the check runs before trimming.
    if (url == null || !url.startsWith("https://script.google.com/"))
      throw new Exception("The Google link isn't set up. Paste your Web app link (it starts with https://script.google.com/macros/s/ and ends with /exec) in Settings → Google link.");
    url = url.trim();
    // Only links under /macros/ that end in /dev are rejected here; other endings pass on.
    if (url.contains("/macros/") && url.endsWith("/dev"))
      throw new Exception("That's the test link (it ends in /dev). In Apps Script use Deploy → New deployment, then copy the Web app URL that ends in /exec.");
    byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
    URL target = new URL(url);
    HttpURLConnection c = (HttpURLConnection) target.openConnection();
    // Automatic redirect following is off, so each Location can be checked for a sign-in host
    // before it is fetched.
    c.setInstanceFollowRedirects(false);
    c.setConnectTimeout(20000);
    c.setReadTimeout(90000);
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
    try (OutputStream os = c.getOutputStream()) { os.write(payload); }

    // getResponseCode sends the request and waits, bounded by the 20 s connect and 90 s read
    // timeouts.
    int code = c.getResponseCode();
    // Follow redirects by hand (up to 10 hops), fetching each "Location" with GET.
    // A redirect to a Google sign-in page means the link isn't open to the app.
    int hop = 0;
    URL at = c.getURL();
    // Covers 301, 302, 303, 307 and 308. hop++ < 10 allows at most ten GET hops; after that, the
    // last response is read below.
    while ((code == HttpURLConnection.HTTP_MOVED_PERM
         || code == HttpURLConnection.HTTP_MOVED_TEMP
         || code == HttpURLConnection.HTTP_SEE_OTHER
         || code == 307 || code == 308) && hop++ < 10) {
      String loc = c.getHeaderField("Location");
      c.disconnect();
      if (loc == null) break;
      // Location is resolved against the current URL, so relative redirects work.
      at = new URL(at, loc);
      String h = at.getHost();
      if (h.startsWith("accounts.google."))
        throw new Exception("Google is asking to sign in, so the link isn't open to the app. In Apps Script: Deploy → Manage deployments → pencil → Who has access: Anyone (not \"Anyone with a Google account\") → Version: New version → Deploy. Then tap Test link again.");
      c = (HttpURLConnection) at.openConnection();
      c.setInstanceFollowRedirects(false);
      c.setConnectTimeout(20000);
      c.setReadTimeout(90000);
      c.setRequestMethod("GET");
      code = c.getResponseCode();
    }

    // For 400 and above the body comes from the error stream, which can be null; resp then stays
    // empty.
    InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
    String resp = "";
    if (in != null) {
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      byte[] b = new byte[8192]; int n;
      try { while ((n = in.read(b)) > 0) bo.write(b, 0, n); } finally { in.close(); }
      resp = new String(bo.toByteArray(), StandardCharsets.UTF_8);
    }
    c.disconnect();

    resp = resp.trim();
    // Apps Script did answer and it's our JSON — good.
    if (resp.startsWith("{")) return new JSONObject(resp);

    // Anything else: turn the status code and page text into a readable hint.
    String why;
    // Checks run in order, so 401/403, 404 and leftover 3xx codes are reported before the page
    // text is looked at.
    if (code == 401 || code == 403) why = "Google says the link isn't shared. Set Who has access to Anyone (Deploy → Manage deployments → pencil → New version → Deploy).";
    else if (code == 404) why = "Google can't find that link. Copy the Web app URL again from Deploy → Manage deployments.";
    else if (code >= 300 && code < 400) why = "Google kept redirecting. Make sure the link ends in /exec and Who has access is Anyone, then deploy a New version.";
    else if (resp.toLowerCase().contains("sign in") || resp.contains("accounts.google")) why = "Google is asking to sign in. Set Who has access to Anyone and deploy a New version.";
    else if (resp.toLowerCase().contains("script function not found") || resp.contains("doPost"))
      why = "The script wasn't pasted in full. Paste the whole script again, Save, then deploy a New version.";
    else why = "Check the script is deployed as a Web app that runs as you, with access for Anyone.";
    throw new Exception("Google didn't answer properly (code " + code + "). " + why);
  }
}
