/*
 * Stands in for the host of the on-device AI's model (huggingface.co): GET
 * /litert-community/Qwen2.5-1.5B-Instruct/resolve/main/<ModelStore.FILE>, the address ModelStore
 * downloads. The real model can't be had here, so it streams a placeholder model file: a short
 * header saying it is this stand-in's model (ModelEngine opens only such a file), padded with
 * zeros to 801 MiB, past ModelStore's 800 MiB minimum. Any other path gets 404.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

class ModelHost implements HttpHandler {
    static final String HEADER = "LiteRT-LM stand-in model (stubs/ModelHost)\n";
    static final long SIZE = 801L * 1024 * 1024;

    @Override public void handle(HttpExchange ex) throws java.io.IOException {
        if (!ex.getRequestURI().getPath().equals("/litert-community/Qwen2.5-1.5B-Instruct/resolve/main/" + file())) {
            StubServer.send(ex, 404, "text/plain", "Entry not found");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, SIZE);
        byte[] block = new byte[1 << 20];
        byte[] head = HEADER.getBytes(StandardCharsets.UTF_8);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(head);
            for (long left = SIZE - head.length; left > 0; left -= block.length) os.write(block, 0, (int) Math.min(left, block.length));
        }
    }

    private static String file() {
        try {
            Field f = Class.forName("au.com.lanbelix.invoices.ModelStore").getDeclaredField("FILE");
            f.setAccessible(true);
            return (String) f.get(null);
        } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    }
}
