/*
 * Sends the chosen receipts again from the receipts browser, through their country's path: a
 * Czech receipt without FIK to EET (as WorkerChecker does in the background), a Hungarian one to
 * RMS for verification, a Slovak one that eKasa has not confirmed to eKasa. The button is
 * disabled while it runs and enabled again only while a receipt is still not confirmed; the
 * result is shown at the end unless the task is silent.
 */
package cz.calnora.eet.babisjevul;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Button;

import cz.calnora.EetXml;
import cz.calnora.Utils;

import java.util.List;

import sk.meldelor.ekasa.datamessages.ResponseMessage;

public class EetResenderTask extends AsyncTask<Void, Void, String> {
    private final Activity activity;
    private final List<Receipt> receipts;
    private final Button button;
    private final boolean isSilent;
    private boolean isPending;

    EetResenderTask(Activity activity, List<Receipt> receipts, Button button, boolean isSilent) {
        this.activity = activity;
        this.receipts = receipts;
        this.button = button;
        this.isSilent = isSilent;
    }

    @Override
    protected void onPreExecute() {
        button.setEnabled(false);
    }

    @Override
    protected String doInBackground(Void... voids) {
        StringBuilder result = new StringBuilder();
        try {
            for (Receipt receipt : receipts) {
                if (Configuration.IS_HU) {
                    Receipt verify = RmsHungary.createVerifyReceipt(receipt);
                    String errors = new EetSenderTask(activity, verify, null).processReceiptHU(activity, verify, false);
                    isPending |= !"TELJESEN_SIKERES".equals(verify.getStatus());
                    result.append(errors.isEmpty() ? verify.getStatus() : errors);
                } else if (Configuration.IS_SK) {
                    ResponseMessage answer = receipt.getReceiptId() == null ? WorkerChecker.resendEkasaReceipt(activity, receipt) : null;
                    isPending |= receipt.getReceiptId() == null;
                    result.append(receipt.getReceiptId() != null ? receipt.getReceiptId()
                            : answer.getResponseCode() + " " + answer.getResponseErrorMessage());
                } else {
                    EetXml answer = WorkerChecker.resendEetReceipt(activity, ReceiptHelper.loadCertificate(activity), receipt);
                    isPending |= answer == null || answer.getFik() == null;
                    result.append(answer == null ? activity.getString(R.string.EET_unavailable)
                            : answer.getFik() != null ? "FIK " + answer.getFik() : answer.getChybaKod() + " " + answer.getChybaText());
                }
                result.append('\n');
            }
        } catch (Exception e) {
            isPending = true;
            result.append(e.getMessage());
        }
        return result.toString().trim();
    }

    @Override
    protected void onPostExecute(String result) {
        button.setEnabled(isPending);
        if (!isSilent) {
            Utils.showDialogOK(activity, activity.getString(R.string.Resend), result);
        }
    }
}
