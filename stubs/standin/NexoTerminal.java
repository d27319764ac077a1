/*
 * Stand-in for a nexo payment terminal (the payment app's HTTP interface): a small HTTP server on
 * this machine. A host status request is answered with success; a payment request with the
 * payment's result, card brand, masked card number and a transaction id, or with a failure for an
 * amount it is told to refuse. The app reaches it through the nexoUrl setting.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class NexoTerminal {
    private final HttpServer server;
    private final Set<Double> refused = ConcurrentHashMap.newKeySet();

    public NexoTerminal() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            int code = 200;
            String answer;
            try {
                answer = answer(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } catch (Exception e) {
                code = 400;
                answer = e.toString();
            }
            Reply.send(exchange, code, null, answer);
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/nexo";
    }

    public void refuse(double amount) {
        refused.add(amount);
    }

    public void stop() {
        server.stop(0);
    }

    private String answer(JSONObject json) throws Exception {
        JSONObject request = json.getJSONObject("SaleToPOIRequest");
        JSONObject header = request.getJSONObject("MessageHeader").put("MessageType", "Response");
        JSONObject response = new JSONObject().put("MessageHeader", header);
        if (request.has("DiagnosisRequest")) {
            response.put("DiagnosisResponse", new JSONObject().put("Response", new JSONObject().put("Result", "Success")));
        } else {
            double amount = request.getJSONObject("PaymentRequest").getJSONObject("PaymentTransaction")
                    .getJSONObject("AmountsReq").getDouble("RequestedAmount");
            JSONObject payment = new JSONObject().put("POIData", new JSONObject().put("POITransactionID",
                    new JSONObject().put("TransactionID", UUID.randomUUID().toString())));
            if (refused.contains(amount)) {
                payment.put("Response", new JSONObject().put("Result", "Failure").put("AdditionalResponse", "Declined by issuer"));
            } else {
                payment.put("Response", new JSONObject().put("Result", "Success"))
                        .put("PaymentResult", new JSONObject().put("PaymentInstrumentData", new JSONObject().put("CardData",
                                new JSONObject().put("PaymentBrand", "VISA").put("MaskedPan", "476173******0010"))));
            }
            response.put("PaymentResponse", payment);
        }
        return new JSONObject().put("SaleToPOIResponse", response).toString();
    }
}
