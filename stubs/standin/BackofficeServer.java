/*
 * Stand-in for the backoffice server: a small HTTP server on this machine that keeps each receipt
 * JSON posted to it and answers 200, or 400 for a body that is not JSON. The app is pointed at it
 * by the backofficeUrl setting.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BackofficeServer {
    private final HttpServer server;
    /** Receipts posted, in order. */
    public final List<JSONObject> receipts = Collections.synchronizedList(new ArrayList<>());

    public BackofficeServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] request = exchange.getRequestBody().readAllBytes();
            int code = 200;
            String answer = "OK";
            try {
                receipts.add(new JSONObject(new String(request, StandardCharsets.UTF_8)));
            } catch (Exception e) {
                code = 400;
                answer = "<error>Error: " + e.getMessage() + "</error>";
            }
            Reply.send(exchange, code, null, answer);
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
