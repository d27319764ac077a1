/*
 * Reads and writes eet.db through EetDbHelper: wares and categories (items rows of type 1 and 2),
 * receipts and their lines (items rows of type 0 whose parent_id is the receipt's _id).
 */
package cz.calnora.eet.babisjevul;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Each public method opens its own EetDbHelper connection and closes it before returning. No
 * connection or other state is kept between calls.
 */
public class EetDb {

    /**
     * The id is not put in the values, so an insert gets a fresh _id and an update keeps the row's
     * _id. The boolean is stored as 1 or 0.
     */
    private static ContentValues getItemValues(Item item) {
        ContentValues values = new ContentValues();
        values.put("type", item.type);
        values.put("parent_id", item.parentId);
        values.put("item_id", item.itemId);
        values.put("category_id", item.categoryId);
        values.put("code", item.code);
        values.put("name", item.name);
        values.put("amount", item.amount);
        values.put("price", item.price);
        values.put("price_excl_tax", item.price_excl_tax);
        values.put("vat", item.vat);
        values.put("is_special_tax_mode", item.isSpecialTaxMode ? 1 : 0);
        values.put("color", item.color);
        values.put("note", item.note);
        values.put("comment", item.comment);
        values.put("category", item.category);
        values.put("item_type", item.itemType);
        values.put("reference_receipt_id", item.referenceReceiptId);
        return values;
    }

    /**
     * This is the reverse of getItemValues plus the _id column. getColumnIndexOrThrow makes a
     * missing column fail at once instead of reading a wrong index.
     */
    private static Item getItem(Cursor c) {
        Item item = new Item();
        item.id = c.getLong(c.getColumnIndexOrThrow("_id"));
        item.type = c.getInt(c.getColumnIndexOrThrow("type"));
        item.parentId = c.getLong(c.getColumnIndexOrThrow("parent_id"));
        item.itemId = c.getLong(c.getColumnIndexOrThrow("item_id"));
        item.categoryId = c.getLong(c.getColumnIndexOrThrow("category_id"));
        item.code = c.getString(c.getColumnIndexOrThrow("code"));
        // A NULL name becomes "", so callers can compare and show names without null checks; the
        // other text columns can stay null.
        item.name = c.isNull(c.getColumnIndexOrThrow("name")) ? "" : c.getString(c.getColumnIndexOrThrow("name"));
        item.amount = c.getDouble(c.getColumnIndexOrThrow("amount"));
        item.price = c.getDouble(c.getColumnIndexOrThrow("price"));
        item.price_excl_tax = c.getDouble(c.getColumnIndexOrThrow("price_excl_tax"));
        item.vat = c.getDouble(c.getColumnIndexOrThrow("vat"));
        // Any nonzero value reads as true, matching the 1/0 written by getItemValues.
        item.isSpecialTaxMode = c.getInt(c.getColumnIndexOrThrow("is_special_tax_mode")) != 0;
        item.color = c.getString(c.getColumnIndexOrThrow("color"));
        item.note = c.getString(c.getColumnIndexOrThrow("note"));
        item.comment = c.getString(c.getColumnIndexOrThrow("comment"));
        item.category = c.getString(c.getColumnIndexOrThrow("category"));
        item.itemType = c.getString(c.getColumnIndexOrThrow("item_type"));
        item.referenceReceiptId = c.getString(c.getColumnIndexOrThrow("reference_receipt_id"));
        return item;
    }

    /**
     * Arguments are bound as strings to the ? placeholders. Rows come back in _id order, so the
     * oldest insert is first. The list is empty when nothing matches, and the database is closed
     * even if reading a row throws.
     */
    private static ArrayList<Item> queryItems(Context ctx, String selection, String... args) {
        ArrayList<Item> items = new ArrayList<>();
        SQLiteDatabase db = new EetDbHelper(ctx).getReadableDatabase();
        try (Cursor c = db.query("items", null, selection, args, null, null, "_id")) {
            while (c.moveToNext()) {
                items.add(getItem(c));
            }
        } finally {
            db.close();
        }
        return items;
    }

