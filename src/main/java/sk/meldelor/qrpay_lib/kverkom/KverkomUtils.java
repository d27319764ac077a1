/*
 * Requests for the Kverkom payment services: the payment that the test bank simulates.
 */
package sk.meldelor.qrpay_lib.kverkom;

import org.json.JSONObject;

public class KverkomUtils {

    public static String createPayloadForPaymentSimulation(String iban, String amount, String currency, String transactionId) throws Exception {
        return new JSONObject()
                .put("creditorAccount", new JSONObject().put("iban", iban.replaceAll("\\s+", "").toUpperCase()))
                .put("instructedAmount", new JSONObject().put("amount", amount).put("currency", currency))
                .put("transactionId", transactionId)
                .toString();
    }
}
