/*
 * The receipt as a POHODA sales voucher (prodejka) for the accounting program: the XML data pack,
 * or the same data as JSON.
 */
package cz.calnora.eet.babisjevul;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Pohoda {

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Sazba DPH podle POHODY: high (zakladni 21 %), low (snizena), none.
     */
    private static String getRateVat(double vat, boolean isTaxable) {
        return !isTaxable || vat == 0 ? "none" : vat >= 21 ? "high" : "low";
    }

    /**
     * @param userId     identifikace pokladny (IKP)
     * @param withoutVat ceny polozek jsou bez DPH
     */
    public String createPohodaData(Receipt receipt, String userId, boolean isTaxable, boolean withoutVat, boolean isJson) throws Exception {
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(receipt.getDatetime()));
        if (isJson) {
            JSONArray items = new JSONArray();
            for (Item item : receipt.getItems()) {
                items.put(new JSONObject().put("text", item.name).put("quantity", item.amount)
                        .put("rateVAT", getRateVat(item.vat, isTaxable)).put("unitPrice", withoutVat ? item.price_excl_tax : item.price)
                        .put("code", item.code));
            }
            return new JSONObject().put("userId", userId).put("date", date).put("number", receipt.getNumber())
                    .put("priceWithVat", !withoutVat).put("items", items).toString();
        }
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
            sb.append("<pro:prodejkaItem><pro:text>").append(escape(item.name)).append("</pro:text><pro:quantity>")
                    .append(item.amount).append("</pro:quantity><pro:payVAT>").append(!withoutVat).append("</pro:payVAT><pro:rateVAT>")
                    .append(getRateVat(item.vat, isTaxable)).append("</pro:rateVAT><pro:homeCurrency><typ:unitPrice>")
                    .append(withoutVat ? item.price_excl_tax : item.price).append("</typ:unitPrice></pro:homeCurrency></pro:prodejkaItem>\n");
        }
        return sb.append("</pro:prodejkaDetail>\n</pro:prodejka></dat:dataPackItem>\n</dat:dataPack>\n").toString();
    }
}