    /**
     * Zbozi (1) nebo kategorie (2).
     */
    public ArrayList<Item> getItemsByType(Context ctx, int type) {
        return queryItems(ctx, "type = ?", String.valueOf(type));
    }

    /**
     * Radky uctenky (typ 0, parent_id je _id uctenky).
     */
    public ArrayList<Item> getItemsByTypeAndParentId(Context ctx, int type, long parentId) {
        return queryItems(ctx, "type = ? AND parent_id = ?", String.valueOf(type), String.valueOf(parentId));
    }

    /**
     * When several wares share a code, the one with the lowest _id is returned; null when there is
     * none.
     */
    public Item getWareItemByCode(Context ctx, String code) {
        List<Item> items = queryItems(ctx, "type = 1 AND code = ?", code);
        return items.isEmpty() ? null : items.get(0);
    }

    /**
     * Matching is exact and case-sensitive, because SQLite's default = comparison is binary. With
     * duplicates the oldest row wins.
     */
    public Item getWareItemByName(Context ctx, String name) {
        List<Item> items = queryItems(ctx, "type = 1 AND name = ?", name);
        return items.isEmpty() ? null : items.get(0);
    }

    /**
     * Each update runs on its own, without a transaction. An item whose id matches no row changes
     * nothing.
     */
    public void updateListItems(Context ctx, List<Item> items) {
        SQLiteDatabase db = new EetDbHelper(ctx).getWritableDatabase();
        try {
            for (Item item : items) {
                // All columns are rewritten, including type and parent_id, so the item must still
                // carry its own values for them.
                db.update("items", getItemValues(item), "_id = ?", new String[]{String.valueOf(item.id)});
            }
        } finally {
            db.close();
        }
    }

    /**
     * Every receipt column is written except _id; the additional-currency flag goes into the
     * is_eur column as 1 or 0.
     */
    private static ContentValues getReceiptValues(Receipt r) {
        ContentValues v = new ContentValues();
        v.put("type", r.getType());
        v.put("datetime", r.getDatetime());
        v.put("number", r.getNumber());
        v.put("storno_number", r.getStornoNumber());
        v.put("is_canceled", r.isCanceled() ? 1 : 0);
        v.put("sum", r.getSum());
        v.put("received_amount", r.getReceivedAmount());
        v.put("rounding", r.getRounding());
        v.put("paid_by_0", r.getPaidBy0());
        v.put("paid_by_1", r.getPaidBy1());
        v.put("paid_by_2", r.getPaidBy2());
        v.put("paid_by_3", r.getPaidBy3());
        v.put("paid_by_4", r.getPaidBy4());
        v.put("paid_by_5", r.getPaidBy5());
        v.put("paid_by_6", r.getPaidBy6());
        v.put("is_eur", r.isAdditionalCurrency() ? 1 : 0);
        v.put("exchange_rate", r.getExchangeRate());
        v.put("dic", r.getDic());
        v.put("bkp", r.getBkp());
        v.put("pkp", r.getPkp());
        v.put("fik", r.getFik());
        v.put("shop_id", r.getShopId());
        v.put("device_id", r.getDeviceId());
        v.put("is_simplified_mode", r.isSimplifiedMode() ? 1 : 0);
        v.put("name", r.getName());
        v.put("comment", r.getComment());
        v.put("note", r.getNote());
        v.put("status", r.getStatus());
        v.put("printStatus", r.getPrintStatus());
        v.put("sending_count", r.getSendingCount());
        v.put("okp", r.getOkp());
        v.put("invoice_number", r.getInvoiceNumber());
        v.put("paragon_number", r.getParagonNumber());
        v.put("issue_date", r.getIssueDate());
        v.put("receipt_id", r.getReceiptId());
        v.put("customer_id", r.getCustomerId());
        v.put("customer_id_type", r.getCustomerIdType());
        v.put("ico", r.getIco());
        v.put("ic_dph", r.getIcDph());
        v.put("basic_vat_amount", r.getBasicVatAmount());
        v.put("reduced_vat_amount", r.getReducedVatAmount());
        v.put("tax_base_basic", r.getTaxBaseBasic());
        v.put("tax_base_reduced", r.getTaxBaseReduced());
        v.put("tax_free_amount", r.getTaxFreeAmount());
        v.put("location", r.getLocation());
        v.put("company", r.getCompany());
        v.put("shop", r.getShop());
        v.put("seller_id", r.getSellerId());
        v.put("cash_register_type", r.getCashRegisterType());
        return v;
    }

