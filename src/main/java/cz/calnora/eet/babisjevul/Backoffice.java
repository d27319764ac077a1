/*
 * Sends each registered receipt (its JSON) to the backoffice server, off the calling thread.
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;
import android.util.Base64;

import cz.calnora.SoapCommunicator;

import java.nio.charset.StandardCharsets;

public class Backoffice {

    private static Backoffice instance;

    public static synchronized Backoffice getInstance() {
        if (instance == null) {
            instance = new Backoffice();
        }
        return instance;
    }

    public void sendReceiptInThread(Context ctx, Receipt receipt) {
        if (!Configuration.isBackoffice(ctx)) {
            return;
        }
        String url = Configuration.isBackofficeCustomUrl(ctx) ? Configuration.getBackofficeUrl(ctx) : Configuration.URL_BACKOFFICE;
        String credentials = Configuration.getBackofficeUser(ctx) + ":" + Configuration.getBackofficePassword(ctx);
        String data = receipt.getReceiptAsJsonString();
        new Thread(() -> {
            SoapCommunicator communicator = new SoapCommunicator();
            communicator.authorization = "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            communicator.https2(url, "POST", data, Configuration.getTimeout(ctx));
        }).start();
    }
}
