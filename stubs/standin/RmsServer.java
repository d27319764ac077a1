/*
 * Stand-in for the Hungarian RMS receipt service: a small HTTP server on this machine that takes
 * the receipt JSON. A receipt whose items add up to its sum gets a system identifier derived from
 * the request; a verify request (type 67) gets the status TELJESEN_SIKERES for a known identifier.
 * Anything else gets errors. The app is pointed at it by the system property rms.url.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class RmsServer {
    private final HttpServer server;
    /** System identifiers given out. */
    public final Set<String> identifiers = ConcurrentHashMap.newKeySet();

    public RmsServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] request = exchange.getRequestBody().readAllBytes();
            String answer;
            int code = 200;
            try {
                answer = answer(request);
            } catch (Exception e) {
                code = 400;
                answer = errors("errors", "FORMAT", e.toString());
            }
            Reply.send(exchange, code, "application/json", answer);
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/rms/v1/receipts";
    }

    public void stop() {
        server.stop(0);
    }

    private static String errors(String key, String code, String message) {
        return "{\"" + key + "\":[{\"code\":\"" + code + "\",\"message\":" + JSONObject.quote(message) + "}]}";
    }

    String answer(byte[] request) throws Exception {
        JSONObject receipt = new JSONObject(new String(request, StandardCharsets.UTF_8));
        for (String key : new String[]{"providerCateringNumber", "rmsSystem", "receiptId", "number", "datetime"}) {
            if (receipt.optString(key).isEmpty()) {
                return errors("errors", "MISSING", "Hiányzó mező: " + key);
            }
        }
        if (receipt.getInt("type") == 67) {
            return identifiers.contains(receipt.optString("systemIdentifier")) ? "{\"status\":\"TELJESEN_SIKERES\"}"
                    : "{\"status\":\"HIBAS\"," + errors("verifyErrors", "UNKNOWN", "Ismeretlen nyugta").substring(1);
        }
        double sum = 0;
        JSONArray items = receipt.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            sum += items.getJSONObject(i).getDouble("price") * items.getJSONObject(i).getDouble("amount");
        }
        if (Math.abs(Math.round(sum) - receipt.getDouble("sum")) > 0.001) {
            return errors("errors", "SUM", "Az összeg nem egyezik a tételekkel");
        }
        String id = UUID.nameUUIDFromBytes(request).toString();
        identifiers.add(id);
        return "{\"systemIdentifier\":\"" + id + "\"}";
    }
}
