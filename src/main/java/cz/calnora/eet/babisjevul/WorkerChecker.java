/*
 * Background work after a send: receipts that EET did not confirm are sent again (not as the
 * first sending), and the Slovak receipts and messages stored offline are sent to eKasa.
 */
package cz.calnora.eet.babisjevul;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cz.calnora.EetData;
import cz.calnora.EetUtil;
import cz.calnora.EetXml;
import cz.calnora.SoapCommunicator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import sk.meldelor.ekasa.datamessages.DataMessage;
import sk.meldelor.ekasa.datamessages.ResponseMessage;

public class WorkerChecker {

    public static synchronized void resendEetReceipts(Context ctx) {
        if (!Configuration.IS_CZ || Configuration.getCertData(ctx).isEmpty()) {
            return;
        }
        try {
            KeyStore ks = ReceiptHelper.loadCertificate(ctx);
            for (Receipt receipt : new EetDb().getReceiptsWithoutFik(ctx)) {
                if (resendEetReceipt(ctx, ks, receipt) == null) {
                    return; // EET neni dostupne, zkusi se priste
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posle uctenku bez FIK znovu; s FIK z odpovedi ji ulozi. Vraci odpoved EET (null, kdyz EET
     * neni dostupne).
     */
    static EetXml resendEetReceipt(Context ctx, KeyStore ks, Receipt receipt) throws Exception {
        EetData data = ReceiptHelper.createEetConfig(ctx, receipt, ks, "false");
        EetXml eetXml = new EetXml();
        String message = eetXml.makeMsg(data);
        String response = new SoapCommunicator().https2(EetUtil.getUrl(EetUtil.isTestCertificate(ks)), "POST",
                message, Configuration.getTimeout(ctx));
        if (response == null) {
            return null;
        }
        eetXml.processResponse(response);
        if (eetXml.getFik() != null) {
            receipt.setFik(eetXml.getFik());
            receipt.setPkp(null);
            new EetDb().updateReceipt(ctx, receipt);
        }
        return eetXml;
    }

    /**
     * Slovenske doklady ulozene offline (bez receipt_id) posle znovu zo spravy ulozenej v CHDU.
     */
    public static synchronized void processEkasaReceipts(Context ctx) {
        for (Receipt receipt : new EetDb().getReceiptsOffline(ctx)) {
            try {
                resendEkasaReceipt(ctx, receipt);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posle spravu dokladu ulozenu v CHDU znovu; s receipt_id z odpovede doklad ulozi. Vraci
     * odpoved eKasy.
     */
    static ResponseMessage resendEkasaReceipt(Context ctx, Receipt receipt) throws Exception {
        DataMessage dm = new DataMessage(); // sprava sa v CHDU vola podla cisla dokladu v nej
        EkasaUtils.receiptToDataMessage(receipt, dm);
        File file = new File(new File(Configuration.getChduIdentityFileName(ctx)).getParentFile(), "doklad_" + dm.getReceiptNumber() + ".xml");
        SoapCommunicator communicator = new SoapCommunicator();
        String answer = communicator.https2(EkasaUtils.getUrlByIdentity(null), "POST",
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), Configuration.getTimeout(ctx));
        ResponseMessage response = new ResponseMessage(communicator.getResponseCode(), answer != null ? answer : communicator.getErrorMessage());
        if (response.getReceiptId() != null) {
            receipt.setReceiptId(response.getReceiptId());
            new EetDb().updateReceipt(ctx, receipt);
        }
        return response;
    }

    /**
     * Spravy z fronty messages posle na ich adresu; odeslane zmaze, u ostatnich zvysi pocet pokusu
     * a zapamatuje chybu.
     */
    public static synchronized void processMessages(Context ctx) {
        SQLiteDatabase db = new EetDbHelper(ctx).getWritableDatabase();
        try (Cursor c = db.query("messages", new String[]{"_id", "dst", "body"}, null, null, null, null, "_id")) {
            while (c.moveToNext()) {
                String[] id = {c.getString(0)};
                SoapCommunicator communicator = new SoapCommunicator();
                communicator.https2(c.getString(1), "POST", c.getString(2), Configuration.getTimeout(ctx));
                if (communicator.getResponseCode() >= 200 && communicator.getResponseCode() < 300) {
                    db.delete("messages", "_id = ?", id);
                } else {
                    db.execSQL("UPDATE messages SET attempts = attempts + 1 WHERE _id = ?", id);
                    ContentValues values = new ContentValues();
                    values.put("last_error", communicator.getResponseCode() + " " + communicator.getErrorMessage());
                    db.update("messages", values, "_id = ?", id);
                }
            }
        } finally {
            db.close();
        }
    }
}
