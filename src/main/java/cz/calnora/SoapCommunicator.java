/*
 * HTTP(S) client for the services the app talks to (EET, RMS, the REST API of another register,
 * the licence server). A client certificate is used when a socket factory is set.
 */
package cz.calnora;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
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

    public interface ProgressListener {
        void onProgress(String progress);
    }

    /**
     * Stahne soubor do destPath; prubeh hlasi v kB.
     */
    public void download(String url, String destPath, ProgressListener listener) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        responseCode = connection.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            throw new Exception("HTTP " + responseCode);
        }
        try (InputStream is = connection.getInputStream(); OutputStream os = new FileOutputStream(destPath)) {
            byte[] buffer = new byte[8192];
            long total = 0;
            int n;
            while ((n = is.read(buffer)) > 0) {
                os.write(buffer, 0, n);
                total += n;
                listener.onProgress(total / 1024 + " kB");
            }
        } finally {
            connection.disconnect();
        }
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
