/*
 * Builds the text and HTML forms of a payment receipt from one TransactionEntity.
 * generatePrintReceipt lays out a fixed-width text block. createHtmlReceipt reuses that text,
 * renders the transaction's qrData into a 512x512 PNG data URI through Utils, and has
 * composeReceiptHtml wrap both into one standalone page. generatePrintQR produces the amount line
 * and the scan prompt, prefixed with {l}, {s} and {c} markers. The version field picks the
 * language: "CZ" gives crowns and Czech text, and any other value gives euro and Slovak text.
 */
package sk.meldelor.qrpay_lib;

import android.text.TextUtils;

import java.util.Locale;

import sk.meldelor.qrpay_lib.database.TransactionEntity;

public class QrUtils {

    public static String generatePrintReceipt(int lineLength, TransactionEntity transaction) {
        StringBuilder sb = new StringBuilder();

        sb.append("--------------------------------\n");

        // Cents become a two-decimal amount, so 1250 gives "12.50". The separator follows the
        // default locale, so a Slovak locale gives "12,50".
        final String amountInEur = String.format(Locale.getDefault(), "%.2f", (double)transaction.amountInCents/100.0);
        final String transactionId = TextUtils.isEmpty(transaction.transactionId) ? "" : (transaction.transactionId.length()>19?transaction.transactionId.substring(0,19)+"\n"+transaction.transactionId.substring(19):transaction.transactionId);

        // Only status 1 gets the QR payment title. Any other status gets the two-line
        // unconfirmed-payment heading.
        final boolean isCz = "CZ".equals(transaction.version);
        if(transaction.status!=1)  sb.append(isCz ? "      DOKLAD O NEPOTVRZENÍ\n       PROVEDENÉ PLATBY\n" : "      DOKLAD O NEPOTVRDENÍ\n      ZREALIZOVANEJ PLATBY\n");
        else sb.append("            QR PLATBA\n");
        sb.append("--------------------------------\n");

        sb.append(transaction.creditorName).append("\n\n");
        // The DIČ row appears only when the value is non-empty.
        if(!TextUtils.isEmpty(transaction.dic)) sb.append("DIČ        : ").append(transaction.dic).append("\n");
        sb.append(isCz ? "Částka     : " : "Čiastka    : ").append(amountInEur).append(" ").append(getCurrency(transaction)).append("\n");
        sb.append(isCz ? "Datum a čas: " : "Dátum a čas: ").append(Utils.getDatetimeAsString(transaction.createdAt)).append("\n");
        if(!TextUtils.isEmpty(transaction.transactionId)) sb.append(isCz ? "Transakce  : " : "Transakcia : ").append(transactionId).append("\n");
        return sb.toString();
    }

    public static String generatePrintQR(int lineLength, TransactionEntity transaction) {
        StringBuilder sb = new StringBuilder();
        // With null qrData the result is an empty string, with no amount or prompt.
        if(transaction.qrData!=null) {

            final String amountInEur = String.format(Locale.getDefault(), "%.2f %s", (double)transaction.amountInCents/100.0, getCurrency(transaction));
            sb.append("{l}     ").append(amountInEur).append("\n");
            if("CZ".equals(transaction.version)) sb.append("{s}{c}Načtěte QR kód pro platbu ...\n");
            else sb.append("{s}{c}Načítajte QR kód na platbu ...\n");
        }
        return sb.toString();
    }

    public static String getCurrency(TransactionEntity transaction) {
        if("CZ".equals(transaction.version)) return "Kč";
        return "€";
    }

    /**
     * Exceptions from QR encoding propagate to the caller. The bitmap from encodeAsBitmap is never
     * null, so the page always carries the image.
     */
    public static String createHtmlReceipt(TransactionEntity transaction) throws Exception {
        // Pôvodný text ako základ potlačeného dokladu
        String text = generatePrintReceipt(32, transaction);
        // QR ako PNG data URI
        String dataUri = Utils.bmpToPngDataUri(Utils.encodeAsBitmap(transaction.qrData, 512, 512));
        // Zloží finálny HTML dokument s vloženým obrázkom
        return composeReceiptHtml(text, dataUri);
    }

    /**
     * A null text becomes an empty pre block. Ampersands are escaped first so the entities added
     * for < and > are not escaped a second time.
     */
    public static String composeReceiptHtml(String text, String qrDataUri) {
        StringBuilder html = new StringBuilder();

        // Základ HTML dokumentu: monospace pre zarovnaný text, biele pozadie, čierny text
        html.append("<!doctype html>")
                .append("<html><body style=\"font-family:monospace;background:#fff;color:#000;padding:12px\">");

        // Text dokladu – escapovanie základných HTML znakov &, <, >
        String safeText = text == null ? "" : text
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");

        // Zachovanie riadkov textu, aby sa „-----“ a zarovnanie nerozsypali
        html.append("<pre style=\"white-space:pre-wrap\">").append(safeText).append("</pre>");

        // QR kód (ak máme data)
        if(qrDataUri != null) {
            // The image is added only when a data URI is given. It is 250px wide, capped at the
            // page width.
            html.append("<img alt=\"QR\" src=\"")
                    .append(qrDataUri)
                    .append("\" style=\"max-width:100%;width:250px;height:auto;margin-top:16px;\"/>");
        }

        html.append("</body></html>");
        return html.toString();
    }

}
