/*
 * Runs one sales transaction off the UI thread: it prepares the receipt, registers it by the
 * configured country path, prints or opens the drawer, stores it, and reports any error text back
 * to the screen. The constructor cleans the item list, onPreExecute shows a blocking progress
 * dialog, and doInBackground picks either the API client path or processEetReceipt.
 * processEetReceipt branches to the Slovak, Hungarian or Czech handler, and each handler fills the
 * shared dataContent and dataSentence fields that the save helpers later write to files.
 * onPostExecute mails the PDF, calls the listener and shows any non-empty error text.
 */
package cz.calnora.eet.babisjevul;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cz.calnora.EetData;
import cz.calnora.EetUtil;
import cz.calnora.EetXml;
import cz.calnora.EpsonPrinter;
import cz.calnora.Logger;
import cz.calnora.PdfCreator;
import cz.calnora.SoapCommunicator;
import cz.calnora.Utils;

import java.net.HttpURLConnection;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;

import org.json.JSONObject;

import sk.meldelor.ekasa.Ekasa;
import sk.meldelor.ekasa.EkasaConfiguration;
import sk.meldelor.ekasa.EkasaException;
import sk.meldelor.ekasa.datamessages.DataMessage;
import sk.meldelor.ekasa.datamessages.ResponseMessage;

/**
 * The String result is the accumulated error text, where an empty string means the run succeeded.
 * Progress values are single status strings that are shown in the dialog.
 */
public class EetSenderTask extends AsyncTask<Object, String, String> {

    private Context context;
    /**
     * Created in onPreExecute and dismissed in onPostExecute, so the task must be executed before
     * progress is published.
     */
    private ProgressDialog dialog;
    private final Receipt receipt;
    /**
     * PDF path set only by createReceiptsPdfIfNeeded, and otherwise null. It is passed both to the
     * printer and to the mail attachment.
     */
    private String fname;
    private final OnDoneListener onDoneListener;
    /**
     * Printable text built in doInBackground. It is kept in a field so the Hungarian verify step
     * can save it alongside its own data.
     */
    public String textReceipt;
    /**
     * Full outgoing message of the last registration attempt, while dataSentence holds its
     * readable body. The country handlers overwrite both, and saveReceiptsDataIfNeeded writes them
     * out.
     */
    public String dataContent = null;
    public String dataSentence = null;

    /**
     * The receipt is changed in place here, on the caller's thread, before the task runs. Its item
     * list is replaced and its discounts are recalculated.
     */
    EetSenderTask(Context context, Receipt receipt, OnDoneListener onDoneListener){
        this.context = context;
        this.receipt = receipt;
        this.onDoneListener = onDoneListener;

        List<Item> items = new ArrayList<>();
        if (receipt.getItems() != null){
            for (Item item: receipt.getItems()) {
                // Blank placeholder rows, meaning an empty name with a zero amount, are dropped.
                // For example, a row with name "" and amount 0 is skipped, but a row with name ""
                // and amount 1 is kept.
                if (item.name.isEmpty() && (item.amount == 0)) continue;

                items.add(new Item(item));
            }
        }
        // The receipt now holds the new list of Item instances built from the kept rows, so later
        // steps work on that list instead of the caller's one.
        receipt.setItems(items);

        // Discounts are recalculated over the filtered list, so removed blank rows no longer take
        // part in them.
        ReceiptHelper.recalculateDiscountAll(context, items);
    }

    /**
     * Runs on the UI thread before doInBackground. The dialog cannot be cancelled, so the user
     * waits for the whole run to finish.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.show();
        // Casts context to Activity, so the task must be created with an Activity. Rotation is
        // locked until onPostExecute unlocks it, which keeps the dialog and context valid.
        Utils.lockScreenOrientation((Activity) context);
    }

    /**
     * On the non-API path the order is fixed: register, build the text, write the PDF, print, then
     * save. Printing and saving need textReceipt, and printing needs fname.
     */
    @Override
    protected String doInBackground(Object... params) {
        String message;

        try{
            // In API client mode every receipt bypasses the local registration, printing and
            // saving steps.
            if (Configuration.isApiClientForReceipts(context) ){
                return processReceiptViaApi(context, receipt);
            }
            else if (receipt.getType() == 65 && "PLU statement".equals(receipt.getReceiptId())){
                return processReceiptViaApi(context, receipt);
            }
            else {
                // The receipt is registered first because it gets its number, date and
                // registration values here, and the printed text and file names need them.
                message = processEetReceipt(context, receipt, true);

                textReceipt = ReceiptHelper.getReceiptPrintByConfig(context, receipt);

                // This must run before printing, because it sets the fname that printEetReceipt
                // passes on.
                createReceiptsPdfIfNeeded();

                publishProgress(context.getString(R.string.Printing_receipt));

                printEetReceipt(textReceipt);

                Sam4s.processSam4sSending(context, receipt);

                // This saves the data of the original receipt. For Hungary, processEetReceipt has
                // already restored these fields after its verify round.
                saveReceiptsDataIfNeeded(context, receipt, textReceipt, dataContent, dataSentence);
            }
        }
        catch (EkasaException e){
            // The exception message itself is shown to the user without a stack trace, since these
            // messages are meant to be read.
            message = e.getMessage();
        }
        catch (Exception e){
            // Any other failure is shown with its full stack trace. Receipt steps that were
            // already done are not undone.
            message = "Nastala neočekávaná chyba:\n" + e + "\n\n" + Log.getStackTraceString(e);
            e.printStackTrace();
        }
        return message;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        dialog.setMessage(values[0]);
    }

