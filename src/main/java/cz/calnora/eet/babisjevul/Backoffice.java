/*
 * Sends each registered receipt (its JSON) to the backoffice server, off the calling thread.
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;
import android.util.Base64;

import cz.calnora.SoapCommunicator;

import java.nio.charset.StandardCharsets;

/**
 * Holds no state; the single instance only groups the sending calls.
 */
public class Backoffice {

    private static Backoffice instance;

    /**
     * Synchronized so that concurrent first calls create one instance.
     */
    public static synchronized Backoffice getInstance() {
        if (instance == null) {
            instance = new Backoffice();
        }
        return instance;
    }

    public void sendReceiptInThread(Context ctx, Receipt receipt) {
        // With the backoffice disabled this returns without sending anything.
        if (!Configuration.isBackoffice(ctx)) {
            return;
        }
        // The JSON is built on the calling thread, so the background thread sends that text and
        // never touches the receipt object.
        String data = receipt.getReceiptAsJsonString();
        // The result is dropped, so a failed send goes unnoticed by the caller.
        new Thread(() -> send(ctx, data)).start();
    }

    /**
     * Posle uctenku hned; vraci odpoved backoffice pro uzivatele.
     */
    public String trySendReceipt(Context ctx, Receipt receipt) throws Exception {
        // Blocks the calling thread for the whole request and does not check whether the
        // backoffice is enabled; a negative response code is thrown with its error message,
        // otherwise a code of 200 with data "ok" yields "200 ok".
        SoapCommunicator communicator = send(ctx, receipt.getReceiptAsJsonString());
        if (communicator.getResponseCode() < 0) {
            throw new Exception(communicator.getErrorMessage());
        }
        return communicator.getResponseCode() + " " + communicator.getResponseData();
    }

    private SoapCommunicator send(Context ctx, String data) {
        // The stored URL is used only while the custom-URL flag is set; otherwise the built-in
        // address is used.
        String url = Configuration.isBackofficeCustomUrl(ctx) ? Configuration.getBackofficeUrl(ctx) : Configuration.URL_BACKOFFICE;
        String credentials = Configuration.getBackofficeUser(ctx) + ":" + Configuration.getBackofficePassword(ctx);
        SoapCommunicator communicator = new SoapCommunicator();
        // Credentials are encoded as "user:password" in UTF-8; NO_WRAP keeps the Base64 text free
        // of line breaks so the header stays on one line.
        communicator.authorization = "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        communicator.https2(url, "POST", data, Configuration.getTimeout(ctx));
        return communicator;
    }
}
