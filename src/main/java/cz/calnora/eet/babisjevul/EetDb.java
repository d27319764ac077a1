/*
 * Reads and writes eet.db through EetDbHelper: wares and categories (items rows of type 1 and 2),
 * receipts and their lines (items rows of type 0 whose parent_id is the receipt's _id).
 */
package cz.calnora.eet.babisjevul;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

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