    /**
     * Runs on the UI thread. The mail step only uses fname, so with mailing on but no PDF created,
     * a null attachment path is passed.
     */
    @Override
    protected void onPostExecute(String message) {
        if (Configuration.isMailRecipts(context)){
            String subject = context.getString(R.string.EET_receipt) + " " + Receipt.getDatetimeAsString(receipt.getDatetime());
            String text = context.getString(R.string.Your_receipt_) + "\n\n" + Configuration.getReceiptFooter(context);
            Utils.sendTo(context, receipt.getEmail(), subject, text, fname);
        }

        // The listener is told about the receipt on every non-API run, even one with errors. In
        // API client mode it is called only when the result is empty, so a rejected receipt stays
        // with the caller.
        if ((onDoneListener != null) && (!Configuration.isApiClientForReceipts(context) || message.isEmpty()))
            onDoneListener.onTaskDone(receipt);

        dialog.dismiss();
        Utils.unlockScreenOrientation((Activity) context);

        // The warning is shown after the dialog is dismissed and the orientation is unlocked.
        if (!message.isEmpty()) {
            Utils.showDialogOK(context, context.getString(R.string.Warning), message);
        }
    }

    /**
     * Type 64 receipts are never printed here, because processPicking handles their printing. When
     * printing is off but the drawer option is on, only a drawer-open command goes to the
     * configured printers.
     */
    public void printEetReceipt(String textReceipt) {
        if (Configuration.IS_SK) return; // slovensky doklad uz vytiskl processEkasaReceipt
        // When there is no text, nothing is printed and the drawer is not opened.
        if ((textReceipt != null) && (receipt.getType() != 64)) {
            if ((Configuration.isPrint(context))) {
                ReceiptHelper.printReceipt(context, receipt, textReceipt, fname);
            } else if (Configuration.isOpenCash(context)) {
                EpsonPrinter.sendToConfiguredEpsonPrinters(context, EpsonPrinter.createDataDrawer());
            }
        }
    }

