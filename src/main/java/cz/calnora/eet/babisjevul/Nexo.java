/*
 * Card payment on a nexo terminal (payment app on the network, nexoUrl): a JSON payment or host
 * status request sent over HTTP, and the terminal's reply decoded into the result ("Success"),
 * the additional response, the card brand, the masked card number and the transaction id.
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;
import android.util.Base64;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Each call leaves its outputs in the package-private fields, so one instance handles one payment
 * at a time. Callers read result, brand, maskedPan and transactionID after the call returns.
 */
public class Nexo {
    private static final String POI_ID = "PB0219AQxxxxx";

    /**
     * Raw body of the last HTTP reply; null when no reply was read.
     */
    String data;
    /**
     * The decoded Result, or "Failure", or the exception text, or "HTTP <code> <body>", depending
     * on which step ended the call.
     */
    String result;
    String additionalResponse;
    String brand;
    String maskedPan;
    String transactionID;
    /**
     * volatile so that cancel, called from another thread, sees the connection that http has open.
     */
    private volatile HttpURLConnection connection;

    /**
     * The common MessageHeader of a SaleToPOIRequest; category is "Payment" or "Diagnosis".
     */
    private static JSONObject header(String category, String saleId, String poiId, String serviceId) throws Exception {
        return new JSONObject().put("MessageClass", "Service").put("MessageCategory", category).put("MessageType", "Request")
                .put("ServiceID", serviceId).put("SaleID", saleId).put("POIID", poiId);
    }

    /**
     * amount is a decimal string parsed to a double, so "125.50" becomes 125.5. A non-number
     * throws inside the builder and the method returns null. TimeStamp is the epoch time in
     * milliseconds.
     */
    public String createTransactionRequest(String amount, String currency, String saleId, String poiId, String serviceId, String transactionId) {
        try {
            JSONObject payment = new JSONObject()
                    .put("SaleData", new JSONObject().put("SaleTransactionID", new JSONObject().put("TransactionID", transactionId)
                            .put("TimeStamp", System.currentTimeMillis())))
                    .put("PaymentTransaction", new JSONObject().put("AmountsReq", new JSONObject().put("Currency", currency)
                            .put("RequestedAmount", Double.parseDouble(amount))));
            // Puts the header and the PaymentRequest under SaleToPOIRequest and serialises the
            // whole message as one JSON string.
            return new JSONObject().put("SaleToPOIRequest", new JSONObject().put("MessageHeader", header("Payment", saleId, poiId, serviceId))
                    .put("PaymentRequest", payment)).toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A diagnosis request with HostDiagnosisFlag set; returns null if building fails.
     */
    public String createHostStatusRequest(String saleId, String poiId, String serviceId) {
        try {
            return new JSONObject().put("SaleToPOIRequest", new JSONObject().put("MessageHeader", header("Diagnosis", saleId, poiId, serviceId))
                    .put("DiagnosisRequest", new JSONObject().put("HostDiagnosisFlag", true))).toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * POST na terminal; vraci HTTP kod (-1 bez spojeni), odpoved je v data.
     */
    public int http(String url, String user, String pass, String body, int timeoutSeconds) {
        // Cleared first so that a failed call leaves no earlier reply behind.
        data = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // The same value is used for both connect and read timeouts; 300 seconds becomes
            // 300000 ms.
            connection.setConnectTimeout(timeoutSeconds * 1000);
            connection.setReadTimeout(timeoutSeconds * 1000);
            connection.setRequestMethod("POST");
            // HTTP Basic authentication: the Base64 of "user:pass", with NO_WRAP so no line break
            // ends up in the header.
            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream os = connection.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Bodies of 4xx and 5xx replies come from the error stream, which can be null; data is
            // then an empty string.
            try (InputStream is = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                if (is != null) {
                    is.transferTo(out);
                }
            }
            data = out.toString(StandardCharsets.UTF_8.name());
            return code;
        } catch (Exception e) {
            // Any exception, including the disconnect caused by cancel, gives -1 with the
            // exception text in result; data stays null.
            result = e.toString();
            return -1;
        } finally {
            // Cleared in finally so that a cancel after the call has nothing to disconnect.
            connection = null;
        }
    }

    /**
     * Prerusi probihajici pozadavek na terminal.
     */
    public void cancel() {
        // Copies the field to a local first, because http can set it to null between the check and
        // the use.
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
    }

    /**
     * Throws if SaleToPOIResponse or the named response object is missing.
     */
    private static JSONObject response(String json, String name) throws Exception {
        return new JSONObject(json).getJSONObject("SaleToPOIResponse").getJSONObject(name);
    }

    /**
     * brand and maskedPan are only set when PaymentResult is present, otherwise they keep values
     * from an earlier call. If any required part is missing, result becomes "Failure" with the
     * exception text; fields set before the failure keep their new values.
     */
    public void decodeTransactionResponse(String json) {
        try {
            JSONObject payment = response(json, "PaymentResponse");
            result = payment.getJSONObject("Response").getString("Result");
            additionalResponse = payment.getJSONObject("Response").optString("AdditionalResponse");
            JSONObject paymentResult = payment.optJSONObject("PaymentResult");
            if (paymentResult != null) {
                JSONObject card = paymentResult.getJSONObject("PaymentInstrumentData").getJSONObject("CardData");
                brand = card.optString("PaymentBrand");
                maskedPan = card.optString("MaskedPan");
            }
            // POIData is required, so a reply without it ends up as "Failure" even after a
            // successful Result was read.
            transactionID = payment.getJSONObject("POIData").getJSONObject("POITransactionID").optString("TransactionID");
        } catch (Exception e) {
            result = "Failure";
            additionalResponse = e.toString();
        }
    }

    /**
     * Only result is set; the other fields are left as they were.
     */
    public void decodeTestResponse(String json) {
        try {
            result = response(json, "DiagnosisResponse").getJSONObject("Response").getString("Result");
        } catch (Exception e) {
            result = "Failure";
        }
    }

    /**
     * Platba bez obrazovky (REST API); pri nedostupnem terminalu az attempts pokusu.
     */
    public void processNexoPaymentRemote(Context context, String amount, String currency, int attempts) {
        // The sale id is the device id, the service id the last four digits of the millisecond
        // clock (0 to 9999), and the transaction id the full clock. The request is built once, so
        // every attempt sends the same ids.
        String request = createTransactionRequest(amount, currency, Configuration.getDeviceId(context),
                POI_ID, "" + System.currentTimeMillis() % 10000, "" + System.currentTimeMillis());
        // Only -1 (no connection) leads to a retry. With attempts of 0 or less nothing is sent and
        // result is unchanged; if every attempt fails, result holds the last exception text.
        for (int i = 0; i < attempts; i++) {
            int code = http(Configuration.getNexoUrl(context), "user", "pass", request, 300);
            if (code == 200) {
                decodeTransactionResponse(data);
                return;
            }
            // Any other HTTP status ends the loop at once, for example with "HTTP 401 " followed
            // by the body.
            if (code > 0) {
                result = "HTTP " + code + " " + data;
                return;
            }
        }
    }

    public String createInfo(Context context) {
        // Fields that were never set print as "null".
        return brand + " " + maskedPan + "\n" + context.getString(R.string.Transaction) + " " + transactionID;
    }
}
