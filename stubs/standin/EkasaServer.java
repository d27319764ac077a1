/*
 * Stand-in for the eKasa server of the Slovak financial administration: a small HTTP server on
 * this machine that takes the document XML of the eKasa library stand-in. It checks the required
 * fields, the PKP signature against the certificate in the message and the OKP against the PKP,
 * and answers with a receipt id derived from the document; a bad document gets HTTP 400 with the
 * error code and its validation errors. The app is pointed at it by the system property ekasa.url.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public class EkasaServer {
    private final HttpServer server;
    /** Receipt ids given out, in order. */
    public final List<String> receiptIds = Collections.synchronizedList(new ArrayList<>());

    public EkasaServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] request = exchange.getRequestBody().readAllBytes();
            int code = 200;
            String answer;
            try {
                answer = "<RegisterReceiptResponse><Id>" + register(request) + "</Id></RegisterReceiptResponse>";
            } catch (IllegalArgumentException e) {
                code = 400;
                answer = "<Error><ErrorCode>-3</ErrorCode><Message>Doklad nie je platný.</Message><ValidationError>"
                        + e.getMessage() + "</ValidationError></Error>";
            } catch (Exception e) {
                code = 400;
                answer = "<Error><ErrorCode>-2</ErrorCode><Message>" + e + "</Message></Error>";
            }
            Reply.send(exchange, code, "application/xml", answer);
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ekasa/v1/receipt";
    }

    public void stop() {
        server.stop(0);
    }

    private static String text(Document doc, String name) {
        return doc.getElementsByTagName(name).getLength() > 0 ? doc.getElementsByTagName(name).item(0).getTextContent() : "";
    }

    String register(byte[] request) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(request));
        Element data = (Element) doc.getElementsByTagName("ReceiptData").item(0);
        String type = data.getAttribute("ReceiptType");
        List<String> required = new ArrayList<>(List.of("Dic", "CashRegisterCode", "ReceiptType", "IssueDate", "Amount"));
        required.add(type.equals("LOCATION") ? "Location" : "ReceiptNumber");
        if (type.equals("UF")) {
            required.add("InvoiceNumber");
        }
        for (String name : required) {
            if (data.getAttribute(name).isEmpty()) {
                throw new IllegalArgumentException("Chýba " + name + ".");
            }
        }

        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(text(doc, "Certificate"))));
        byte[] pkp = Base64.getDecoder().decode(text(doc, "PKP"));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(certificate.getPublicKey());
        signature.update((data.getAttribute("Dic") + "|" + data.getAttribute("CashRegisterCode") + "|" + data.getAttribute("ReceiptNumber")
                + "|" + type + "|" + data.getAttribute("IssueDate") + "|" + data.getAttribute("Amount")).getBytes(StandardCharsets.UTF_8));
        if (!signature.verify(pkp)) {
            throw new IllegalArgumentException("PKP nezodpovedá údajom dokladu.");
        }
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(pkp);
        StringBuilder okp = new StringBuilder();
        for (int i = 0; i < sha1.length; i++) {
            okp.append(i > 0 && i % 4 == 0 ? "-" : "").append(String.format("%02x", sha1[i]));
        }
        if (!okp.toString().equals(text(doc, "OKP"))) {
            throw new IllegalArgumentException("OKP nezodpovedá PKP.");
        }

        byte[] hash = MessageDigest.getInstance("SHA-256").digest(request);
        StringBuilder id = new StringBuilder("O-");
        for (int i = 0; i < 16; i++) {
            id.append(String.format("%02X", hash[i]));
        }
        receiptIds.add(id.toString());
        return id.toString();
    }
}