    /**
     * Returns the error text, or an empty string on success. The allFeatures flag only controls
     * the progress messages, so callers without a dialog can pass false.
     */
    public String processEetReceipt(Context context, Receipt receipt, boolean allFeatures) throws Exception {
        if (allFeatures) publishProgress("Příprava účtenky...");
        if (Configuration.IS_SK) {
            return processEkasaReceipt(context, receipt, allFeatures); // sam uklada, tiskne a posila do backoffice
        }

        // Type 65 receipts keep their existing date and time, while every other type is stamped
        // with the current time.
        if (receipt.getType() != 65) {
            receipt.setDatetime();
        }
        receipt.checkItemsTaxes(Configuration.isTaxable(context) & Configuration.isExcludeTax(context));
        // Types 16, 17 and 65 keep their own totals. All other types get their amounts and VAT
        // recomputed from the configured rates.
        if ((receipt.getType() != 16) && (receipt.getType() != 17) && (receipt.getType() != 65)) {
            ReceiptHelper.createAmountAndVats(receipt, Configuration.isTaxable(context), Configuration.getVats(context));
        }
        // A shop id already on the receipt wins, and only a null or empty one falls back to the
        // configured shop.
        if ((receipt.getShopId() ==null) || (receipt.getShopId().isEmpty())) receipt.setShopId(Configuration.getShopId(context));
        receipt.setDeviceId(Configuration.getDeviceId(context));
        receipt.setSimplifiedMode(Configuration.isSimplifiedMode(context));

        // Type 64 and types 16 and 17 are stored without registration and return success straight
        // away. They skip the backoffice send and the resend thread below; the deposit or withdraw
        // handler sends to the backoffice itself.
        if (receipt.getType() == 64){
            processPicking(context, receipt);
            return "";
        }

        if ((receipt.getType() == 16) || (receipt.getType() == 17)) {
            processDepositOrWithdraw(context, receipt);
            return "";
        }

        String errors;
        if (Configuration.IS_HU) {
            errors = processReceiptHU(context, receipt, allFeatures);

            // A verify round runs only after the first send stored a 36-character identifier in
            // fik. A failed send leaves fik unchanged, so no verify round follows.
            if ((receipt.getFik() != null) && (receipt.getFik().length() == 36)) {
                // Verify the registered receipt, keeping the data of the original message
                String savedDataContent = dataContent;
                String savedDataSentence = dataSentence;
                Receipt verifyReceipt = RmsHungary.createVerifyReceipt(receipt);
                processReceiptHU(context, verifyReceipt, allFeatures);
                receipt.setStatus(verifyReceipt.getStatus());
                saveReceiptsDataIfNeeded(context, verifyReceipt, textReceipt, dataContent, dataSentence);
                dataContent = savedDataContent;
                dataSentence = savedDataSentence;
            }
        }
        else
            errors = processReceiptCZ(context, receipt, allFeatures);

        // The backoffice send runs for every registered receipt, whether or not registration
        // returned errors.
        Backoffice.getInstance().sendReceiptInThread(context, receipt);

        // After a clean registration, a thread waits one second and then triggers the resend of
        // earlier receipts. This thread does not wait for the task to finish.
        if (TextUtils.isEmpty(errors)) {
            new Thread(){
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ignore){}

                    WorkerChecker.resendEetReceipts(context);
                }
            }.start();
        }

        return errors;
    }

    /**
     * The order is fixed: number, then DIČ, then order and label handling, then a local insert,
     * then sending. This way the receipt is stored before the network call, even if the call
     * fails.
     */
    private String processReceiptCZ(Context context, Receipt receipt, boolean allFeatures) throws Exception {
        String errors = "";
        // A receipt whose fik is preset to "NEREGISTROVAT" is stored locally without being sent.
        // Its number comes from the separate sequence chosen by this flag.
        boolean isNeverthelessSales = "NEREGISTROVAT".equals(receipt.getFik());

        // The number is taken and advanced before any check, so a later certificate or send error
        // still uses up the number.
        receipt.setNumber(ReceiptHelper.getAndUpdateReceiptNumber(context, isNeverthelessSales));

        KeyStore ks = null;
        boolean isTestCert = false;
        String dic;
        // With no certificate data configured, the DIČ comes from the configuration and ks stays
        // null, so the receipt is only stored locally.
        if (Configuration.getCertData(context).isEmpty()){
            dic = Configuration.getDic(context);
        }
        else {
            try {
                if (allFeatures) publishProgress("Kontrola certifikátu...");

                ks = ReceiptHelper.loadCertificate(context);
                isTestCert = EetUtil.isTestCertificate(ks);
                dic = isNeverthelessSales ? ElioLicense.getDicByElio(context) : EetUtil.getDic(ks);
            }
            catch (Exception e){
                // A certificate failure is reported, but the receipt is still stored locally with
                // a null DIČ, because ks is reset to null.
                errors += "Nastala chyba u kontroly certifikátu:\n" + e.getLocalizedMessage();
                dic = null;
                ks = null;
            }
        }
        receipt.setIco(Configuration.getIco(context));
        receipt.setDic(dic);

        Order.processOrderByReceipt(context, receipt);
        Order.checkOrderForRemovedItems(context, receipt);
        Labels.processLabelsByReceipt(context, receipt);

        if (ks != null){
            if (allFeatures) publishProgress("Vytváření účtenky...");

            // When the receipt is registered, it is inserted with its BKP and PKP before sending.
            // Its FIK is added later by an update.
            if (!isNeverthelessSales) {
                EetData eetData = ReceiptHelper.createEetConfig(context, receipt, ks, "true");

                EetXml eetXml = new EetXml();
                dataContent = eetXml.makeMsg(eetData);

                String bkp = eetXml.getBkp();
                String pkp = eetXml.getPkp();
                dataSentence = eetXml.getDataSentence();

                receipt.setBkp(bkp);
                receipt.setPkp(pkp);

                new EetDb().insertReceipt(context, receipt);
                processStock(context, receipt);

                if (allFeatures) publishProgress("Odesílání účtenky...");

                try {
                    String urlEet = EetUtil.getUrl(isTestCert);

                    SoapCommunicator connectorEet = new SoapCommunicator();
                    String response = connectorEet.https2(urlEet, "POST", dataContent, Configuration.getTimeout(context));
                    eetXml.processResponse(response);
                    String fik = eetXml.getFik();
                    // On success, the FIK replaces the PKP on the stored receipt. Without a FIK,
                    // the server's error code and text are reported, and the message is kept so it
                    // can be sent again later.
                    if (fik != null){
                        receipt.setFik(fik);
                        receipt.setPkp(null);
                        new EetDb().updateReceipt(context, receipt);
                    }
                    else {
                        errors += "EET server hlásí chybu " + eetXml.getChybaKod() + ":\n" + eetXml.getChybaText();
                        ReceiptHelper.saveFailedReceipt(context, dataContent);
                    }
                } catch (Exception e) {
                    // Transport errors are treated like a rejection: the message is kept for a
                    // later resend, and the receipt stays stored with its PKP.
                    errors += "EET server hlásí chybu:\n" + e.getLocalizedMessage();
                    ReceiptHelper.saveFailedReceipt(context, dataContent);
                }
            }
            else {
                new EetDb().insertReceipt(context, receipt);
                processStock(context, receipt);
            }
        }
        else {
            // Without a usable certificate, the receipt is stored and stock is updated, but no
            // message is built and dataContent keeps any value it had before.
            new EetDb().insertReceipt(context, receipt);
            processStock(context, receipt);
        }
        return errors;
    }

    /**
     * This handles both normal receipts and type 67 receipts, which get the "_verify" file suffix.
     * Type 67 only updates the status of an already stored receipt, while other types are inserted
     * and, on success, get the returned system identifier in fik.
     */
    public String processReceiptHU(Context context, Receipt receipt, boolean allFeatures) throws Exception {
        String errors = "";
        boolean isNeverthelessSales = "NEREGISTROVAT".equals(receipt.getFik());
        long relatedId1 = -1, relatedId2 = -1;

        // Types 65 and 67 keep their existing number, so a verify round does not use up a receipt
        // number.
        if ((receipt.getType() != 65) && (receipt.getType() != 67))
            receipt.setNumber(ReceiptHelper.getAndUpdateReceiptNumber(context, isNeverthelessSales));

        KeyStore ks = null;
        // Register values come from the first alias of the key store. Its subject DN in RFC 1779
        // form supplies the catering number and the system id and version, which are joined with
        // "_".
        if (!Configuration.getCertData(context).isEmpty()){
            try {
                if (allFeatures) publishProgress("Certificate check...");

                KeyStore keyStore = ReceiptHelper.loadCertificate(context);

                Certificate cert = keyStore.getCertificate(keyStore.aliases().nextElement());
                String dn = ((X509Certificate) cert).getSubjectX500Principal().getName(X500Principal.RFC1779);

                receipt.setDic(Configuration.getDic(context));
                receipt.setIco(RmsHungary.getProviderCateringNumber(dn));
                receipt.setCashRegisterType(RmsHungary.getRmsSystemIdentifier(dn) + "_" + RmsHungary.getRmsSystemVersion(dn));
                // Every attempt with a loaded certificate gets a fresh random receipt id,
                // including the verify round.
                receipt.setReceiptId(UUID.randomUUID().toString());
                ks = keyStore;
            }
            catch (Exception e){
                errors += context.getString(R.string.Error_occured_) + "\n" + e.getLocalizedMessage();
            }
        }

        Order.processOrderByReceipt(context, receipt);
        Order.checkOrderForRemovedItems(context, receipt);
        Labels.processLabelsByReceipt(context, receipt);

        // This records a related stored receipt to change afterwards. A cancelled receipt points
        // at the parent of its first item, and a receipt with a storno number does the same. Only
        // the first item's parentId is used.
        if (receipt.isCanceled()){
            if (receipt.getItems().size() > 0){
                relatedId1 = receipt.getItems().get(0).parentId;
            }
        }
        else {
            if (!TextUtils.isEmpty(receipt.getStornoNumber()) && (receipt.getItems().size() > 0)) {
                relatedId2 = receipt.getItems().get(0).parentId;
            }
        }

        if (ks != null){
            if (allFeatures) publishProgress(context.getString(R.string.Create_data_message));;

            if (!isNeverthelessSales) {
                // Type 67 is not inserted again. Other types are stored before sending, so they
                // stay in the database even if sending fails.
                if (receipt.getType() != 67) {
                    new EetDb().insertReceipt(context, receipt);
                    processStock(context, receipt);
                }
                // The JSON message is sent compact, and an indented copy with four spaces is kept
                // as dataSentence for the readable file.
                dataContent = RmsHungary.getReceiptAsJsonObject(receipt).toString();
                dataSentence = new JSONObject(dataContent).toString(4);

                if (allFeatures) publishProgress(context.getString(R.string.Send_data_message));;

                try {
                    String certPassword = Configuration.getCertPassword(context);

                    // The value from getResponseCode is not used. The outcome is judged only from
                    // the response body parsed below.
                    SoapCommunicator connectorRms = new RmsHungary().sendData(ks, certPassword, dataContent);
                    connectorRms.getResponseCode();
                    String responseData = connectorRms.getResponseData();

                    saveResponseDataIfNeeded(context, receipt, responseData);

                    // For type 67 the status is written to the stored receipt looked up by id, and
                    // to this receipt object, which processEetReceipt then copies to the original.
                    if (receipt.getType() == 67){
                        String status = RmsHungary.getStatus(responseData);
                        if (status != null){
                            // This assumes the receipt id is present in the database. A missing
                            // row would make r null here.
                            Receipt r = new EetDb().getReceiptById(context, receipt.getId());
                            r.setStatus(status);
                            new EetDb().updateReceipt(context, r);

                            receipt.setStatus(status);

                            // A status of TELJESEN_SIKERES counts as full success. Any other
                            // status adds the verify errors from the response, and no status at
                            // all adds the general errors and keeps the message.
                            if (!"TELJESEN_SIKERES".equals(status)) {
                                errors += new RmsHungary.ErrorResponse().getVerifyErrors(responseData);
                            }
                        }
                        else {
                            errors += new RmsHungary.ErrorResponse().getErrors(responseData);
                            ReceiptHelper.saveFailedReceipt(context, dataContent);
                        }

                        if (allFeatures) EetSenderTask.boadcastMessageToActivities(context, "Sender", "Refresh");
                    }
                    else {
                        // A returned system identifier is stored in the fik field, and that is
                        // what processEetReceipt checks to start the verify round.
                        String systemIdentifier = RmsHungary.getSystemIdentifier(responseData);
                        if (systemIdentifier != null) {
                            receipt.setFik(systemIdentifier);    //Save systemIdentifier
                            new EetDb().updateReceipt(context, receipt);
                        } else {
                            errors += new RmsHungary.ErrorResponse().getErrors(responseData);
                            ReceiptHelper.saveFailedReceipt(context, dataContent);
                        }
                    }
                } catch (Exception e) {
                    errors += context.getString(R.string.Error_occured_) + "\n" + e.getLocalizedMessage();
                    ReceiptHelper.saveFailedReceipt(context, dataContent);
                }
            }
            else {
                new EetDb().insertReceipt(context, receipt);
                processStock(context, receipt);
            }
        }
        else {
            new EetDb().insertReceipt(context, receipt);
            processStock(context, receipt);
        }

        // This runs after storage on every path, even after send errors. The cancel flag wins, so
        // only one related receipt is changed.
        if (relatedId1 != -1){
            Receipt receipt1 = new EetDb().getReceiptById(context, relatedId1);
            receipt1.setCanceled(true);
            new EetDb().updateReceipt(context, receipt1);
        }
        else if (relatedId2 != -1){
            // The parent of a receipt carrying a storno number is marked with type 18.
            Receipt receipt2 = new EetDb().getReceiptById(context, relatedId2);
            receipt2.setType(18);
            new EetDb().updateReceipt(context, receipt2);
        }
        return errors;
    }

    /**
     * The receipt goes to an external API, and an HTTP 201 counts as success. Only type 65 takes a
     * separate endpoint and payload. It returns the error text, or an empty string.
     */
    public String processReceiptViaApi(Context context, Receipt receipt) throws Exception {
        String errors = "";

        publishProgress(context.getString(R.string.Send_data_message));;

        // Types 0 and 18 have their amounts computed here, and again below for every type except
        // 65.
        if ((receipt.getType() == 0) || (receipt.getType() == 18))
            EkasaUtils.createAmountsAndVats(receipt);

        String apiUrl;
        String apiData;

        receipt.setStoreId(Configuration.getStoreId(context));

        if (receipt.getType() != 65){
            // An empty IČ DPH is replaced by a single space before the amounts and the JSON are
            // built.
            if (TextUtils.isEmpty(receipt.getIcDph())) receipt.setIcDph(" ");
            EkasaUtils.createAmountsAndVats(receipt);

            List<Item> items = receipt.getItems();
            for (int i = 0; i < items.size(); i++){
                Item item = items.get(i);
                // The first "Nevyužitá suma poukazu" item is moved into the note, keeping its
                // price to two decimals in the device locale, and is then removed from the list.
                // The loop breaks right after the removal, so the index shift does not matter. Any
                // later item with the same name stays in the list.
                if (item.name.equals("Nevyužitá suma poukazu")){
                    String s = String.format(Locale.getDefault(), "%s: %.2f", item.name, item.price);
                    String note = receipt.getNote();

                    note = !TextUtils.isEmpty(note) ? note + "\n" + s : s;
                    receipt.setNote(note);
                    items.remove(i);
                    break;
                }
            }

            for (Item item: items) {
                item.itemType = EkasaUtils.determineItemType(item);
                // An item typed "K" in the PACKAGE category is sent as "PO" instead.
                if ("K".equals(item.itemType) && ("PACKAGE".equals(item.category)))
                    item.itemType = "PO";
            }

            apiUrl = Configuration.getApiUrl(context) + "/receipt";
            apiData = receipt.getReceiptAsJsonString();
        }
        else {
            apiUrl = Configuration.getApiUrlPlu(context);

            String userId = ElioLicense.getIkpByElio(context);
            boolean isTaxable = Configuration.isTaxable(context);
            boolean isJson = Configuration.getApiDataFormat(context).equalsIgnoreCase("json");
            Pohoda pohoda = new Pohoda();
            apiData = pohoda.createPohodaData(receipt, userId, isTaxable, false, isJson);
        }

        SoapCommunicator connector = new SoapCommunicator();

        int defaultTimeout = Configuration.getTimeout(context);
        // A type 0 receipt with paidBy1 above zero gets a timeout of 300 instead of the configured
        // one. For example, paidBy1 = 12.5 gives 300, while paidBy1 = 0 keeps the configured
        // timeout.
        int timeout = receipt.getType() == 0 && receipt.getPaidBy1() > 0 ? 300 : defaultTimeout;

        String response = connector.https2(apiUrl, "POST", apiData, timeout);

        int responseCode = connector.getResponseCode();
        // After a 201, the sent JSON may be saved to a timestamped file, and the receipt, extended
        // with the response data, may be stored locally. These steps depend on two separate
        // settings.
        if (responseCode == HttpURLConnection.HTTP_CREATED){
            if (Configuration.isSaveReceiptsData(context)){
                String path = Configuration.getStoragePath(context, true);
                String name = "receipt_via_api_" + Utils.getFileTimestamp(System.currentTimeMillis());
                Utils.saveFile(context, path, name, Utils.MIME_JSON, receipt.getReceiptAsJsonString());
            }

            if (Configuration.isSaveApiReceipts(context)){
                String s = connector.getResponseData();
                DataHelper.addDataToReceipt(receipt, s);
                new EetDb().insertReceipt(context, receipt);
            }
        }
        else if ((responseCode == HttpURLConnection.HTTP_OK) && (receipt.getType() == 65)) {
            // PLU statement accepted, nothing to report
        }
        else if (responseCode < 200){
            // Codes below 200 are reported with the connector's own error message instead of the
            // body.
            errors += "Error " + responseCode + "\n\n" + connector.getErrorMessage();
        }
        else if (responseCode == 400){
            // A 400 shows the body with its HTML stripped, followed by the raw body.
            errors += Utils.stripHtml(response) + "\n\n" + response;
        }
        else {
            // Every other code lands here, including a 200 for any type other than 65.
            errors += "Http error " + responseCode + "\n\n" + response;
        }

        return errors;
    }

    /**
     * Checks that the fiscal storage unit is present and consistent, fills the receipt from its
     * identity data, and sends the data message. On success it stores, prints and queues follow-up
     * work itself. It throws EkasaException for setup problems and returns other errors as text.
     */
    public String processEkasaReceipt(Context context, Receipt receipt, boolean allFeatures) throws Exception {
        String errors = "";
        String errorText = null;

        String chduIdentityFileName = Configuration.getChduIdentityFileName(context);
        String chduAuthFileName = Configuration.getChduAuthFileName(context);
        String certPassword = Configuration.getCertPassword(context);

        // Both file names must be configured before the storage unit is touched.
        if (chduIdentityFileName.isEmpty()) throw new EkasaException("Chýba nastavenie identifikačných údajov.");
        if (chduAuthFileName.isEmpty()) throw new EkasaException("Chýba nastavenie autentifikačných údajov.");

        if (allFeatures) publishProgress(context.getString(R.string.Waiting_for_CHDU));
        EkasaUtils.checkOrInitUsbOrSerialChdu(context, 2000);
        Ekasa ekasa = new Ekasa();
        if (allFeatures) publishProgress(context.getString(R.string.Reading_from_CHDU));
        ekasa.loadChduData(chduIdentityFileName, chduAuthFileName, certPassword);
        // A next receipt number of "0" stops the sale, so the user must first look up the last
        // number.
        if ("0".equals(Configuration.getNextReceiptNumber(context))) throw new EkasaException(context.getString(R.string.Find_last_receipt_number));
        if (EkasaUtils.isChduSerialNumberChanged(context)) throw new EkasaException(context.getString(R.string.Chdu_changed_warning));

        // Type 32 gets no receipt number, and the numbering is not advanced for it below.
        String number = receipt.getType() != 32 ? ReceiptHelper.geFormatedReceiptNumber(context, false) : "";
        receipt.setNumber(number);
        receipt.setSimplifiedMode(Configuration.isSimplifiedMode(context));
        receipt.setSendingCount(1);
        receipt.setDatetime();
        receipt.setDic(ekasa.getIdentityData().getDic());
        receipt.setIco(ekasa.getIdentityData().getIco());
        receipt.setIcDph(ekasa.getIdentityData().getIcDph());
        receipt.setShopId(ekasa.getIdentityData().getCorporateBodyFullName());
        receipt.setDeviceId(ekasa.getIdentityData().getCashRegisterCode());
        receipt.setCompany(ekasa.getIdentityData().getCompany());
        receipt.setShop(ekasa.getIdentityData().getShop());
        receipt.setCashRegisterType(ekasa.getIdentityData().getCashRegisterType());

        // Types 0, 18 and 64 get their amounts and VAT computed before the picking branch, so a
        // type 64 receipt is stored with totals.
        if ((receipt.getType() == 0) || (receipt.getType() == 18) || (receipt.getType() == 64))
            EkasaUtils.createAmountsAndVats(receipt);

        if (receipt.getType() == 64){
            processPicking(context, receipt);
            return "";
        }

        DataMessage dataMessage = new DataMessage();
        EkasaUtils.receiptToDataMessage(receipt, dataMessage);

        // For example, type 32 is logged as "LOCATION". Other types are logged as the receipt
        // type, the amount with EUR, and the number.
        String typeText = receipt.getType() != 32 ? dataMessage.getReceiptType() + " " + dataMessage.getAmount() + " EUR, číslo " + dataMessage.getReceiptNumber() : "LOCATION";
        final Logger logger = new Logger(Configuration.isEkasaLog(context), Configuration.isEkasaLogSave(context));
        logger.log("Odesílání dokladu " + typeText);

        // These static settings are shared by every Ekasa call, so they are set right before
        // processMessage. A change made by another caller in between would apply here too.
        EkasaConfiguration.timeout = Configuration.getTimeout(context);
        EkasaConfiguration.url = EkasaUtils.getUrlByIdentity(ekasa.getIdentityData());

        // The callback reports processing steps. Step 2 means creating the message and step 3
        // means sending it, while every other step number is shown as saving to the storage unit.
        ResponseMessage response = ekasa.processMessage(dataMessage, step -> {
            String text;
            if (step == 2){
                text = context.getString(R.string.Create_data_message);
            }
            else if (step == 3){
                text = context.getString(R.string.Send_data_message);
            }
            else {
                text = context.getString(R.string.Save_to_CHDU);
            }

            if (allFeatures) publishProgress(text);
            logger.log(text);
        });

        logger.log("Odesílání končí s http kódem " + response.getResponseCode());

        dataContent = ekasa.getXmlMessage();
        dataSentence = ekasa.getXmlMessageBody();

        // Success is an HTTP code of 200 or less, or an Ekasa error code of "-1". For example, a
        // 200 without a receipt id stores "OK" as the id, while any other successful case takes
        // the returned id, which may be null.
        if ((response.getResponseCode() <= 200) || ("-1".equals(response.getEkasaErrorCode()))){
            if ((response.getReceiptId() == null) && (response.getResponseCode() == HttpURLConnection.HTTP_OK))
                receipt.setReceiptId("OK");
            else {
                receipt.setReceiptId(response.getReceiptId());
                logger.log("Bylo přečteno receipt_id " + response.getReceiptId());
            }
            receipt.setOkp(dataMessage.getOkp());
            receipt.setPkp(dataMessage.getPkp());

            // When the code is not 200, or the type is 18, the email is cleared, so the receipt is
            // printed below instead of being mailed.
            if ((response.getResponseCode() != HttpURLConnection.HTTP_OK) || (receipt.getType() == 18)){
                receipt.setEmail(null);
            }
            // The receipt number is advanced only after success, so a failed send reuses the same
            // number next time.
            if (receipt.getType() != 32){
                ReceiptHelper.updateReceiptNumber(context, false);
                logger.log("Bylo aktualizováno číslo dokladu na " + Configuration.getNextReceiptNumber(context) + ".");
            }

            if ((Configuration.getOrdersPrinter(context) > 0) || (Configuration.getOrdersPrinter2(context) > 0)){
                logger.log("Zpracování objednávek...");
                if (allFeatures) publishProgress(context.getString(R.string.Orders) + "…");
                Order.processOrderByReceipt(context, receipt);
                Order.checkOrderForRemovedItems(context, receipt);
            }
            Labels.processLabelsByReceipt(context, receipt);

            logger.log("Ukládání účtenky do databáze aplikace...");
            new EetDb().insertReceipt(context, receipt);
            processStock(context, receipt);
            Backoffice.getInstance().sendReceiptInThread(context, receipt);
            logger.log("... uloženo.");

            // Printing happens when there is no email or the code is not 200, which makes it the
            // fallback for offline results.
            if ((receipt.getEmail() == null) || (receipt.getEmail().isEmpty()) || (response.getResponseCode() != HttpURLConnection.HTTP_OK)) {
                logger.log("Tisk...");
                if (allFeatures) publishProgress(context.getString(R.string.Printing_receipt));
                EkasaUtils.printReceiptViaChdu(context, receipt, false);
                logger.log("... vytisknuto.");
            }

            // Only a clean 200 starts the delayed background processing of pending receipts and
            // messages.
            if (response.getResponseCode() == HttpURLConnection.HTTP_OK) {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception ignore) {}

                        WorkerChecker.processEkasaReceipts(context);
                        WorkerChecker.processMessages(context);
                    }
                }.start();
            }
        }
        else {
            // A code of 499 shows the response error message. Any other failure shows the Ekasa
            // error code and text. Each validation error is then appended after a blank line.
            if (response.getResponseCode() == 499)
                errorText = "financnasprava.sk hlásí:\n\n" + response.getResponseErrorMessage();
            else
                errorText = "financnasprava.sk hlásí chybu " + response.getEkasaErrorCode() + ":\n\n" + response.getText();

            for (String s: response.getValidationErrors()){
                errorText += "\n\n" + s;
            }
        }
        // The logger is released on both the success and the failure path, but not when an
        // exception is thrown earlier.
        logger.remove();

        if (errorText != null) {
            errors += errorText;
        }
        return errors;
    }

    /**
     * Matches each item to a stock item, first by a non-empty code and then by name. Items with no
     * match are skipped, and all matched stock items are written back in one update.
     */
    private void processStock(Context context, Receipt receipt) {
        if (!Configuration.isStockSupported(context)) return;

        EetDb db = new EetDb();
        List<Item> wareItems = new ArrayList<>();
        for (Item item: receipt.getItems()){
            Item wareItem = null;
            if ((item.code != null) && (!item.code.isEmpty())) {
                wareItem = db.getWareItemByCode(context, item.code);
            }
            if (wareItem == null){
                wareItem = db.getWareItemByName(context, item.name);
            }
            if (wareItem != null){
                // The sign of price times amount sets the direction. For example, price 20 and
                // amount 2 give 40, so r = 1 and stock drops by 2. Price -20 and amount 2 give
                // -40, so r = -1 and stock rises by 2.
                int r = (item.price * item.amount) > 0 ? 1 : -1;
                wareItem.amount -= r * item.amount;
                wareItems.add(wareItem);
            }
        }
        // Each lookup returns its own object, so two items matching the same stock entry each add
        // a separate row to this list.
        db.updateListItems(context, wareItems);
    }

    /**
     * Deposits and withdrawals are never registered. They get a localized label as their number,
     * licence and configuration identifiers, and are then stored and sent to the backoffice.
     */
    private void processDepositOrWithdraw(Context context, Receipt receipt) {
        // Type 16 is labelled as a deposit, and every other type that reaches here as a
        // withdrawal.
        int name = receipt.getType() == 16 ? R.string.Deposit : R.string.Withdraw;
        receipt.setNumber(context.getString(name));
        receipt.setDatetime();
        receipt.setShopId(Configuration.getShopId(context));
        receipt.setDeviceId(Configuration.getDeviceId(context));
        receipt.setIco(Configuration.getIco(context));
        receipt.setDic(ElioLicense.getDicByElio(context));
        new EetDb().insertReceipt(context, receipt);
        Backoffice.getInstance().sendReceiptInThread(context, receipt);
    }

    /**
     * The receipt is stored with the fixed number "Výdejka" and id "-". Printing is then offered
     * to the user.
     */
    private void processPicking(Context context, Receipt receipt) {
        Order.processOrderByReceipt(context, receipt);
        Order.checkOrderForRemovedItems(context, receipt);
        receipt.setNumber("Výdejka");
        receipt.setReceiptId("-");
        new EetDb().insertReceipt(context, receipt);

        printPickingIfConfirmed(context, receipt);
    }

    /**
     * This is called from the background thread, so the dialog is posted to the UI thread of the
     * Activity passed as context. The task does not wait for the user's answer.
     */
    private void printPickingIfConfirmed(Context context, Receipt receipt){
        ((Activity) context).runOnUiThread(() -> {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.Print)
                    .setMessage(R.string.Print_picking)
                    .setPositiveButton(R.string.Yes, (dialog, which) -> {
                        // Choosing Yes prints the configured text on the issues printer and then
                        // runs label handling. Choosing No skips both.
                        int printerId = Configuration.getIssuesPrinter(context);
                        String receiptText = ReceiptHelper.getReceiptPrintByConfig(context, receipt);

                        Order.printText(context, receiptText, printerId);
                        Labels.processLabelsByReceipt(context, receipt);
                    })
                    .setNegativeButton(R.string.No, null)
                    .create()
                    .show();
        });
    }

    /**
     * A PDF is needed for mailing or for the print manager. It always uses the name uctenka.pdf,
     * so each run overwrites the previous file.
     */
    private void createReceiptsPdfIfNeeded() {
        if (Configuration.isMailRecipts(context) || Configuration.isPrintManager(context)){
            publishProgress(context.getString(R.string.File_saving_));
            int width = Configuration.getLineLength(context);
            int fontSize = Configuration.getPdfFontSize(context);
            // On API 21 and later, the first external media directory of the app is used. Older
            // devices use the shared external storage root.
            String path = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? context.getExternalMediaDirs()[0].getAbsolutePath() : Environment.getExternalStorageDirectory().getPath();
            fname = path + "/uctenka.pdf";
            byte[] bytesLogo = Base64.decode(Configuration.getLogo(context), Base64.DEFAULT);
            new PdfCreator().createFile(fname, textReceipt, false, bytesLogo, width, fontSize);
        }
    }

    /**
     * Each save has its own setting. For example, a receipt numbered 15 with file timestamp T is
     * saved as receipt_T_15. A type 67 receipt adds "_verify", the readable body adds "_data", and
     * the Hungarian request adds "_request".
     */
    static public void saveReceiptsDataIfNeeded(Context context, Receipt receipt, String textReceipt, String dataContent, String dataSentence){
        // This is static so it can be called from outside the task with the data the caller
        // already holds.
        String fileSuffix = (receipt.getType() == 67) ? "_verify" : "";

        if (Configuration.isSaveReceipts(context)){
            String path = Configuration.getStoragePath(context, true);
            // The text, JSON and message files share one base name and differ only in the MIME
            // type passed; the formatted message adds "_data", and the Hungarian message, which
            // is JSON too, "_request".
            String name = "receipt_" + Utils.getFileTimestamp(receipt.getDatetime()) + "_" + receipt.getNumber() + fileSuffix;
            Utils.saveFile(context, path, name, Utils.MIME_TXT, textReceipt);
        }
        if (Configuration.isSaveReceiptsData(context)){
            String path = Configuration.getStoragePath(context, true);
            String name = "receipt_" + Utils.getFileTimestamp(receipt.getDatetime()) + "_" + receipt.getNumber() + fileSuffix;
            Utils.saveFile(context, path, name, Utils.MIME_JSON, receipt.getReceiptAsJsonString());
        }
        // The readable body and the full message are skipped when they are null, which happens
        // when no message was built.
        if (Configuration.isSaveReceiptsSentence(context) && (dataSentence != null)){
            String path = Configuration.getStoragePath(context, true);
            String name = "receipt_" + Utils.getFileTimestamp(receipt.getDatetime()) + "_" + receipt.getNumber() + "_data" + fileSuffix;
            String ext = Configuration.IS_HU ? Utils.MIME_JSON : Utils.MIME_XML;
            Utils.saveFile(context, path, name, ext, dataSentence);
        }
        if (Configuration.isSaveReceiptsXml(context) && (dataContent != null)){
            String path = Configuration.getStoragePath(context, true);
            String name = "receipt_" + Utils.getFileTimestamp(receipt.getDatetime()) + "_" + receipt.getNumber() + fileSuffix
                    + (Configuration.IS_HU ? "_request" : "");
            String ext = Configuration.IS_HU ? Utils.MIME_JSON : Utils.MIME_XML;
            Utils.saveFile(context, path, name, ext, dataContent);
        }
        // Mailing the text runs when Gmail saving is on or a recipient list is set. The subject
        // joins the number, the suffix and the fixed date format.
        if (Configuration.isGmailReceiptsSave(context) || !Configuration.getGmailReceiptsTo(context).isEmpty()){
            String subject = "Účtenka " + receipt.getNumber() + fileSuffix + " / " + Utils.getDatetimeAsFixedString(receipt.getDatetime());
            ReceiptHelper.gmailReceipt(context, subject, textReceipt);
        }
    }

    /**
     * The server answer is saved under the same setting as the request. For example, a type 67
     * answer for receipt 15 is named receipt_T_15_verify_answer.
     */
    static public void saveResponseDataIfNeeded(Context context, Receipt receipt, String dataContent){
        if (Configuration.isSaveReceiptsXml(context)){
            String fileSuffix = ((receipt.getType() == 67) ? "_verify" : "") + "_answer";
            String path = Configuration.getStoragePath(context, true);
            String name = "receipt_" + Utils.getFileTimestamp(receipt.getDatetime()) + "_" + receipt.getNumber() + fileSuffix;
            String ext = Configuration.IS_HU ? Utils.MIME_JSON : Utils.MIME_XML;
            Utils.saveFile(context, path, name, ext, dataContent);
        }
    }

    /**
     * Sends a broadcast inside the app, with the channel as the intent action and the text in the
     * "Message" extra. Any listener must register for that action, such as "Sender".
     */
    static public void boadcastMessageToActivities(Context context, String channel, String message){
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent (channel);
        intent.putExtra("Message", message);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Called on the UI thread from onPostExecute with the receipt, after it has been processed.
     */
    public interface OnDoneListener {
        void onTaskDone(Receipt receipt);
    }
}
