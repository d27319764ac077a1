/*
 * The QR payments stored on this device (SQLite, file qrpay.db).
 */
package sk.meldelor.qrpay_lib.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One helper per process, built on the application context so no activity is kept alive. The DAO
 * is created together with it and goes through its connection.
 */
public class TransactionDatabase extends SQLiteOpenHelper {
    private static TransactionDatabase instance;
    private final TransactionDao dao = new TransactionDao(this);

    private TransactionDatabase(Context context) {
        // Schema version 1. onCreate runs once, on the first read or write open when the database
        // file doesn't exist yet.
        super(context, "qrpay.db", null, 1);
    }

    public static synchronized TransactionDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new TransactionDatabase(context.getApplicationContext());
        }
        return instance;
    }

    public TransactionDao transactionDao() {
        return dao;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // With AUTOINCREMENT, ids only grow and deleted ids aren't reused. The column names here
        // must match those TransactionDao reads and writes.
        db.execSQL("CREATE TABLE transactions (id INTEGER PRIMARY KEY AUTOINCREMENT, created_at INTEGER, done_at INTEGER, "
                + "amount_in_cents INTEGER, confirmation_required INTEGER, version TEXT, iban TEXT, transaction_id TEXT, "
                + "qr_data TEXT, confirmation_data TEXT, creditor_name TEXT, dic TEXT, message TEXT, error_text TEXT, status INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
