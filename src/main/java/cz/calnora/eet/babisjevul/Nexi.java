/*
 * Drives a card payment terminal over TCP using binary messages: a 2-byte type, a 1-byte length,
 * then data. registration sends the password, config byte and currency on its own connection.
 * payment may register first, then sends the amount and currency and loops on replies, confirming
 * each one, until completion or abort. processStatusInformation and processTLV decode the final
 * status into a PaymentStatus. The status and client fields are shared between payment and the
 * parsers, so concurrent payments on one instance would overwrite each other.
 */
package cz.calnora.eet.babisjevul;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;

public class Nexi {
    /**
     * Used by setHostAndPort when the port part is missing or is not a number.
     */
    public static final int DEFAULT_PORT = 20007;
    /**
     * Sent back after each terminal message that processResponse handles, and after completion or
     * abort during registration.
     */
    static final byte[] CONFIRMATION = new byte[] {(byte)0x80, 0, 0};

    static final byte[] REGISTRATION_PASSWORD = new byte[] {6, 0, 0};

    /**
     * Compared with the first two reply bytes read as one big-endian value; for example, bytes 04
     * 0F give 0x40F.
     */
    static final int STATUS_INFORMATION = 0x40F;
    static final int INTERMEDIATE_STATUS_INFORMATION = 0x4FF;
    static final int PRINT_TEXT_LINE = 0x6D1;
    static final int PRINT_TEXT_BLOCK = 0x6D3;
    static final int COMPLETION = 0x60F;
    static final int ABORT = 0x61E;

    /**
     * A sample status message that test() parses.
     */
    static byte[] TEST_RESPONSE = new byte[] {4, 15, 89, 39, 0, 4, 0, 0, 0, 0, 48, 0, 12, 8, 23, 87, 13, 3, 40, 14, -18, -18, 34, -16, -8, -18, -18, -18, -18, -18, -18, 8, 66, 73, 9, 120, -96, 1, 41, 0, 0, 0, 1, -121, 0, 3, -118, 6, -117, -15, -16, 77, 65, 83, 84, 69, 82, 67, 65, 82, 68, 6, 29, 31, 18, 1, 2, 31, 16, 1, 1, 67, 7, -96, 0, 0, 0, 4, 16, 16, 68, 10, 77, 65, 83, 84, 69, 82, 67, 65, 82, 68};

    /**
     * host and port must be set through setHostAndPort before payment or registration opens a
     * connection.
     */
    String host;
    int port;

    /**
     * Reset to null when a payment starts and filled only when final status information arrives,
     * so a listener can receive null.
     */
    PaymentStatus status;
    /**
     * Connection of the payment in progress; processResponse uses it to send confirmations.
     */
    TcpClient client;

    static final byte REGISTRATION_CONFIG_BYTE = (byte)0xB6;
    static final byte REGISTRATION_CONFIG_BYTE_UNLOCKED = (byte)0x86;

    /** Silence of the terminal during a payment after which it is taken as gone. */
    static final int PAYMENT_TIMEOUT = 180000;


    public void setHostAndPort(String hostPort) {
        String[] s = hostPort.split(":");
        host = s[0];
        try {
            port = Integer.parseInt(s[1]);
        } catch (Exception e) {
            port = DEFAULT_PORT;
        }
    }

    /**
     * Called on the worker thread, not on the thread that started the payment.
     */
    public interface OnPaymentDoneListener {
        void onDone(PaymentStatus status, Exception exception);
    }

    /**
     * IOException and RuntimeException, including parser errors, reach the listener instead of
     * being thrown.
     */
    public void processPayment(long amountMinorUnits, String currency, boolean register, OnPaymentDoneListener listener) {
        Thread t = new Thread(() -> {
            Exception ex = null;
            try {
                payment(amountMinorUnits, currency, register);
            } catch (IOException | RuntimeException e) {
                ex = e;
            }
            listener.onDone(status, ex);
        });

        t.start();
    }

