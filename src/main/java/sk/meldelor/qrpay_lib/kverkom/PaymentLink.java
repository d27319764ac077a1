/*
 * Builds a payment string from an account, amount and text fields, in one of two formats picked by
 * the version argument. For "CZ" it writes an asterisk-separated record of KEY:value pairs in CZK.
 * For any other version it builds an https link to the given host with query parameters in EUR,
 * and the path depends on whether version is "1.3". Free text has its accents stripped and its
 * spaces turned into plus signs; in the link the rest of it is percent-encoded.
 */
package sk.meldelor.qrpay_lib.kverkom;

import android.net.Uri;
import android.text.TextUtils;

import java.text.Normalizer;
import java.util.Locale;

public class PaymentLink {

    /**
     * iban is used without a null check in both branches, and so is creditorName outside the CZ
     * branch.
     */
    public static String create(String link, String version, String iban, long amountInCents, String paymentIdentification, String creditorName, String message) {
        StringBuilder pay = new StringBuilder();
        if ("CZ".equals(version)) {
            String iBanPure = iban.replaceAll("\\s+", "").toUpperCase();
            // Divides as a double and formats in the US locale, so the decimal point is always a
            // dot: 12345 cents becomes "123.45".
            String amount_ = String.format(Locale.US, "%.2f", amountInCents / 100.);
            pay.append("SPD*1.0*ACC:").append(iBanPure);
            pay.append("*AM:").append(amount_).append("*CC:CZK");
            if (!TextUtils.isEmpty(paymentIdentification)) {
                pay.append("*X-VS:").append(paymentIdentification);
            }
            pay.append("*PT:IP*");
            if (!TextUtils.isEmpty(message)) {
                String msg = Normalizer.normalize(message, Normalizer.Form.NFD);
                msg = msg.replaceAll("\\p{M}", "");  // ze znakov v Unicode odstrani diakritiku,retazce 2. rady a pod.
                // A plus sign stands for each space in the emitted text, and %2A for an asterisk,
                // the record's separator.
                msg = msg.replace(" ", "+").replace("*", "%2A");
                pay.append("MSG:").append(msg).append("*");
            }
        } else {
            pay.append("https://").append(link);

            if ("1.3".equals(version)) {
                pay.append("/?V=1&");

            } else {
                pay.append("/2/m/PME?");
            }

            String iBanPure = iban.replaceAll("\\s+", "").toUpperCase();
            pay.append("IBAN=").append(iBanPure);
            String amount_ = String.format(Locale.US, "%.2f", amountInCents / 100.);
            pay.append("&AM=").append(amount_).append("&CC=EUR");

            if (!TextUtils.isEmpty(paymentIdentification)) {
                // Only the slash is percent-encoded here; other characters pass through unchanged.
                paymentIdentification = paymentIdentification.replaceAll("/", "%2F");
                pay.append("&PI=").append(paymentIdentification);
            }

            // CN is always appended, even when creditorName is empty, unlike PI and MSG.
            String note = Normalizer.normalize(creditorName, Normalizer.Form.NFD);
            note = note.replaceAll("\\p{M}", "");
            note = Uri.encode(note, " ").replace(" ", "+");
            pay.append("&CN=").append(note);

            if (!TextUtils.isEmpty(message)) {
                String msg = Normalizer.normalize(message, Normalizer.Form.NFD);
                msg = msg.replaceAll("\\p{M}", "");  // ze znakov v Unicode odstrani diakritiku,retazce 2. rady a pod.
                msg = Uri.encode(msg, " ").replace(" ", "+");
                pay.append("&MSG=").append(msg);
            }
        }
        return pay.toString();
    }
}
