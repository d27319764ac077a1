/*
 * Stand-in for a card terminal with the ZVT interface (Nexi): a TCP server on this machine. It
 * answers a registration (06 00) with its completion, and an authorisation (06 01) with the
 * status information of the payment (result code, amount, time, masked card number, terminal id,
 * currency, receipt number, card type and name) and its completion. An amount it is told to refuse
 * gets the status with that result code and an abort, and one it is told to hang up on ends the
 * connection after the acknowledgement. A field it is given goes first in each status. Each
 * message waits for the register's acknowledgement. The app reaches it through the nexoUrl setting
 * (host:port).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ZvtTerminal {
    private static final byte[] ACK = {(byte) 0x80, 0, 0};
    private final ServerSocket serverSocket;
    /** Amounts (minor units) to refuse, with the result code to answer. */
    private final Map<Long, Integer> refused = new ConcurrentHashMap<>();
    private final Set<Long> hungUp = ConcurrentHashMap.newKeySet();
    private volatile byte[] firstField = new byte[0];
    private int receiptNumber;

    public ZvtTerminal() throws IOException {
        serverSocket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try (Socket socket = serverSocket.accept()) {
                    serve(socket);
                } catch (IOException e) {
                    // connection ended
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public String getAddress() {
        return "127.0.0.1:" + serverSocket.getLocalPort();
    }

    public void refuse(long amountMinor, int resultCode) {
        refused.put(amountMinor, resultCode);
    }

    public void hangUp(long amountMinor) {
        hungUp.add(amountMinor);
    }

    /** A field (type and data) to send first in the status information of each payment. */
    public void sendFirst(byte[] field) {
        firstField = field;
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private static byte[] read(InputStream is) throws IOException {
        byte[] header = is.readNBytes(3);
        if (header.length < 3) {
            return null;
        }
        byte[] data = is.readNBytes(header[2] & 0xff);
        byte[] apdu = new byte[3 + data.length];
        System.arraycopy(header, 0, apdu, 0, 3);
        System.arraycopy(data, 0, apdu, 3, data.length);
        return apdu;
    }

    private static void send(OutputStream os, InputStream is, int instruction, byte[] data) throws IOException {
        os.write(new byte[]{(byte) (instruction >> 8), (byte) instruction, (byte) data.length});
        os.write(data);
        os.flush();
        read(is); // acknowledgement of the register
    }

    private static byte[] bcd(long number, int bytes) {
        byte[] bcd = new byte[bytes];
        for (int i = bytes - 1; i >= 0; i--) {
            bcd[i] = (byte) ((number / 10 % 10) << 4 | number % 10);
            number /= 100;
        }
        return bcd;
    }

    private static long fromBcd(byte[] data, int offset, int length) {
        long n = 0;
        for (int i = 0; i < length; i++) {
            n = n * 100 + ((data[offset + i] & 0xf0) >> 4) * 10 + (data[offset + i] & 0x0f);
        }
        return n;
    }

    private void serve(Socket socket) throws IOException {
        InputStream is = socket.getInputStream();
        OutputStream os = socket.getOutputStream();
        byte[] apdu = read(is);
        if (apdu == null) {
            return;
        }
        os.write(ACK);
        os.flush();
        if (apdu[0] == 6 && apdu[1] == 0) { // registration
            send(os, is, 0x060F, new byte[0]);
        } else if (apdu[0] == 6 && apdu[1] == 1) { // authorisation: 04 amount, 49 currency
            long amount = fromBcd(apdu, 4, 6);
            byte[] currency = {apdu[11], apdu[12]};
            if (hungUp.contains(amount)) {
                return;
            }
            Integer refusal = refused.get(amount);
            ByteArrayOutputStream status = new ByteArrayOutputStream();
            status.writeBytes(firstField);
            status.write(0x27);
            status.write(refusal != null ? refusal : 0);
            status.write(0x04);
            status.writeBytes(bcd(amount, 6));
            if (refusal == null) {
                java.time.LocalDateTime now = java.time.LocalDateTime.now();
                status.write(0x0C);
                status.writeBytes(bcd(now.getHour() * 10000 + now.getMinute() * 100 + now.getSecond(), 3));
                status.write(0x0D);
                status.writeBytes(bcd(now.getMonthValue() * 100 + now.getDayOfMonth(), 2));
                status.writeBytes(new byte[]{0x22, (byte) 0xF0, (byte) 0xF8, (byte) 0xEE, (byte) 0xEE, (byte) 0xEE, (byte) 0xEE,
                        (byte) 0xEE, (byte) 0xEE, 0x08, 0x42}); // masked card number
                status.write(0x29);
                status.writeBytes(bcd(1, 4));
                status.write(0x49);
                status.writeBytes(currency);
                status.write(0x87);
                status.writeBytes(bcd(++receiptNumber, 2));
                status.writeBytes(new byte[]{(byte) 0x8A, 0x06, (byte) 0x8B, (byte) 0xF1, (byte) 0xF0});
                status.writeBytes("MASTERCARD".getBytes(StandardCharsets.US_ASCII));
            }
            send(os, is, 0x040F, status.toByteArray());
            if (refusal != null) {
                send(os, is, 0x061E, new byte[]{(byte) (int) refusal});
            } else {
                send(os, is, 0x060F, new byte[0]);
            }
        }
    }
}