    /**
     * This is the reverse of getReceiptValues plus _id. It does not load the receipt's lines.
     */
    private static Receipt getReceipt(Cursor c) {
        Receipt r = new Receipt();
        r.setId(c.getLong(c.getColumnIndexOrThrow("_id")));
        r.setType(c.getInt(c.getColumnIndexOrThrow("type")));
        r.setDatetime(c.getLong(c.getColumnIndexOrThrow("datetime")));
        r.setNumber(c.getString(c.getColumnIndexOrThrow("number")));
        r.setStornoNumber(c.getString(c.getColumnIndexOrThrow("storno_number")));
        r.setCanceled(c.getInt(c.getColumnIndexOrThrow("is_canceled")) != 0);
        r.setSum(c.getDouble(c.getColumnIndexOrThrow("sum")));
        r.setReceivedAmount(c.getDouble(c.getColumnIndexOrThrow("received_amount")));
        r.setRounding(c.getDouble(c.getColumnIndexOrThrow("rounding")));
        r.setPaidBy0(c.getDouble(c.getColumnIndexOrThrow("paid_by_0")));
        r.setPaidBy1(c.getDouble(c.getColumnIndexOrThrow("paid_by_1")));
        r.setPaidBy2(c.getDouble(c.getColumnIndexOrThrow("paid_by_2")));
        r.setPaidBy3(c.getDouble(c.getColumnIndexOrThrow("paid_by_3")));
        r.setPaidBy4(c.getDouble(c.getColumnIndexOrThrow("paid_by_4")));
        r.setPaidBy5(c.getDouble(c.getColumnIndexOrThrow("paid_by_5")));
        r.setPaidBy6(c.getDouble(c.getColumnIndexOrThrow("paid_by_6")));
        r.setAdditionalCurrency(c.getInt(c.getColumnIndexOrThrow("is_eur")) != 0);
        r.setExchangeRate(c.getDouble(c.getColumnIndexOrThrow("exchange_rate")));
        r.setDic(c.getString(c.getColumnIndexOrThrow("dic")));
        r.setBkp(c.getString(c.getColumnIndexOrThrow("bkp")));
        r.setPkp(c.getString(c.getColumnIndexOrThrow("pkp")));
        r.setFik(c.getString(c.getColumnIndexOrThrow("fik")));
        r.setShopId(c.getString(c.getColumnIndexOrThrow("shop_id")));
        r.setDeviceId(c.getString(c.getColumnIndexOrThrow("device_id")));
        r.setSimplifiedMode(c.getInt(c.getColumnIndexOrThrow("is_simplified_mode")) != 0);
        r.setName(c.getString(c.getColumnIndexOrThrow("name")));
        r.setComment(c.getString(c.getColumnIndexOrThrow("comment")));
        r.setNote(c.getString(c.getColumnIndexOrThrow("note")));
        r.setStatus(c.getString(c.getColumnIndexOrThrow("status")));
        r.setPrintStatus(c.getInt(c.getColumnIndexOrThrow("printStatus")));
        r.setSendingCount(c.getInt(c.getColumnIndexOrThrow("sending_count")));
        r.setOkp(c.getString(c.getColumnIndexOrThrow("okp")));
        r.setInvoiceNumber(c.getString(c.getColumnIndexOrThrow("invoice_number")));
        r.setParagonNumber(c.getString(c.getColumnIndexOrThrow("paragon_number")));
        r.setIssueDate(c.getLong(c.getColumnIndexOrThrow("issue_date")));
        r.setReceiptId(c.getString(c.getColumnIndexOrThrow("receipt_id")));
        r.setCustomerId(c.getString(c.getColumnIndexOrThrow("customer_id")));
        r.setCustomerIdType(c.getString(c.getColumnIndexOrThrow("customer_id_type")));
        r.setIco(c.getString(c.getColumnIndexOrThrow("ico")));
        r.setIcDph(c.getString(c.getColumnIndexOrThrow("ic_dph")));
        r.setBasicVatAmount(c.getDouble(c.getColumnIndexOrThrow("basic_vat_amount")));
        r.setReducedVatAmount(c.getDouble(c.getColumnIndexOrThrow("reduced_vat_amount")));
        r.setTaxBaseBasic(c.getDouble(c.getColumnIndexOrThrow("tax_base_basic")));
        r.setTaxBaseReduced(c.getDouble(c.getColumnIndexOrThrow("tax_base_reduced")));
        r.setTaxFreeAmount(c.getDouble(c.getColumnIndexOrThrow("tax_free_amount")));
        r.setLocation(c.getString(c.getColumnIndexOrThrow("location")));
        r.setCompany(c.getString(c.getColumnIndexOrThrow("company")));
        r.setShop(c.getString(c.getColumnIndexOrThrow("shop")));
        r.setSellerId(c.getInt(c.getColumnIndexOrThrow("seller_id")));
        r.setCashRegisterType(c.getString(c.getColumnIndexOrThrow("cash_register_type")));
        return r;
    }

