/*
 * Stand-in for the Cashmatic cash machine: a small HTTP server on this machine with Basic
 * authorization. It holds notes and coins by value; during a deposit the cash put in (insert) is
 * counted, and a withdraw pays out the largest pieces first from what it holds, so an amount it
 * cannot make up is paid out only in part. The app reaches it through the cashmaticHost setting.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

public class CashmaticServer {
    private final HttpServer server;
    /** Pieces held, by value in cents, largest first. */
    private final TreeMap<Integer, Integer> pieces = new TreeMap<>((a, b) -> b - a);
    private boolean isDepositRunning;
    private int insertedCents;

    public CashmaticServer(String user, String password) throws Exception {
        String authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int code = 200;
            String answer;
            try {
                if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    code = 401;
                    answer = "Unauthorized";
                } else {
                    answer = answer(exchange.getRequestURI().getPath(), body);
                }
            } catch (Exception e) {
                code = 400;
                answer = e.toString();
            }
            Reply.send(exchange, code, null, answer);
        });
        server.start();
    }

    public String getHost() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Cash put into the machine, e.g. insert(20, 2) for two 20 € notes. */
    public synchronized void insert(double value, int count) {
        int cents = BigDecimal.valueOf(value).movePointRight(2).intValueExact();
        pieces.merge(cents, count, Integer::sum);
        if (isDepositRunning) {
            insertedCents += cents * count;
        }
    }

    private static String amount(String key, int cents) {
        return "{\"" + key + "\":" + BigDecimal.valueOf(cents).movePointLeft(2) + "}";
    }

    synchronized String answer(String path, String body) throws Exception {
        switch (path) {
            case "/deposit/start":
                isDepositRunning = true;
                insertedCents = 0;
                return amount("inserted", 0);
            case "/deposit":
                return amount("inserted", insertedCents);
            case "/deposit/end":
                isDepositRunning = false;
                return amount("inserted", insertedCents);
            case "/withdraw":
                int rest = BigDecimal.valueOf(new JSONObject(body).getDouble("amount")).movePointRight(2).intValue();
                int paid = 0;
                for (Map.Entry<Integer, Integer> piece : pieces.entrySet()) {
                    int n = Math.min(piece.getValue(), rest / piece.getKey());
                    piece.setValue(piece.getValue() - n);
                    rest -= n * piece.getKey();
                    paid += n * piece.getKey();
                }
                return amount("dispensed", paid);
            default:
                throw new IllegalArgumentException("Unknown " + path);
        }
    }
}
