/*
 * Packs a transaction's fields into an Intent for printing, then either gives that Intent to an
 * optional in-process handler or broadcasts it. It also copies a transaction into the transaction
 * database on a background thread. sendPrintBroadcast uses actionPrint as the Intent action, so
 * actionPrint must be assigned before printing. setIntentData is public, so any other Intent
 * carrying transaction fields can use the same extra keys.
 */
package sk.meldelor.qrpay_lib;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.Executors;

import sk.meldelor.qrpay_lib.database.TransactionDatabase;
import sk.meldelor.qrpay_lib.database.TransactionEntity;

public class DataHelper {

    /**
     * Static and mutable, with no default: it stays null until a caller assigns it, and until then
     * sendPrintBroadcast builds an Intent with no action.
     */
    public static String actionPrint;
    public static final String KEY_COMPANY = "company";
    public static final String KEY_DIC = "dic";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_CASH_REGISTER_CODE = "cash_register_code";
    public static final String KEY_LICENSE_CODE = "license_code";
    public static final String KEY_LICENSE_DATA = "license_data";

    /**
     * Volitelný handler pro tisk. Pokud je nastaven a onPrint(intent) vrátí true,
     * broadcast tisku se neodešle. Pokud false, pošle se broadcast jako dosud.
     */
    public interface PrintHandler {
        boolean onPrint(Intent intent);
    }

    /**
     * Volatile so that a handler set on one thread is seen by print calls on another.
     */
    public static volatile PrintHandler printHandler;

    public static void sendPrintBroadcast(Context ctx, String qrData, TransactionEntity entity) {
        Intent intent = new Intent(actionPrint);
        setIntentData(intent, entity);
        // The QR text passed by the caller goes under print_text, separately from the entity's own
        // qr_data extra.
        intent.putExtra("print_text", qrData);

        // The field is read once into a local, so clearing printHandler concurrently cannot make
        // the check and the call see different values.
        PrintHandler handler = printHandler;
        if (handler != null && handler.onPrint(intent)) {
            return; // zpracováno v handleru, broadcast nesmí
        }
        ctx.sendBroadcast(intent);
    }

    /**
     * Receivers must read these exact keys with matching types, for example amount_in_cents as
     * whatever type amountInCents has.
     */
    public static void setIntentData(Intent intent, TransactionEntity entity) {
        intent.putExtra("created_at", entity.createdAt);
        intent.putExtra("done_at", entity.doneAt);
        intent.putExtra("amount_in_cents", entity.amountInCents);
        intent.putExtra("confirmation_required", entity.confirmationRequired);
        intent.putExtra("version", entity.version);
        intent.putExtra("iban", entity.iban);
        intent.putExtra("transaction_id", entity.transactionId);
        intent.putExtra("qr_data", entity.qrData);
        intent.putExtra("confirmation_data", entity.confirmationData);
        intent.putExtra("creditor_name", entity.creditorName);
        intent.putExtra("dic", entity.dic);
        intent.putExtra("message", entity.message);
        intent.putExtra("error_text", entity.errorText);
        intent.putExtra("status", entity.status);
    }

    /**
     * Returns at once. The insert runs later on a newly created single-thread executor, which ends
     * after it, so the caller learns nothing about when the insert happens or whether it succeeds.
     */
    public static void storeTransactionToDatabase(Context ctx, TransactionEntity entity) {

        java.util.concurrent.ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {
            TransactionDatabase db = TransactionDatabase.getInstance(ctx);

            // Vložíme do databáze
            TransactionEntity entity2 = new TransactionEntity(
                entity.createdAt,
                entity.doneAt,
                entity.amountInCents,
                entity.confirmationRequired,
                entity.version,
                entity.iban,
                entity.transactionId,
                entity.qrData,
                entity.confirmationData,
                entity.creditorName,
                entity.dic,
                entity.message,
                entity.errorText,
                entity.status
            );

            // entity2 is copied from entity when the task runs, not when
            // storeTransactionToDatabase is called, so changes the caller makes to entity in
            // between end up in the stored row.
            db.transactionDao().insertTransaction(entity2);
        });
        executorService.shutdown();
    }



}