    /**
     * Uctenky bez radku; ty vraci getItemsByTypeAndParentId.
     */
    private static List<Receipt> queryReceipts(Context ctx, String selection, String orderBy, String limit, String... args) {
        List<Receipt> receipts = new ArrayList<>();
        SQLiteDatabase db = new EetDbHelper(ctx).getReadableDatabase();
        // A null orderBy leaves the order to SQLite. The limit is passed as SQL text, for example
        // "1" for a single row.
        try (Cursor c = db.query("receipts", null, selection, args, null, null, orderBy, limit)) {
            while (c.moveToNext()) {
                receipts.add(getReceipt(c));
            }
        } finally {
            db.close();
        }
        return receipts;
    }

    /**
     * Ulozi uctenku a jeji radky; uctenka dostane _id noveho zaznamu.
     */
    public void insertReceipt(Context ctx, Receipt receipt) {
        SQLiteDatabase db = new EetDbHelper(ctx).getWritableDatabase();
        // The transaction makes the receipt and its lines commit together: if any insertOrThrow
        // throws, setTransactionSuccessful is skipped and endTransaction rolls everything back.
        db.beginTransaction();
        try {
            // The new _id is stored on the receipt before the lines are written, so that each
            // line's parent_id can point to it.
            receipt.setId(db.insertOrThrow("receipts", null, getReceiptValues(receipt)));
            // When the items list is null, the receipt is saved without lines.
            if (receipt.getItems() != null) {
                for (Item item : receipt.getItems()) {
                    ContentValues values = getItemValues(item);
                    // Whatever type and parentId the item carries, it is stored as a line (type 0)
                    // of this receipt. The Item objects' own id fields are not set here.
                    values.put("type", 0);
                    values.put("parent_id", receipt.getId());
                    db.insertOrThrow("items", null, values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Only the receipt row is rewritten; its lines in items are left as they are.
     */
    public void updateReceipt(Context ctx, Receipt receipt) {
        SQLiteDatabase db = new EetDbHelper(ctx).getWritableDatabase();
        try {
            db.update("receipts", getReceiptValues(receipt), "_id = ?", new String[]{String.valueOf(receipt.getId())});
        } finally {
            db.close();
        }
    }

    /**
     * Returns null when no receipt has this _id.
     */
    public Receipt getReceiptById(Context ctx, long id) {
        List<Receipt> receipts = queryReceipts(ctx, "_id = ?", null, null, String.valueOf(id));
        return receipts.isEmpty() ? null : receipts.get(0);
    }

    /**
     * Ulozene uctenky (bez otevrenych uctu, typ 1), nejnovejsi prvni.
     */
    public List<Receipt> getReceipts(Context ctx) {
        return queryReceipts(ctx, "type <> 1", "_id DESC", null);
    }

    /**
     * Adds to the caller's list in _id order without clearing it first, so calling it for several
     * types collects them all in one list.
     */
    public void getReceiptsByType(Context ctx, List<Receipt> list, int type) {
        list.addAll(queryReceipts(ctx, "type = ?", "_id", null, String.valueOf(type)));
    }

    /**
     * Otevreny ucet (typ 1) daneho jmena, nebo null.
     */
    public Receipt getOpenReceiptByName(Context ctx, String name) {
        // With several open accounts of the same name, the newest by _id is returned; LIMIT 1 is
        // applied in SQL.
        List<Receipt> receipts = queryReceipts(ctx, "type = 1 AND name = ?", "_id DESC", "1", name);
        return receipts.isEmpty() ? null : receipts.get(0);
    }

    /**
     * Only the receipt row is deleted. Its lines stay in items until deleteReceiptItemsByParentId
     * is called with the same id.
     */
    public void deleteReceipt(Context ctx, long id) {
        SQLiteDatabase db = new EetDbHelper(ctx).getWritableDatabase();
        try {
            db.delete("receipts", "_id = ?", new String[]{String.valueOf(id)});
        } finally {
            db.close();
        }
    }

    public void deleteReceiptItemsByParentId(Context ctx, long parentId) {
        SQLiteDatabase db = new EetDbHelper(ctx).getWritableDatabase();
        try {
            // The type = 0 condition limits the delete to receipt lines, so wares and categories
            // are never removed even when their parent_id holds the same number.
            db.delete("items", "type = 0 AND parent_id = ?", new String[]{String.valueOf(parentId)});
        } finally {
            db.close();
        }
    }

    /**
     * Trzba: soucet ulozenych uctenek (bez otevrenych uctu) od from do to (ms).
     */
    public double getSum(Context ctx, long from, long to) {
        // The range includes from and excludes to, so back-to-back periods never count the same
        // receipt twice. Receipts are added up whatever their is_canceled flag. The final rounding
        // removes floating-point error, for example 0.1 + 0.2 = 0.30000000000000004 becomes 0.3.
        double sum = 0;
        for (Receipt receipt : queryReceipts(ctx, "type <> 1 AND datetime >= ? AND datetime < ?", null, null,
                String.valueOf(from), String.valueOf(to))) {
            sum += receipt.getSum();
        }
        return DataHelper.round(sum, 2);
    }

    public Receipt getLastReceipt(Context ctx) {
        // There is no selection, so the newest row of any type is returned, open accounts (type 1)
        // included; null when the table is empty.
        List<Receipt> receipts = queryReceipts(ctx, null, "_id DESC", "1");
        return receipts.isEmpty() ? null : receipts.get(0);
    }

    /**
     * Uctenky odeslane do EET bez FIK: maji PKP a cekaji na dodatecne odeslani.
     */
    public List<Receipt> getReceiptsWithoutFik(Context ctx) {
        // Only type 0 receipts are returned, oldest first, which is the order in which they are
        // resent.
        return queryReceipts(ctx, "type = 0 AND fik IS NULL AND pkp IS NOT NULL", "_id", null);
    }

    /**
     * Slovenske doklady ulozene do CHDU, ktore eKasa este neprijala.
     */
    public List<Receipt> getReceiptsOffline(Context ctx) {
        // Receipts of any type are returned, oldest first.
        return queryReceipts(ctx, "okp IS NOT NULL AND receipt_id IS NULL", "_id", null);
    }

    public void insertListItems(Context ctx, List<Item> items) {
        SQLiteDatabase db = new EetDbHelper(ctx).getWritableDatabase();
        // All the items are inserted in one transaction, so a failed insert rolls back the whole
        // batch.
        db.beginTransaction();
        try {
            for (Item item : items) {
                // Unlike insertReceipt, the item's own type and parentId are stored as given. The
                // new row's _id is written back to the item.
                item.id = db.insertOrThrow("items", null, getItemValues(item));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }
}
