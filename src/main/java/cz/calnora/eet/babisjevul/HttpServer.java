/*
 * A small HTTP/1.1 server for the REST API: it listens on the port (8080, or the system property
 * api.port), takes one request at a time, hands its method, URI and body to the listener and
 * writes back the response that the listener set. What happens is told to the listener as
 * coloured log lines.
 */
package cz.calnora.eet.babisjevul;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * Requests are served one at a time on the thread that calls doServerLoop. The three response
 * fields are shared per-request state: handle resets them, calls onRequest, then reads them. The
 * listener must therefore set them through the setters before onRequest returns.
 */
public class HttpServer {
    private static final int GREEN = 0xFF4CAF50;
    private static final int RED = 0xFFF44336;

    /**
     * onRequest runs synchronously inside handle. Every text passed to onTextMessage ends with a
     * newline.
     */
    public interface ServerListener {
        void onRequest(HttpServer server, String remoteAddress, String requestMethod, String requestUri, String requestBody);

        void onTextMessage(int color, String text);
    }

    private final ServerListener listener;
    /**
     * Stays null when binding in the constructor failed; doServerLoop and getPort check for that.
     */
    private ServerSocket serverSocket;
    private int httpResponseCode;
    private String httpResponseText;
    private String httpResponseData;

    public HttpServer(ServerListener listener) {
        this.listener = listener;
        try {
            // With -Dapi.port=9000 the server listens on 9000. If the port cannot be bound, the
            // error is logged in red and the object is left without a socket.
            serverSocket = new ServerSocket(Integer.getInteger("api.port", 8080));
        } catch (IOException e) {
            listener.onTextMessage(RED, e + "\n");
        }
    }

    public void doServerLoop() {
        if (serverSocket == null) {
            return;
        }
        listener.onTextMessage(GREEN, "http://" + getIpAddress() + ":" + getPort() + "\n");
        // The loop ends once close() closes the socket. The pending accept then throws, and the
        // closed check in the catch keeps that from being logged as an error.
        while (!serverSocket.isClosed()) {
            // try-with-resources closes each client socket after its response, which matches the
            // "Connection: close" header sent back.
            try (Socket socket = serverSocket.accept()) {
                handle(socket);
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    listener.onTextMessage(RED, e + "\n");
                }
            }
        }
    }

    /**
     * Reads bytes up to LF, drops every CR and decodes the rest as UTF-8. At end of stream it
     * returns what it has, which is an empty string if nothing was read, so the header loop also
     * ends on a closed connection.
     */
    private static String readLine(InputStream is) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = is.read()) >= 0 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.UTF_8.name());
    }

    private void handle(Socket socket) throws IOException {
        InputStream is = socket.getInputStream();
        // "POST /x HTTP/1.1" splits into method, URI and version. An empty line, as from a
        // connection closed at once, has fewer than two parts and is dropped without any response.
        String[] requestLine = readLine(is).split(" ");
        if (requestLine.length < 2) {
            return;
        }
        int length = 0;
        // Headers are read up to the blank line. Only Content-Length is used, matched
        // case-insensitively; substring(15) skips the 15 characters of "content-length:". With no
        // such header the body is empty.
        for (String header = readLine(is); !header.isEmpty(); header = readLine(is)) {
            if (header.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(header.substring(15).trim());
            }
        }
        // Blocks until length bytes have arrived or the stream ends.
        byte[] body = is.readNBytes(length);
        String remoteAddress = socket.getInetAddress().getHostAddress();
        listener.onTextMessage(GREEN, remoteAddress + " " + requestLine[0] + " " + requestLine[1] + "\n");

        // Defaults: if the listener sets nothing, the client gets 500 with an empty body.
        httpResponseCode = 500;
        httpResponseText = "Internal Server Error";
        httpResponseData = "";
        listener.onRequest(this, remoteAddress, requestLine[0], requestLine[1], new String(body, StandardCharsets.UTF_8));

        // A null body is sent as empty. The content type is guessed from the first character: "<"
        // gives XML, "[" or "{" gives JSON, anything else plain text. For example, "{\"ok\":true}"
        // is sent as application/json.
        byte[] data = httpResponseData == null ? new byte[0] : httpResponseData.getBytes(StandardCharsets.UTF_8);
        String type = httpResponseData != null && httpResponseData.startsWith("<") ? "application/xml"
                : httpResponseData != null && (httpResponseData.startsWith("[") || httpResponseData.startsWith("{")) ? "application/json" : "text/plain";
        OutputStream os = socket.getOutputStream();
        // Content-Length is the UTF-8 byte count, not the character count; "č" counts as 2.
        os.write(("HTTP/1.1 " + httpResponseCode + " " + httpResponseText + "\r\nContent-Type: " + type + "; charset=utf-8\r\nContent-Length: "
                + data.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        os.write(data);
        os.flush();
        // Codes below 400 are logged green, the rest red.
        listener.onTextMessage(httpResponseCode < 400 ? GREEN : RED, httpResponseCode + " " + httpResponseText + "\n");
    }

    public void close() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adresa tohoto zarizeni v mistni siti (jinak 127.0.0.1).
     */
    public String getIpAddress() {
        // Returns the first IPv4 site-local address (10/8, 172.16/12, 192.168/16) in interface
        // order. If there is none, or enumeration fails, the loopback address is returned.
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "127.0.0.1";
    }

    public int getPort() {
        // 0 when the socket could not be bound.
        return serverSocket == null ? 0 : serverSocket.getLocalPort();
    }

    /**
     * The setters only have an effect during onRequest, because handle resets the fields before it
     * and reads them after.
     */
    public void setHttpResponseCode(int code) {
        httpResponseCode = code;
    }

    public void setHttpResponseText(String text) {
        httpResponseText = text;
    }

    public void setHttpResponseData(String data) {
        httpResponseData = data;
    }
}
