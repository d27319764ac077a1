/*
 * One line: a receipt line, a ware or a category, matching a row of the items table. type tells
 * which: in the table 0 is a receipt line, 1 a ware and 2 a category; on the receipt screen 0 is
 * goods, 1 and 4 discounts on the line above, 2 a percentage of the goods and 3 another line.
 * The last three fields are scratch values of the receipt screen and are not stored.
 */
package cz.calnora.eet.babisjevul;

import org.json.JSONObject;

public class Item {
    public long id;
    public int type;
    public long parentId;
    public long itemId;
    public long categoryId;
    public String code;
    public String name = "";
    public double amount;
    public double price;
    public double price_excl_tax;
    public double vat;
    public boolean isSpecialTaxMode;
    public String color;
    public String note;
    public String comment;
    public String category;
    public String itemType;
    public String referenceReceiptId;

    public double discountPercent;  // procento slevy
    public boolean selected;  // vybrano
    public double negativeOriginalPrice;  // puvodni zaporna cena oznacene polozky

    public Item() {
    }

    public Item(Item item) {
        id = item.id;
        type = item.type;
        parentId = item.parentId;
        itemId = item.itemId;
        categoryId = item.categoryId;
        code = item.code;
        name = item.name;
        amount = item.amount;
        price = item.price;
        price_excl_tax = item.price_excl_tax;
        vat = item.vat;
        isSpecialTaxMode = item.isSpecialTaxMode;
        color = item.color;
        note = item.note;
        comment = item.comment;
        category = item.category;
        itemType = item.itemType;
        referenceReceiptId = item.referenceReceiptId;
        discountPercent = item.discountPercent;
        selected = item.selected;
        negativeOriginalPrice = item.negativeOriginalPrice;
    }

    public Item(String name, double amount, double price, double vat) {
        this.name = name;
        this.amount = amount;
        this.price = price;
        this.vat = vat;
    }

    public Item(int type, long parentId, long itemId, String name, double price, double vat, String color) {
        this.type = type;
        this.parentId = parentId;
        this.itemId = itemId;
        this.name = name;
        this.price = price;
        this.vat = vat;
        this.color = color;
    }

    public Item(JSONObject json) {
        type = json.optInt("type");
        code = json.optString("code", null);
        name = json.optString("name");
        amount = json.optDouble("amount", 0);
        price = json.optDouble("price", 0);
        price_excl_tax = json.optDouble("price_excl_tax", 0);
        vat = json.optDouble("vat", 0);
        isSpecialTaxMode = json.optBoolean("is_special_tax_mode");
        color = json.optString("color", null);
        note = json.optString("note", null);
        comment = json.optString("comment", null);
        category = json.optString("category", null);
        itemType = json.optString("item_type", null);
        referenceReceiptId = json.optString("reference_receipt_id", null);
    }

    public JSONObject getItemtAsJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("code", code);
            json.put("name", name);
            json.put("amount", amount);
            json.put("price", price);
            json.put("price_excl_tax", price_excl_tax);
            json.put("vat", vat);
            json.put("is_special_tax_mode", isSpecialTaxMode);
            json.put("color", color);
            json.put("note", note);
            json.put("comment", comment);
            json.put("category", category);
            json.put("item_type", itemType);
            json.put("reference_receipt_id", referenceReceiptId);
        } catch (Exception e) {
        }
        return json;
    }

    /**
     * Dopocita cenu s DPH z ceny bez DPH, nebo naopak.
     */
    public void computeTax(boolean areItemsWithoutVat) {
        if (areItemsWithoutVat) {
            price = DataHelper.round(price_excl_tax * (1 + vat / 100), 2);
        } else {
            price_excl_tax = cz.calnora.EetUtil.calculatePriceWithoutTax(price, vat);
        }
    }
}
