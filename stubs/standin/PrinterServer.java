/*
 * Stand-in for a network receipt printer (a device): a TCP listener on this machine that turns the
 * ESC/POS bytes it receives into text (code page PC852), so a run can read what was printed. The
 * app is pointed at it by the netPrinter setting ("127.0.0.1:port").
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrinterServer {
    private final ServerSocket serverSocket;
    /** Text of each print job, in order. */
    public final List<String> printed = Collections.synchronizedList(new ArrayList<>());

    public PrinterServer() throws Exception {
        serverSocket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try (Socket socket = serverSocket.accept(); InputStream is = socket.getInputStream()) {
                    printed.add(toText(is.readAllBytes()));
                } catch (Exception e) {
                    // closed
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public String getAddress() {
        return "127.0.0.1:" + serverSocket.getLocalPort();
    }

    public void stop() throws Exception {
        serverSocket.close();
    }

    /**
     * Drops the commands (ESC @, ESC t n, ESC ! n, ESC a n, ESC p m t1 t2, GS V m, GS ( k, GS v 0)
     * and keeps the text; a cut is written as a line of dashes, a drawer kick as [DRAWER], a QR
     * code as [QR: its data], an image as [IMAGE width x height].
     */
    static String toText(byte[] data) {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; i++) {
            byte b = data[i];
            if (b == 0x1B && i + 1 < data.length) {
                byte command = data[++i];
                if (command == 'p') {
                    text.writeBytes("[DRAWER]\n".getBytes());
                    i += 3;
                } else if (command != '@') {
                    i++;
                }
            } else if (b == 0x1D && i + 4 < data.length && data[i + 1] == '(' && data[i + 2] == 'k') {
                int n = (data[i + 3] & 0xff) + (data[i + 4] & 0xff) * 256;
                if (data[i + 6] == 80) { // ulozeni dat QR kodu
                    text.writeBytes(("[QR: " + new String(data, i + 8, n - 3, StandardCharsets.UTF_8) + "]\n").getBytes(Charset.forName("IBM852")));
                }
                i += 4 + n;
            } else if (b == 0x1D && i + 7 < data.length && data[i + 1] == 'v' && data[i + 2] == '0') { // raster image
                int width = (data[i + 4] & 0xff) + (data[i + 5] & 0xff) * 256;
                int height = (data[i + 6] & 0xff) + (data[i + 7] & 0xff) * 256;
                text.writeBytes(("[IMAGE " + width * 8 + "x" + height + "]\n").getBytes(StandardCharsets.US_ASCII));
                i += 7 + width * height;
            } else if (b == 0x1D && i + 1 < data.length) {
                if (data[++i] == 'V') {
                    text.writeBytes("--------\n".getBytes());
                }
                i++;
            } else {
                text.write(b);
            }
        }
        return new String(text.toByteArray(), Charset.forName("IBM852"));
    }
}