    /**
     * The first reply after sending is only checked for length: it is not parsed or confirmed. The
     * loop then waits up to PAYMENT_TIMEOUT for each message until processResponse reports
     * completion or abort.
     */
    public void payment(long amountMinorUnits, String currency, boolean register) throws IOException {
        status = null;
        if (register)
            registration(currency);

        byte[] sendData = createPaymentData(amountMinorUnits, currency);

        // Assigned to the field so that processResponse can confirm on this same connection.
        client = new TcpClient(host, port);
        if (!client.connect(2000))
            throw new IOException("Cannot connect to " + host + ":" + port);

        client.send(sendData);

        byte[] data = client.receive(1024, 2000);
        if (data == null || data.length < 3) {
            client.disconnect();
            throw new IOException("No response or invalid response");
        }

        try {
            boolean isRunning = true;
            while (isRunning) {
                byte[] response = client.receive(1024, PAYMENT_TIMEOUT);
                if (response == null)
                    throw new IOException("No response from terminal during payment");
                isRunning = processResponse(response);
            }
        } finally {
            client.disconnect();
        }
    }

    public interface OnCommandDoneListener {
        void onDone(Exception ex);
    }

    /**
     * listener may be null; errors are then dropped.
     */
    public void setTerminalLock(String currency, boolean isLocked, OnCommandDoneListener listener) {
        final byte configByte = isLocked ? Nexi.REGISTRATION_CONFIG_BYTE : Nexi.REGISTRATION_CONFIG_BYTE_UNLOCKED;
        Thread t = new Thread(() -> {
            Exception ex = null;
            try {
                registration(currency, configByte);
            } catch (IOException | RuntimeException e) {
                ex = e;
            }

            if (listener != null)
                listener.onDone(ex);
        });

        t.start();
    }


    /**
     * Uses the locked config byte.
     */
    public void registration(String currency) throws IOException {
        registration(currency, REGISTRATION_CONFIG_BYTE);
    }

    /**
     * Uses a local connection rather than the client field. Replies other than completion or abort
     * are skipped without confirmation, each wait is limited by the 5000 value, and an unsupported
     * currency throws before any connection is made.
     */
    void registration(String currency, byte configByte) throws IOException {
        byte[] currencyBytes = currencyToCode(currency);

        // The length 6 covers 3 password bytes, 1 config byte and 2 currency bytes.
        byte[] sendData = new byte[] {
                6, 0,         // message header
                6,            // remaining length
                REGISTRATION_PASSWORD[0], REGISTRATION_PASSWORD[1], REGISTRATION_PASSWORD[2], // registration password
                configByte,   // configuration byte, 0xb6 = lock, 0x86 = unlock
                currencyBytes[0],            // accepted currency

                currencyBytes[1],
        };

        TcpClient client = new TcpClient(host, port);
        if (!client.connect(2000))
            throw new IOException("Cannot connect to " + host + ":" + port);


        client.send(sendData);
        boolean isFinished = false;

        while (!isFinished) {
            byte[] data = client.receive(1024, 5000);
            if (data == null || data.length < 2) {
                client.disconnect();
                throw new IOException("No response from terminal during registration");
            }

            int type = ((data[0] & 0xff) << 8) | (data[1] & 0xff);

            if (type == Nexi.COMPLETION) {
                client.send(CONFIRMATION);
                isFinished  = true;
            } else if (type == Nexi.ABORT) {
                client.send(CONFIRMATION);
                client.disconnect();
                throw new IOException("Registration rejected by terminal (check password or currency)");
            }
        }

        client.disconnect();
    }

    /**
     * Builds a 13-byte message in which the length 10 is 1+6 for the amount plus 1+2 for the
     * currency. For example, 12345 in CZK gives 06 01 0A 04 00 00 00 01 23 45 49 02 03.
     */
    byte[] createPaymentData(long amountMinorUnits, String currency) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(new byte[]{6, 1}); // start transaction header
        baos.write(10); // length remaining

        baos.write(4);  // BMP type: amount
        baos.write(longToBcd(amountMinorUnits, 6)); // 6 BCD bytes of amount

        baos.write(0x49); // BMP type: currency code
        baos.write(currencyToCode(currency));

