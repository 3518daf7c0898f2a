package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

// TODO(skeleton) filled in by the stand-in servers issue.
class AppsScript implements HttpHandler {
    @Override public void handle(HttpExchange ex) throws java.io.IOException {
        StubServer.send(ex, 501, "text/plain", "not yet");
    }
}
