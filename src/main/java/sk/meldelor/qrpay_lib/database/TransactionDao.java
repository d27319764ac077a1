/*
 * Storing and reading the QR payments.
 */
package sk.meldelor.qrpay_lib.database;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no state but the helper. Its methods are synchronized on this DAO, which
 * TransactionDatabase creates once per helper, so inserts and reads through it run one at a time.
 */
public class TransactionDao {
    private final TransactionDatabase database;

    TransactionDao(TransactionDatabase database) {
        this.database = database;
    }

    /**
     * Writes every field except id, with the boolean stored as 1 or 0. The new row id is written
     * back into t.id and also returned.
     */
    public synchronized long insertTransaction(TransactionEntity t) {
        ContentValues v = new ContentValues();
        v.put("created_at", t.createdAt);
        v.put("done_at", t.doneAt);
        v.put("amount_in_cents", t.amountInCents);
        v.put("confirmation_required", t.confirmationRequired ? 1 : 0);
        v.put("version", t.version);
        v.put("iban", t.iban);
        v.put("transaction_id", t.transactionId);
        v.put("qr_data", t.qrData);
        v.put("confirmation_data", t.confirmationData);
        v.put("creditor_name", t.creditorName);
        v.put("dic", t.dic);
        v.put("message", t.message);
        v.put("error_text", t.errorText);
        v.put("status", t.status);
        // insertOrThrow throws SQLException when the row can't be inserted, so a failed insert
        // never leaves t.id set.
        t.id = database.getWritableDatabase().insertOrThrow("transactions", null, v);
        return t.id;
    }

    /**
     * Nejnovejsi prvni.
     */
    public synchronized List<TransactionEntity> getAllTransactions() {
        List<TransactionEntity> list = new ArrayList<>();
        // Ties on created_at fall back to id: two rows with equal created_at and ids 7 and 8 come
        // out as 8 then 7, the later insert first.
        try (Cursor c = database.getReadableDatabase().query("transactions", null, null, null, null, null, "created_at DESC, id DESC")) {
            while (c.moveToNext()) {
                // Columns are read by name, so their order in the table doesn't matter. A NULL
                // integer reads as 0 and a NULL text as null.
                TransactionEntity t = new TransactionEntity(c.getLong(c.getColumnIndexOrThrow("created_at")), c.getLong(c.getColumnIndexOrThrow("done_at")),
                        c.getLong(c.getColumnIndexOrThrow("amount_in_cents")), c.getInt(c.getColumnIndexOrThrow("confirmation_required")) != 0,
                        c.getString(c.getColumnIndexOrThrow("version")), c.getString(c.getColumnIndexOrThrow("iban")),
                        c.getString(c.getColumnIndexOrThrow("transaction_id")), c.getString(c.getColumnIndexOrThrow("qr_data")),
                        c.getString(c.getColumnIndexOrThrow("confirmation_data")), c.getString(c.getColumnIndexOrThrow("creditor_name")),
                        c.getString(c.getColumnIndexOrThrow("dic")), c.getString(c.getColumnIndexOrThrow("message")),
                        c.getString(c.getColumnIndexOrThrow("error_text")), c.getInt(c.getColumnIndexOrThrow("status")));
                // id isn't a constructor parameter, so it is set after the entity is built.
                t.id = c.getLong(c.getColumnIndexOrThrow("id"));
                list.add(t);
            }
        }
        return list;
    }
}
