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
        File chduFolder = new File(Configuration.getChduIdentityFileName(ctx)).getParentFile();
        EetDb db = new EetDb();
        for (Receipt receipt : db.getReceiptsOffline(ctx)) {
            try {
                File file = new File(chduFolder, "doklad_" + receipt.getNumber() + ".xml");
                SoapCommunicator communicator = new SoapCommunicator();
                String answer = communicator.https2(EkasaUtils.getUrlByIdentity(null), "POST",
                        new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), Configuration.getTimeout(ctx));
                String receiptId = new ResponseMessage(communicator.getResponseCode(), answer).getReceiptId();
                if (receiptId != null) {
                    receipt.setReceiptId(receiptId);
                    db.updateReceipt(ctx, receipt);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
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
