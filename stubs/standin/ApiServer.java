/*
 * Stand-in for another register's REST API (until the app's own REST API is in the build) and for
 * the backoffice server: a small HTTP server on this machine that keeps each receipt JSON posted
 * to it. POST .../receipt answers 201 with the register's data for the receipt (number, receipt
 * id, OKP and PKP derived from the request, time); any other POST answers 200. The app is pointed
 * at it by the apiUrl and backofficeUrl settings.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class ApiServer {
    private final HttpServer server;
    /** Receipts posted, in order. */
    public final List<JSONObject> receipts = Collections.synchronizedList(new ArrayList<>());

    public ApiServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] request = exchange.getRequestBody().readAllBytes();
            int code = 200;
            String answer = "OK";
            try {
                receipts.add(new JSONObject(new String(request, StandardCharsets.UTF_8)));
                if (exchange.getRequestURI().getPath().endsWith("/receipt")) {
                    code = 201;
                    byte[] hash = MessageDigest.getInstance("SHA-256").digest(request);
                    StringBuilder okp = new StringBuilder();
                    for (int i = 0; i < 20; i++) {
                        okp.append(i > 0 && i % 4 == 0 ? "-" : "").append(String.format("%02x", hash[i]));
                    }
                    answer = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<okp>" + okp + "</okp>\n<pkp>"
                            + Base64.getEncoder().encodeToString(hash) + "</pkp>\n<receiptId>" + UUID.nameUUIDFromBytes(request)
                            + "</receiptId>\n<receiptNumber>" + receipts.size() + "</receiptNumber>\n<datetime>"
                            + System.currentTimeMillis() + "</datetime>";
                }
            } catch (Exception e) {
                code = 400;
                answer = "<error>Error: " + e.getMessage() + "</error>";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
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