        return baos.toByteArray();
    }

    /**
     * Replies shorter than 3 bytes are ignored and left unconfirmed, and true keeps the payment
     * loop waiting. Confirmation is sent before dispatch, so even completion and abort are
     * acknowledged.
     */
    boolean processResponse(byte[] data) {
        if (data == null || data.length < 3)
            return true;

        // send confirmation
        client.send(CONFIRMATION);

        int dataType = ((data[0] & 0xff) << 8) | (data[1] & 0xff);

        switch (dataType) {
            case Nexi.STATUS_INFORMATION:
                System.out.println("Received final status information");
                processStatusInformation(data);
                break;

            case Nexi.INTERMEDIATE_STATUS_INFORMATION:
                System.out.println("Received intermediate status information");
                break;

            case Nexi.PRINT_TEXT_LINE:
                System.out.println("Received print text line");
                break;

            case Nexi.PRINT_TEXT_BLOCK:
                System.out.println("Received print text block");
                break;

            case Nexi.COMPLETION:
                System.out.println("Received completion message");
                return false;

            case Nexi.ABORT:
                System.out.println("Received abort message");
                return false;

            default:
                System.out.println("Received unknown message: " + String.format(Locale.US, "%04X len=%d", dataType, data[2]));
                break;
        }

        return true;
    }

    /**
     * The length is read from byte 2 as unsigned, so at most 255 data bytes follow. Each field
     * starts with a type byte, j points at its first data byte, and each case moves i past the
     * type plus its data. An unknown type throws, and a declared length longer than the array ends
     * in an index error. Fields that are missing keep their defaults in the new PaymentStatus.
     */
    private void processStatusInformation(byte[] data) {
        int len = data[2] & 0xff;

        status = new PaymentStatus();

        int i = 3;
        while (i < 3 + len) { // data follow the 3-byte header
            int j = i + 1;
            int type = data[i] & 0xff;

            switch (type) {
                case 0x04:  // Amount, Authorised
                    status.amountMinorUnits = bcdToLong(data, j, 6);
                    i += 7;
                    break;

                // The byte at j gives the TLV length; for example, 06 05 followed by 5 bytes moves
                // i by 2+5.
                case 0x06:  // TLV structures
                    i += 2;
                    int length = data[j] & 0xff;
                    processTLV(data, i, length);
                    i += length;
                    break;

                case 0x0C:	// Transmission Time
                    status.transactionTime = bcdToLong(data, j, 3);
                    i += 4;
                    break;

                case 0x0D:	// Effective Date
                    status.transactionDate = bcdToLong(data, j, 2);
                    i += 3;
                    break;

                case 0x0E:	// Expiry Date
                    status.expiryDate = bcdToLong(data, j, 2);
                    i += 3;
                    break;

                // Two length bytes follow, then the data starts at i+3. For example, F1 F0 gives
                // 10 bytes, which hold 20 digit characters.
                case 0x22:  // PAN, LLVAR
                    length = getLength(data, j);
                    status.cardNumber = bcdToCardNumber(data, i + 3, length);
                    i += 3 + length;
                    break;

                case 0x27:  // Authorisation Response Code
                    status.resultCode = data[j] & 0xff; // binary, as resultCodeToMessage
                    status.resultMessage = resultCodeToMessage(status.resultCode);
                    i += 2;
                    break;

                case 0x29:  // Terminal identification
                    // Four BCD bytes give 8 digits, padded with zeros; for example, 00 01 23 45
                    // becomes "00012345".
                    long l = bcdToLong(data, j, 4);
                    status.tid = String.format(Locale.US, "%08d", l);
                    i += 5;
                    break;

                // For example, 09 78 gives 978 and then "EUR".
                case 0x49: // currency
                    status.currencyCode = (int)bcdToLong(data, j, 2);
                    status.currency = codeToCurrency(status.currencyCode);
                    i += 3;
                    break;

                case 0x87: // Receipt number
                    status.receiptNumber = (int)bcdToLong(data, j, 2);
                    i += 3;
                    break;

                case 0xA0:  // Result Code Inf. Serv.
                    status.resultCodeAS = data[j] & 0xff;
                    i += 2;
                    break;

                case 0x8A:  // Card type
                    status.cardType = data[j] & 0xff; // binary, as cardTypeToString
                    status.cardTypeName = cardTypeToString(status.cardType);
                    i += 2;
                    break;

                case 0x8B:  // Card name
                    length = getLength(data, j);
                    status.cardName = getString(data, i + 3, length);
                    i += 3 + length;
                    break;

                default:
                    throw new IllegalArgumentException(String.format(Locale.US, "Unknown BMP type %02X in status information.", type));
            }
        }
    }

    /**
     * Walks the range from i to i+len. Tags 43 and 44 carry a 1-byte length. Tag 1F takes a second
     * tag byte and then a length byte, and only the first data byte is stored, with i += length
     * skipping the rest. For 1F 10 01 xx, i moves to the length byte, then to xx, then past it.
     */
    void processTLV(byte[] data, int i, int len) {
        int stop = i + len;
        while (i < stop) {
            int j = i + 1;
            int type = data[i] & 0xff;

            switch (type) {
                case 0x43: // Application ID
                    i += 2;
                    int length = data[j] & 0xff;
                    status.applicationId = getId(data, i, length);
                    i += length;
                    break;

                case 0x44: // Application name
                    i += 2;
                    length = data[j] & 0xff;
                    status.applicationName = getString(data, i, length);
                    i += length;
                    break;

                case 0x1F: // Structure
                    i += 2;
                    int tag = data[j] & 0xff;
                    i++;
                    length = data[i - 1] & 0xff;

                    switch (tag) {
                        case 0x10: // Authentication
                            status.authentication = data[i] & 0xff;
                            break;

                        case 0x12: // Card types
                            status.cardTypeHw = data[i] & 0xff;
                            break;

                        default: throw new IllegalArgumentException(String.format(Locale.US, "Unknown tag 1F%02X in status information.", tag));
                    }
                    i += length;
                    break;

                default: throw new IllegalArgumentException(String.format(Locale.US, "Unknown tag %02X in status information.", type));
            }
        }
    }

    /**
     * Fills bytes from last to first, two digits per byte with the higher digit in the upper
     * nibble. For example, 12345 with 6 bytes gives 00 00 00 01 23 45, and digits beyond 2*bytes
     * are dropped.
     */
    static byte[] longToBcd(long number, int bytes) {
        byte[] bcd = new byte[bytes];

        for (int i = bytes - 1; i >= 0; i--) {
            int lower = (int)(number % 10);
            number /= 10;
            int upper = (int)(number % 10);
            number /= 10;

            bcd[i] = (byte)((upper << 4) | lower);
        }

        return bcd;
    }

    /**
     * Reads the most significant byte first. Nibbles 14 and 15 count as 9, so 12 34 gives 1234 and
     * EE gives 99.
     */
    static long bcdToLong(byte[] bcd, int offset, int length) {
        long result = 0;

        for (int i = 0; i < length; i++) {
            int n = bcd[offset + i];
            int lower = (n & 0x0f);
            int upper = ((n & 0xff) >> 4) & 0x0f;

            if (lower >= 14)
                lower = 9;

            if (upper >= 14)
                upper = 9;

            result *= 100;
            result += 10 * upper + lower;
        }

        return result;
    }

    /**
     * Gives two characters per byte, upper nibble first; for example, 12 3E gives "123*".
     */
    static String bcdToCardNumber(byte[] bcd, int offset, int length) {
        StringBuilder cardNumber = new StringBuilder();

        for (int i = 0; i < length; i++) {
            int n = bcd[offset + i];
            int lower = (n & 0x0f);
            int upper = ((n & 0xff) >> 4) & 0x0f;

            // masked digits are shown as '*'
            if (upper >= 14)
                cardNumber.append('*');
            else
                cardNumber.append(upper);

            if (lower >= 14)
                cardNumber.append('*');
            else
                cardNumber.append(lower);
        }

        return cardNumber.toString();
    }

    /**
     * Each byte becomes one char and zero bytes are skipped; for example, 0x41 gives 'A'.
     */
    static String getString(byte[] data, int offset, int length) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < length; i++) {
            char c = (char)data[offset + i];

            if (c > 0)
                sb.append(c);
        }

        return sb.toString();
    }

    /**
     * Each byte becomes two uppercase hex digits; for example, A0 00 gives "A000".
     */
    static String getId(byte[] data, int offset, int length) {
        StringBuilder id = new StringBuilder();

        for (int i = 0; i < length; i++) {
            id.append(String.format("%02X", data[offset + i]));
        }

        return id.toString();
    }

    /**
     * Only the low nibbles count, as tens and units; for example, F1 F6 gives 16.
     */
    static int getLength(byte[] data, int offset) {
        int upper = data[offset] & 0x0f;
        int lower = data[offset + 1] & 0x0f;
        return 10 * upper + lower;
    }

    /**
     * Returns the numeric currency code as two BCD bytes, the reverse of codeToCurrency. Any other
     * code throws IllegalArgumentException.
     */
    static byte[] currencyToCode(String currency) {
        switch (currency) {
            case "CZK":
                return new byte[]{02, 03};

            case "EUR":
                return new byte[]{0x09, 0x78};

            case "USD":
                return new byte[]{0x08, 0x40};

            default:
                throw new IllegalArgumentException("Unsupported currency: " + currency);
        }
    }

    static String codeToCurrency(int code) {
        switch (code) {
            case 203:
                return "CZK";

            case 840:
                return "USD";

            case 978:
                return "EUR";

            default:
                // Unknown codes are not rejected here, unlike in currencyToCode.
                return "???";
        }
    }

    static String cardTypeToString(int cardType) {
        switch (cardType) {
            case  6: return "MasterCard";
            case  8: return "Amex";
            case  9: return "ELV";
            case  10: return "Visa";
            case  12: return "Diners";
            case  13: return "V PAY";
            case  14: return "JCB";
            case  111: return "Instant Payment";
            case  236: return "EGEP";
            case  237: return "COOP";
            case  46: return "Maestro";
            case  252: return "IQ-Card";
            case  198: return "CUP";

            default:
                // For example, 7 gives "Unknown card type 07".
                return String.format("Unknown card type %02X", cardType);
        }
    }

    static String resultCodeToMessage(int code) {
        switch (code) {
            case 0:   return "Approved / no error";
            case 1:   return "Declined – referral";
            case 2:   return "Unspecified error";
            case 4:   return "Declined – capture";
            case 5:   return "Decline";
            case 0x48: return "Payment canceled by user";
            case 108: return "Canceled";
            case 0x78: return "Card expired";
            case 0x7D: return "Communication error";
            case 0x9A: return "Protocol error";
            case 0xB4: return "Transaction reversed";
            case 0xB5: return "Reversal not possible";
            case 0xB7: return "Wrong amount (amount is under or over terminal limits)";
            case 0xC5: return "Payment method not supported";
            case 0xfa: return "Error transmitting offline transactions";
            default:
                // For example, 3 gives "Unknown result code 03".
                return "Unknown result code " + String.format("%02X", code);
        }
    }

    /**
     * Filled only by the status parsers. resultCode -1 means no result code arrived, and times and
     * dates hold BCD digits read as decimal, so 12 30 45 becomes 123045.
     */
    static public class PaymentStatus {
        long transactionTime;
        long transactionDate;
        int resultCodeAS;
        int resultCode = -1;
        long amountMinorUnits;
        String currency;
        int currencyCode;
        String cardNumber;
        long expiryDate;
        String tid;
        int receiptNumber;
        String applicationName;
        String applicationId;
        int authentication;
        int cardTypeHw;
        int cardType;
        String cardName;
        String resultMessage;
        String cardTypeName;
    }

    /**
     * Leaves the parsed sample in the status field.
     */
    void test() {
        processStatusInformation(TEST_RESPONSE);
    }
}
