/*
 * A POST to a Kverkom API with the cash register's client certificate, on a background thread.
 * The request id (msgId) goes in the X-Request-ID header when there is one.
 */
package sk.meldelor.qrpay_lib.network;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/**
 * Holds one request. Each call to generateNewTransactionIdAsync sends it again on a new thread, so
 * the callback runs on that thread, not on the main one.
 */
public class ApiClient {

    public interface ApiCallback {
        void onSuccess(int code, String message, String headers);

        void onFailure(Exception e);
    }

    private final String url;
    private final String msgId;
    private final String payload;
    private final byte[] keystore;
    private final char[] password;

    public ApiClient(Context context, String url, String msgId, String payload, byte[] keystore, char[] password) {
        this.url = url;
        this.msgId = msgId;
        this.payload = payload;
        this.keystore = keystore;
        this.password = password;
    }

    public void generateNewTransactionIdAsync(ApiCallback callback) {
        new Thread(() -> {
            try {
                HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
                // The TLS socket factory is rebuilt from the keystore on every call; a bad
                // keystore or password reaches the caller through onFailure.
                connection.setSSLSocketFactory(KeyStoreSsl.createSocketFactory(keystore, password));
                // 15 s to connect and 15 s of read silence; a timeout ends in onFailure.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                if (msgId != null) {
                    connection.setRequestProperty("X-Request-ID", msgId);
                }
                connection.setDoOutput(true);
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(payload.getBytes(StandardCharsets.UTF_8));
                }
                int code = connection.getResponseCode();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // For status 400 and above the body is read from the error stream. That stream can
                // be null, and the body then stays empty.
                try (InputStream is = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                    if (is != null) {
                        is.transferTo(body);
                    }
                }
                // onSuccess is called for every HTTP status, including 4xx and 5xx, so callers
                // must check code. The headers arrive as Map text, e.g.
                // {Content-Type=[application/json]}.
                callback.onSuccess(code, body.toString(StandardCharsets.UTF_8.name()), connection.getHeaderFields().toString());
            } catch (Exception e) {
                callback.onFailure(e);
            }
        }).start();
    }
}
