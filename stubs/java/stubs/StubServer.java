/*
 * One HTTPS server on this machine (port 443) standing in for the outside services the app calls:
 * the Apps Script web app (script.google.com), Gemini (generativelanguage.googleapis.com), the
 * Facebook Graph API (graph.facebook.com) and the on-device AI model's host (huggingface.co). The
 * JVM reaches it through the settings in pom.xml (app.jvm): a hosts file mapping those names to
 * 127.0.0.1 and a trust store holding the certificate made at build time. Each request goes to the stand-in for its Host header.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    private static HttpsServer server;
    private static final Map<String, HttpHandler> byHost = new HashMap<>();

    private StubServer() {}

    /** Starts the server once per JVM; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        AppsScript script = new AppsScript();
        byHost.put("script.google.com", script);
        byHost.put("script.googleusercontent.com", script);
        byHost.put("generativelanguage.googleapis.com", new Gemini());
        byHost.put("graph.facebook.com", new Graph());
        byHost.put("huggingface.co", new ModelHost());

        char[] pass = System.getProperty("stub.keystore.password", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer s = HttpsServer.create(new InetSocketAddress(System.getProperty("stub.host", "127.0.0.1"),
                Integer.getInteger("stub.port", 443)), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; }));
        s.createContext("/", ex -> {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            HttpHandler h = byHost.get(host);
            try {
                if (h == null) send(ex, 404, "text/plain", "No stand-in for " + host);
                else h.handle(ex);
            } catch (Exception e) {
                send(ex, 500, "text/plain", String.valueOf(e));
            } finally { ex.close(); }
        });
        s.start();
        server = s;
    }

    static byte[] body(HttpExchange ex) throws java.io.IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) { in.transferTo(o); }
        return o.toByteArray();
    }

    static void send(HttpExchange ex, int code, String type, String text) throws java.io.IOException {
        send(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] bytes) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }
}
