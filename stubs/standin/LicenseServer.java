/*
 * Stand-in for the licence servers (the Czech EET licence check and the licence server of the
 * other states): a small HTTP server on this machine that always refuses. Every request with a
 * JSON body is answered with level 0, no checksum and a message naming the register it refused;
 * anything else gets 400. The app is pointed at it by the system property license.url.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServer {
    private final HttpServer server;

    public LicenseServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            int code = 200;
            String answer;
            try {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                answer = new JSONObject()
                        .put("licenseLevel", 0)
                        .put("checkSum", "")
                        .put("suspended", "")
                        .put("message", "Licence refused: no licence for " + request.optString("dic") + " " + request.optString("licenseCode") + ".")
                        .toString();
            } catch (Exception e) {
                code = 400;
                answer = e.toString();
            }
            Reply.send(exchange, code, "application/json", answer);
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
