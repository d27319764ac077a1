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

public class EetDb {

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

    private static Item getItem(Cursor c) {
        Item item = new Item();
        item.id = c.getLong(c.getColumnIndexOrThrow("_id"));
        item.type = c.getInt(c.getColumnIndexOrThrow("type"));
        item.parentId = c.getLong(c.getColumnIndexOrThrow("parent_id"));
        item.itemId = c.getLong(c.getColumnIndexOrThrow("item_id"));
        item.categoryId = c.getLong(c.getColumnIndexOrThrow("category_id"));
        item.code = c.getString(c.getColumnIndexOrThrow("code"));
        item.name = c.isNull(c.getColumnIndexOrThrow("name")) ? "" : c.getString(c.getColumnIndexOrThrow("name"));
        item.amount = c.getDouble(c.getColumnIndexOrThrow("amount"));
        item.price = c.getDouble(c.getColumnIndexOrThrow("price"));
        item.price_excl_tax = c.getDouble(c.getColumnIndexOrThrow("price_excl_tax"));
        item.vat = c.getDouble(c.getColumnIndexOrThrow("vat"));
        item.isSpecialTaxMode = c.getInt(c.getColumnIndexOrThrow("is_special_tax_mode")) != 0;
        item.color = c.getString(c.getColumnIndexOrThrow("color"));
        item.note = c.getString(c.getColumnIndexOrThrow("note"));
        item.comment = c.getString(c.getColumnIndexOrThrow("comment"));
        item.category = c.getString(c.getColumnIndexOrThrow("category"));
        item.itemType = c.getString(c.getColumnIndexOrThrow("item_type"));
        item.referenceReceiptId = c.getString(c.getColumnIndexOrThrow("reference_receipt_id"));
        return item;
    }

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

    public void insertListItems(Context ctx, List<Item> items) {
        SQLiteDatabase db = new EetDbHelper(ctx).getWritableDatabase();
        db.beginTransaction();
        try {
            for (Item item : items) {
                item.id = db.insertOrThrow("items", null, getItemValues(item));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }
}
