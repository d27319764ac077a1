/*
 * HTTP(S) client for the services the app talks to (EET, RMS, the REST API of another register,
 * the licence server). A client certificate is used when a socket factory is set.
 */
package cz.calnora;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class SoapCommunicator {

    public SSLSocketFactory sslSocketFactory;
    public String authorization;
    private int responseCode;
    private String responseData;
    private String errorMessage;

    /**
     * Sends the body and returns the answer, also the body of an error answer. When the server
     * cannot be reached the response code is -1 and the reason is in getErrorMessage().
     */
    public String https2(String url, String method, String body, int timeoutSeconds) {
        responseCode = -1;
        responseData = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (sslSocketFactory != null && connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
            }
            connection.setConnectTimeout(timeoutSeconds * 1000);
            connection.setReadTimeout(timeoutSeconds * 1000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Content-Type", body.startsWith("<") ? "text/xml; charset=utf-8" : "application/json; charset=utf-8");
            if (authorization != null) {
                connection.setRequestProperty("Authorization", authorization);
            }
            connection.setDoOutput(true);
            try (OutputStream os = connection.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
            responseCode = connection.getResponseCode();
            InputStream is = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            if (is != null) {
                is.transferTo(data);
                is.close();
            }
            responseData = data.toString(StandardCharsets.UTF_8.name());
            connection.disconnect();
        } catch (Exception e) {
            errorMessage = e.toString();
        }
        return responseData;
    }

    /**
     * POST of a JSON body; anything but a 2xx answer throws.
     */
    public String https(String url, String body, int timeoutSeconds) throws Exception {
        String response = https2(url, "POST", body, timeoutSeconds);
        if (responseCode < 200 || responseCode > 299) {
            throw new Exception("HTTP " + responseCode + " " + (responseCode < 0 ? errorMessage : response));
        }
        return response;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseData() {
        return responseData;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
