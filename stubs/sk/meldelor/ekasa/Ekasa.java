/*
 * Stand-in for the eKasa library (outside code, not available here). It reads the identity and
 * the authentication data (a PKCS#12 keystore) of the CHDU, signs a document (PKP: RSA-SHA256 of
 * "DIC|cash register code|number|type|issue date|amount"; OKP: SHA-1 of the PKP in five groups),
 * sends it as XML with the signing certificate to EkasaConfiguration.url and keeps the message in
 * the CHDU's folder. When eKasa cannot be reached the answer has the error code -1 (offline).
 */
package sk.meldelor.ekasa;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import sk.meldelor.ekasa.datamessages.DataMessage;
import sk.meldelor.ekasa.datamessages.IdentityData;
import sk.meldelor.ekasa.datamessages.ResponseMessage;

public class Ekasa {

    public interface StepListener {
        void onStep(int step);
    }

    private IdentityData identityData;
    private PrivateKey key;
    private String certificate;
    private File chduFolder;
    private String xmlMessage;
    private String xmlMessageBody;

    public void loadChduData(String identityFile, String authFile, String password) throws Exception {
        File file = new File(identityFile);
        chduFolder = file.getParentFile();
        identityData = new IdentityData(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream is = new FileInputStream(authFile)) {
            ks.load(is, password.toCharArray());
        }
        String alias = ks.aliases().nextElement();
        key = (PrivateKey) ks.getKey(alias, password.toCharArray());
        certificate = Base64.encodeToString(ks.getCertificate(alias).getEncoded(), Base64.NO_WRAP);
    }

    public IdentityData getIdentityData() {
        return identityData;
    }

    public ResponseMessage processMessage(DataMessage dm, StepListener listener) throws Exception {
        listener.onStep(2);
        String issueDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(new Date(dm.issueDate));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update((dm.dic + "|" + dm.cashRegisterCode + "|" + dm.getReceiptNumber() + "|" + dm.receiptType + "|"
                + issueDate + "|" + dm.getAmount()).getBytes(StandardCharsets.UTF_8));
        byte[] pkp = signature.sign();
        dm.pkp = Base64.encodeToString(pkp, Base64.NO_WRAP);
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(pkp);
        StringBuilder okp = new StringBuilder();
        for (int i = 0; i < sha1.length; i++) {
            okp.append(i > 0 && i % 4 == 0 ? "-" : "").append(String.format("%02x", sha1[i]));
        }
        dm.okp = okp.toString();
        xmlMessageBody = "<ReceiptData Dic=\"" + dm.dic + "\" CashRegisterCode=\"" + dm.cashRegisterCode
                + "\" ReceiptType=\"" + dm.receiptType + "\" ReceiptNumber=\"" + dm.getReceiptNumber() + "\" IssueDate=\"" + issueDate
                + "\" Amount=\"" + dm.getAmount() + "\" TaxBaseBasic=\"" + dm.taxBaseBasic + "\" BasicVatAmount=\"" + dm.basicVatAmount
                + "\" TaxBaseReduced=\"" + dm.taxBaseReduced + "\" ReducedVatAmount=\"" + dm.reducedVatAmount
                + "\" TaxFreeAmount=\"" + dm.taxFreeAmount + "\"" + attribute("InvoiceNumber", dm.invoiceNumber)
                + attribute("ParagonNumber", dm.paragonNumber) + attribute("CustomerId", dm.customerId)
                + attribute("CustomerIdType", dm.customerIdType) + attribute("Location", dm.location) + "/>";
        xmlMessage = "<RegisterReceiptRequest><Header><Certificate>" + certificate + "</Certificate></Header>" + xmlMessageBody + "<ValidationCode><PKP>" + dm.pkp + "</PKP><OKP>"
                + dm.okp + "</OKP></ValidationCode></RegisterReceiptRequest>";

        listener.onStep(3);
        int code;
        String answer;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(EkasaConfiguration.url).openConnection();
            connection.setConnectTimeout(EkasaConfiguration.timeout * 1000);
            connection.setReadTimeout(EkasaConfiguration.timeout * 1000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream os = connection.getOutputStream()) {
                os.write(xmlMessage.getBytes(StandardCharsets.UTF_8));
            }
            code = connection.getResponseCode();
            answer = new String((code < 400 ? connection.getInputStream() : connection.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // offline: doklad se ulozi do CHDU a odesle pozdeji
            code = 0;
            answer = "<ErrorCode>-1</ErrorCode><Message>" + e + "</Message>";
        }

        listener.onStep(4);
        try (OutputStream os = new FileOutputStream(new File(chduFolder, "doklad_" + dm.getReceiptNumber() + ".xml"))) {
            os.write(xmlMessage.getBytes(StandardCharsets.UTF_8));
        }
        return new ResponseMessage(code, answer);
    }

    private static String attribute(String name, String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        return " " + name + "=\"" + value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "\"";
    }

    public String getXmlMessage() {
        return xmlMessage;
    }

    public String getXmlMessageBody() {
        return xmlMessageBody;
    }
}
