/*
 * A TCP connection to a card terminal (ZVT). One receive reads one whole ZVT message: the
 * command (2 bytes), the length (1 byte, or 0xFF and 2 bytes little-endian) and the data.
 */
package cz.calnora.eet.babisjevul;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Holds one TCP socket to a card terminal: connect opens it, send writes and flushes bytes,
 * receive reads one whole ZVT message, and disconnect closes it. The three-byte header carries two
 * command bytes and a length byte, which may be 0xFF followed by two more length bytes. connect
 * must succeed before send or receive, since both use the socket it sets.
 */
public class TcpClient {
    private final String host;
    private final int port;
    private Socket socket;

    public TcpClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * A fresh socket is made on each call; a refused or timed-out connection returns false instead
     * of throwing.
     */
    public boolean connect(int timeoutMs) {
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void send(byte[] data) {
        try {
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Jedna zprava ZVT, nebo null pri vyprseni casu ci konci spojeni.
     */
    public byte[] receive(int maxBytes, int timeoutMs) throws IOException {
        socket.setSoTimeout(timeoutMs);
        InputStream is = socket.getInputStream();
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        try {
            if (!read(is, message, 3)) {
                return null;
            }
            byte[] header = message.toByteArray();
            // Masking turns the signed byte into 0..255 so it can be compared with 0xFF.
            int length = header[2] & 0xff;
            if (length == 0xff) {
                if (!read(is, message, 2)) {
                    return null;
                }
                byte[] extended = message.toByteArray();
                // Example: header 06 D1 FF followed by 10 01 gives 0x10 | 0x01 << 8 = 272 data
                // bytes.
                length = (extended[3] & 0xff) | (extended[4] & 0xff) << 8;
            }
            // The short-circuit returns null for a length above maxBytes without reading the body.
            if (length > maxBytes || !read(is, message, length)) {
                return null;
            }
        } catch (SocketTimeoutException e) {
            // Bytes already read before the timeout are gone from the stream.
            return null;
        }
        return message.toByteArray();
    }

    /**
     * Appends n bytes one at a time and returns false as soon as the stream ends.
     */
    private static boolean read(InputStream is, ByteArrayOutputStream out, int n) throws IOException {
        for (int i = 0; i < n; i++) {
            int b = is.read();
            if (b < 0) {
                return false;
            }
            out.write(b);
        }
        return true;
    }

    public void disconnect() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }
}
