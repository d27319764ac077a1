/*
 * Hungarian receipts for the RMS service: the receipt as JSON, sending it with the client
 * certificate, and reading the answer (the system identifier of a registered receipt, the status
 * of a verify request, or errors). The provider's catering number (CN), the RMS system identifier
 * (O), its version (OU) and the provider's tax number (organizationIdentifier) are in the
 * certificate's subject.
 */
package cz.calnora.eet.babisjevul;

import cz.calnora.SoapCommunicator;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RmsHungary {

    public static final int TYPE_VERIFY = 67;

    /**
     * Adresa RMS; system property rms.url ji nahradi, napr. RMS na tomto pocitaci.
     */
    public static String getUrl() {
        return System.getProperty("rms.url", "https://rms.example/hu/v1/receipts");
    }

    private static String getRdn(String dn, String name) {
        Matcher m = Pattern.compile("(?:^|,\\s*)" + name + "=(\"[^\"]*\"|[^,]*)").matcher(dn);
        return m.find() ? m.group(1).replace("\"", "").trim() : "";
    }

    public static String getProviderTaxNumber(String dn) {
        return getRdn(dn, "OID\\.2\\.5\\.4\\.97"); // organizationIdentifier, v RFC 1779 jen jako OID
    }

    public static String getProviderCateringNumber(String dn) {
        return getRdn(dn, "CN");
    }

    public static String getRmsSystemIdentifier(String dn) {
        return getRdn(dn, "O");
    }

    public static String getRmsSystemVersion(String dn) {
        return getRdn(dn, "OU");
    }

    /**
     * Dotaz na stav zaregistrovane uctenky: stejne id, cislo a systemovy identifikator, typ 67,
     * bez radku.
     */
    public static Receipt createVerifyReceipt(Receipt receipt) {
        Receipt verify = new Receipt();
        verify.setId(receipt.getId());
        verify.setType(TYPE_VERIFY);
        verify.setNumber(receipt.getNumber());
        verify.setDatetime(receipt.getDatetime());
        verify.setFik(receipt.getFik());
        verify.setItems(new ArrayList<>());
        return verify;
    }

    public static JSONObject getReceiptAsJsonObject(Receipt receipt) throws Exception {
        JSONObject json = new JSONObject()
                .put("type", receipt.getType())
                .put("providerCateringNumber", receipt.getIco())
                .put("taxNumber", receipt.getDic())
                .put("rmsSystem", receipt.getCashRegisterType())
                .put("receiptId", receipt.getReceiptId())
                .put("number", receipt.getNumber())
                .put("datetime", sk.meldelor.ekasa.datamessages.MessageUtils.getDatetimeAsNormalizedString(receipt.getDatetime()));
        if (receipt.getType() == TYPE_VERIFY) {
            return json.put("systemIdentifier", receipt.getFik());
        }
        JSONArray items = new JSONArray();
        for (Item item : receipt.getItems()) {
            items.put(new JSONObject().put("name", item.name).put("amount", item.amount).put("price", item.price).put("vat", item.vat));
        }
        return json.put("sum", receipt.getSum()).put("stornoNumber", receipt.getStornoNumber()).put("items", items);
    }

    public SoapCommunicator sendData(KeyStore ks, String password, String json) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);
        SoapCommunicator communicator = new SoapCommunicator();
        communicator.sslSocketFactory = sslContext.getSocketFactory();
        communicator.https2(getUrl(), "POST", json, 30);
        return communicator;
    }

    /**
     * Stav overeni, napr. TELJESEN_SIKERES; null, kdyz odpoved stav nema.
     */
    public static String getStatus(String response) {
        try {
            return new JSONObject(response).optString("status", null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Systemovy identifikator zaregistrovane uctenky (36 znaku); null, kdyz ho odpoved nema.
     */
    public static String getSystemIdentifier(String response) {
        try {
            String id = new JSONObject(response).optString("systemIdentifier", null);
            return id != null && id.length() == 36 ? id : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static class ErrorResponse {

        private static String getMessages(String response, String key) {
            StringBuilder sb = new StringBuilder();
            try {
                JSONArray errors = new JSONObject(response).getJSONArray(key);
                for (int i = 0; i < errors.length(); i++) {
                    JSONObject error = errors.getJSONObject(i);
                    sb.append(error.optString("code")).append(": ").append(error.optString("message")).append("\n");
                }
            } catch (Exception e) {
                sb.append("RMS: ").append(response).append("\n");
            }
            return sb.toString();
        }

        public String getErrors(String response) {
            return getMessages(response, "errors");
        }

        public String getVerifyErrors(String response) {
            return getMessages(response, "verifyErrors");
        }
    }
}
