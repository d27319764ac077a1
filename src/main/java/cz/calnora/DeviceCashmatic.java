/*
 * The Cashmatic cash machine on the network (host from the settings): a deposit counts the cash
 * put in until it is ended, a withdraw pays out an amount. The machine answers JSON.
 */
package cz.calnora;

import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class DeviceCashmatic {
    public static final int ACTION_DEPOSIT = 1;
    public static final int ACTION_WITHDRAW = 2;

    private final String url;
    private final String authorization;

    public DeviceCashmatic(String host, String user, String password) {
        url = "http://" + host;
        authorization = "Basic " + Base64.encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private double request(String path, String method, String body, String key) throws Exception {
        SoapCommunicator communicator = new SoapCommunicator();
        communicator.authorization = authorization;
        String answer = communicator.https2(url + path, method, body, 10);
        if (communicator.getResponseCode() != 200) {
            throw new Exception("Cashmatic: " + communicator.getResponseCode() + " " + (answer != null ? answer : communicator.getErrorMessage()));
        }
        return new JSONObject(answer).getDouble(key);
    }

    public double startDeposit() throws Exception {
        return request("/deposit/start", "POST", "{}", "inserted");
    }

    /** Kolik uz bylo vlozeno. */
    public double getInserted() throws Exception {
        return request("/deposit", "POST", "{}", "inserted");
    }

    public double endDeposit() throws Exception {
        return request("/deposit/end", "POST", "{}", "inserted");
    }

    /** Vyplati castku, jak to automat dokaze; vraci vyplacenou castku. */
    public double withdraw(double amount) throws Exception {
        return request("/withdraw", "POST", new JSONObject().put("amount", amount).toString(), "dispensed");
    }
}
