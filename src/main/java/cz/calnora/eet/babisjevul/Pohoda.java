/*
 * The receipt as a POHODA sales voucher (prodejka) for the accounting program: the XML data pack,
 * or the same data as JSON; and a receipt read from such a data pack.
 */
package cz.calnora.eet.babisjevul;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The instance keeps no state between calls.
 */
public class Pohoda {

    /**
     * Escapes text for both element content and quoted attributes; null becomes an empty string.
     */
    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Sazba DPH podle POHODY: high (zakladni 21 %), low (snizena), none.
     */
    private static String getRateVat(double vat, boolean isTaxable) {
        // 21 gives "high", 12 gives "low", and 0 or a non-taxable receipt gives "none". Any rate
        // of 21 or more counts as "high".
        return !isTaxable || vat == 0 ? "none" : vat >= 21 ? "high" : "low";
    }

    /**
     * Uctenka z datoveho balicku POHODY: polozky prodejky (text, mnozstvi, sazba, cena s DPH).
     */
    public void setReceiptByPohodaXml(Receipt receipt, String xml) throws Exception {
        // Namespace awareness lets getElementsByTagNameNS("*", …) match by local name whatever
        // prefix the data pack uses.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        // Finds every prodejkaItem anywhere in the document, in document order.
        NodeList list = doc.getElementsByTagNameNS("*", "prodejkaItem");
        List<Item> items = new ArrayList<>();
        for (int i = 0; i < list.getLength(); i++) {
            Element element = (Element) list.item(i);
            Item item = new Item();
            item.name = getText(element, "text");
            // A missing element gives "", which parseDouble rejects. One item without a quantity
            // or unitPrice therefore aborts the whole import before the receipt is changed.
            item.amount = Double.parseDouble(getText(element, "quantity"));
            item.price = Double.parseDouble(getText(element, "unitPrice"));
            String rate = getText(element, "rateVAT");
            // Maps back as high 21, low 12, anything else 0. Export writes any rate below 21 as
            // "low", so a 15 % line comes back as 12.
            item.vat = "high".equals(rate) ? 21 : "low".equals(rate) ? 12 : 0;
            items.add(item);
        }
        // Replaces the receipt's items and sets the amount paid to their sum.
        receipt.setItems(items);
        receipt.setPaidBy0(Receipt.getSumByItems(items));
    }

    private static String getText(Element element, String name) {
        NodeList list = element.getElementsByTagNameNS("*", name);
        // Takes the first matching descendant only and trims its text.
        return list.getLength() > 0 ? list.item(0).getTextContent().trim() : "";
    }

    /**
     * @param userId     identifikace pokladny (IKP)
     * @param withoutVat ceny polozek jsou bez DPH
     */
    public String createPohodaData(Receipt receipt, String userId, boolean isTaxable, boolean withoutVat, boolean isJson) throws Exception {
        // The date pattern uses the US locale and the device's default time zone.
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(receipt.getDatetime()));
        if (isJson) {
            JSONArray items = new JSONArray();
            for (Item item : receipt.getItems()) {
                // The JSON form also carries each item's code, which the XML form leaves out.
                items.put(new JSONObject().put("text", item.name).put("quantity", item.amount)
                        .put("rateVAT", getRateVat(item.vat, isTaxable)).put("unitPrice", withoutVat ? item.price_excl_tax : item.price)
                        .put("code", item.code));
            }
            // priceWithVat is the inverse of withoutVat, like payVAT in the XML.
            return new JSONObject().put("userId", userId).put("date", date).put("number", receipt.getNumber())
                    .put("priceWithVat", !withoutVat).put("items", items).toString();
        }
        // The receipt number appears both as the dataPack id and as the header text; all free text
        // is escaped.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<dat:dataPack xmlns:dat=\"http://www.stormware.cz/schema/version_2/data.xsd\""
                + " xmlns:pro=\"http://www.stormware.cz/schema/version_2/prodejka.xsd\""
                + " xmlns:typ=\"http://www.stormware.cz/schema/version_2/type.xsd\""
                + " id=\"" + escape(receipt.getNumber()) + "\" ico=\"" + escape(receipt.getIco()) + "\" application=\"" + escape(userId)
                + "\" version=\"2.0\" note=\"PLU\">\n"
                + "<dat:dataPackItem id=\"1\" version=\"2.0\"><pro:prodejka version=\"2.0\">\n"
                + "<pro:prodejkaHeader><pro:prodejkaType>saleVoucher</pro:prodejkaType><pro:date>" + date + "</pro:date>"
                + "<pro:text>" + escape(receipt.getNumber()) + "</pro:text></pro:prodejkaHeader>\n<pro:prodejkaDetail>\n");
        for (Item item : receipt.getItems()) {
            // Quantity and price are appended via Double.toString, so 2 and 125.5 are written as
            // 2.0 and 125.5.
            sb.append("<pro:prodejkaItem><pro:text>").append(escape(item.name)).append("</pro:text><pro:quantity>")
                    .append(item.amount).append("</pro:quantity><pro:payVAT>").append(!withoutVat).append("</pro:payVAT><pro:rateVAT>")
                    .append(getRateVat(item.vat, isTaxable)).append("</pro:rateVAT><pro:homeCurrency><typ:unitPrice>")
                    .append(withoutVat ? item.price_excl_tax : item.price).append("</typ:unitPrice></pro:homeCurrency></pro:prodejkaItem>\n");
        }
        return sb.append("</pro:prodejkaDetail>\n</pro:prodejka></dat:dataPackItem>\n</dat:dataPack>\n").toString();
    }
}
