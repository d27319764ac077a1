/*
 * Builds the signed SOAP message of the EET data message (version 3) and reads the answer. The
 * PKP is the RSA-SHA256 signature of the data sentence, the BKP the SHA-1 of the PKP; the SOAP body
 * is signed with the taxpayer's certificate as WS-Security (exclusive C14N, RSA-SHA256).
 */
package cz.calnora;

import android.util.Base64;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

public class EetXml {
    public static final String NS_EET = "http://fs.mfcr.cz/eet/schema/v3";
    public static final String NS_SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String NS_WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    public static final String NS_WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    public static final String NS_DS = "http://www.w3.org/2000/09/xmldsig#";
    private static final String C14N = "http://www.w3.org/2001/10/xml-exc-c14n#";
    private static final String X509 = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3";
    private static final String BASE64 = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary";

    private String bkp;
    private String pkp;
    private String dataSentence;
    private String fik;
    private String chybaKod;
    private String chybaText;

    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(date);
    }

    private static String amount(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static String base64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * BKP: SHA-1 of the PKP's bytes in hexadecimal, five groups of eight.
     */
    public static String computeBkp(byte[] pkp) throws Exception {
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(pkp);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < sha1.length; i++) {
            if (i > 0 && i % 4 == 0) {
                sb.append('-');
            }
            sb.append(String.format("%02X", sha1[i]));
        }
        return sb.toString();
    }

    public String makeMsg(EetData data) throws Exception {
        String alias = data.keyStore.aliases().nextElement();
        PrivateKey key = (PrivateKey) data.keyStore.getKey(alias, data.password.toCharArray());
        X509Certificate cert = (X509Certificate) data.keyStore.getCertificate(alias);

        String datTrzby = formatDate(data.datTrzby);
        String celkTrzba = amount(data.celkTrzba);
        dataSentence = data.dic + "|" + data.idProvoz + "|" + data.idPokl + "|" + data.poradCis + "|" + datTrzby + "|" + celkTrzba;

        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(dataSentence.getBytes(StandardCharsets.UTF_8));
        byte[] pkpBytes = signature.sign();
        pkp = base64(pkpBytes);
        bkp = computeBkp(pkpBytes);

        // Attributes in the order of exclusive C14N (alphabetical), empty elements written out.
        StringBuilder attrs = new StringBuilder();
        attrs.append(" celk_trzba=\"").append(celkTrzba).append("\"");
        if (data.dan1 != 0) attrs.append(" dan1=\"").append(amount(data.dan1)).append("\"");
        if (data.dan2 != 0) attrs.append(" dan2=\"").append(amount(data.dan2)).append("\"");
        if (data.dan3 != 0) attrs.append(" dan3=\"").append(amount(data.dan3)).append("\"");
        attrs.append(" dat_trzby=\"").append(datTrzby).append("\"");
        attrs.append(" dic_popl=\"").append(escape(data.dic)).append("\"");
        attrs.append(" id_pokl=\"").append(escape(data.idPokl)).append("\"");
        attrs.append(" id_provoz=\"").append(escape(data.idProvoz)).append("\"");
        attrs.append(" porad_cis=\"").append(escape(data.poradCis)).append("\"");
        attrs.append(" rezim=\"").append(data.rezim).append("\"");
        if (data.zaklDan1 != 0) attrs.append(" zakl_dan1=\"").append(amount(data.zaklDan1)).append("\"");
        if (data.zaklDan2 != 0) attrs.append(" zakl_dan2=\"").append(amount(data.zaklDan2)).append("\"");
        if (data.zaklDan3 != 0) attrs.append(" zakl_dan3=\"").append(amount(data.zaklDan3)).append("\"");
        if (data.zaklNepodlDph != 0) attrs.append(" zakl_nepodl_dph=\"").append(amount(data.zaklNepodlDph)).append("\"");

        String bodyId = "id-" + UUID.randomUUID();
        String body = "<soap:Body xmlns:soap=\"" + NS_SOAP + "\" xmlns:wsu=\"" + NS_WSU + "\" wsu:Id=\"" + bodyId + "\">"
                + "<Trzba xmlns=\"" + NS_EET + "\">"
                + "<Hlavicka dat_odesl=\"" + formatDate(new Date()) + "\" overeni=\"" + data.overeni
                + "\" prvni_zaslani=\"" + data.prvniZaslani + "\" uuid_zpravy=\"" + data.uuid + "\"></Hlavicka>"
                + "<Data" + attrs + "></Data>"
                + "<KontrolniKody>"
                + "<pkp cipher=\"RSA2048\" digest=\"SHA256\" encoding=\"base64\">" + pkp + "</pkp>"
                + "<bkp digest=\"SHA1\" encoding=\"base16\">" + bkp + "</bkp>"
                + "</KontrolniKody></Trzba></soap:Body>";

        String digest = base64(MessageDigest.getInstance("SHA-256").digest(body.getBytes(StandardCharsets.UTF_8)));
        String signedInfo = "<ds:SignedInfo xmlns:ds=\"" + NS_DS + "\">"
                + "<ds:CanonicalizationMethod Algorithm=\"" + C14N + "\"></ds:CanonicalizationMethod>"
                + "<ds:SignatureMethod Algorithm=\"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256\"></ds:SignatureMethod>"
                + "<ds:Reference URI=\"#" + bodyId + "\"><ds:Transforms><ds:Transform Algorithm=\"" + C14N + "\"></ds:Transform></ds:Transforms>"
                + "<ds:DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"></ds:DigestMethod>"
                + "<ds:DigestValue>" + digest + "</ds:DigestValue></ds:Reference></ds:SignedInfo>";
        signature.initSign(key);
        signature.update(signedInfo.getBytes(StandardCharsets.UTF_8));
        String signatureValue = base64(signature.sign());

        String tokenId = "X509-" + UUID.randomUUID();
        return "<soap:Envelope xmlns:soap=\"" + NS_SOAP + "\"><soap:Header>"
                + "<wsse:Security xmlns:wsse=\"" + NS_WSSE + "\" xmlns:wsu=\"" + NS_WSU + "\" soap:mustUnderstand=\"1\">"
                + "<wsse:BinarySecurityToken EncodingType=\"" + BASE64 + "\" ValueType=\"" + X509 + "\" wsu:Id=\"" + tokenId + "\">"
                + base64(cert.getEncoded()) + "</wsse:BinarySecurityToken>"
                + "<ds:Signature xmlns:ds=\"" + NS_DS + "\">" + signedInfo
                + "<ds:SignatureValue>" + signatureValue + "</ds:SignatureValue>"
                + "<ds:KeyInfo><wsse:SecurityTokenReference><wsse:Reference URI=\"#" + tokenId + "\" ValueType=\"" + X509 + "\"/>"
                + "</wsse:SecurityTokenReference></ds:KeyInfo></ds:Signature></wsse:Security></soap:Header>"
                + body + "</soap:Envelope>";
    }

    /**
     * Reads the FIK from Potvrzeni, or the code and text of Chyba. Without an answer the receipt
     * stays to be sent later, as after EET's temporary error -1.
     */
    public void processResponse(String response) throws Exception {
        fik = null;
        if (response == null || response.isEmpty()) {
            chybaKod = "-1";
            chybaText = "Server EET neodpověděl, účtenka bude odeslána později.";
            return;
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8)));
        Element potvrzeni = (Element) doc.getElementsByTagNameNS(NS_EET, "Potvrzeni").item(0);
        Element chyba = (Element) doc.getElementsByTagNameNS(NS_EET, "Chyba").item(0);
        fik = potvrzeni != null ? potvrzeni.getAttribute("fik") : null;
        if (chyba != null) {
            chybaKod = chyba.getAttribute("kod");
            chybaText = chyba.getTextContent();
        }
    }

    public String getBkp() {
        return bkp;
    }

    public String getPkp() {
        return pkp;
    }

    public String getDataSentence() {
        return dataSentence;
    }

    public String getFik() {
        return fik;
    }

    public String getChybaKod() {
        return chybaKod;
    }

    public String getChybaText() {
        return chybaText;
    }
}
