/*
 * Handles one HTTP request for the local REST API: it checks the caller's IP against a
 * licence-limited allow-list, routes on method and URI to the receipt, open-receipt, table, ware,
 * report and printing handlers, and leaves the outcome in three fields that are read afterwards
 * through the getters. processRequest must run before the getters are called. Each handler
 * overwrites the response fields, and the 200/OK defaults set after the IP check stand when a
 * handler sets nothing. Card payments in processReceipt block the calling thread. For SumUp and
 * Softpay it starts an activity and polls a volatile flag, which a local-broadcast receiver clears
 * once it has stored the result fields.
 */
package cz.calnora.eet.babisjevul;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cz.calnora.Utils;

import java.util.ArrayList;
import java.util.List;

public class EkasaRestApi {
    
    /**
     * Set by processRequest and its handlers and returned unchanged by the getters, so they hold
     * the outcome of the last processed request only.
     */
    private int responseCode;
    private String responseText;
    private String responseData;

    /**
     * Written by the broadcast receivers below and read by processReceipt only after the matching
     * waiting flag has dropped to false.
     */
    String softpayResult, sumupResult, nexoResponse;
    String softpayMessage, sumupMessage;
    /**
     * volatile so that a write by a receiver becomes visible to the thread spinning in
     * processReceipt's wait loop.
     */
    volatile boolean isSoftpayWaiting, isSumupWaiting, isNexoWaiting;
    
    /**
     * Copies the "Result" and "Message" extras of a "SumupPaymentData" broadcast and clears
     * isSumupWaiting last. The wait loop therefore never resumes before both fields are written.
     */
    BroadcastReceiver broadcastReceiverSumup = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            sumupResult = bundle.getString("Result");
            sumupMessage = bundle.getString("Message");
            isSumupWaiting = false;
        }
    };

    BroadcastReceiver broadcastReceiverNexo = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            nexoResponse = bundle.getString("NEXO_RESPONSE");
            isNexoWaiting = false;
        }
    };

    /**
     * Same pattern as the SumUp receiver, for "SoftpayPaymentData" broadcasts; clearing
     * isSoftpayWaiting releases the Softpay wait loop.
     */
    BroadcastReceiver broadcastReceiverSoftpay = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            softpayResult = bundle.getString("Result");
            softpayMessage = bundle.getString("Message");
            isSoftpayWaiting = false;
        }
    };

    /**
     * The IP check runs first and answers 403 without reaching any handler. Routes are then tested
     * in order. The open-receipts and orders/print routes match by prefix, so suffixes like
     * "/name=..." or a printer number reach their handlers; every other route must match exactly.
     * Only the two receipt routes check the method, while the others pass it on or ignore it.
     */
    public void processRequest(final Context context, final String remoteAddress, final String requestMethod, final String requestUri, final String requestBody) {
        if (!isIpAllowed(context, remoteAddress)) {
            responseCode = 403;
            responseText = "Forbidden";
            responseData = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" +
                    "<title>Forbidden: Access is Denied.</title>\n\nAccess from IP " + remoteAddress + " is not allowed.";
            return;
        }
        
        // Defaults for a routed request: a handler that sets nothing, such as printText or
        // processTables with a non-GET method, answers 200 OK with an empty body.
        responseCode = 200;
        responseText = "OK";
        responseData = "";

        if ("POST".equals(requestMethod) && "/ekasa/v1/receipts".equals(requestUri)) {
            // we use the word "/receipts" for Pohoda
            processReceipt(context, requestBody, true);
        }
        else if ("POST".equals(requestMethod) && "/ekasa/v1/receipt".equals(requestUri)) {
            processReceipt(context, requestBody, false);
        }
        else if (requestUri.startsWith("/ekasa/v1/receipts/open")) {
            processOpenReceipts(context, requestMethod, requestUri, requestBody);
        }
        else if ("/ekasa/v1/receipts/print/last".equals(requestUri)) {
            printLastReceipt(context);
        }
        else if ("/ekasa/v1/reports/print/today".equals(requestUri)) {
            // The second argument selects the period: 0 prints today, and any other value prints
            // yesterday, as printReport shows.
            printReport(context, 0);
        }
        else if ("/ekasa/v1/reports/print/yesterday".equals(requestUri)) {
            printReport(context, 1);
        }
        else if ("/ekasa/v1/tables".equals(requestUri)) {
            processTables(context, requestMethod, requestBody);
        }
        else if ("/ekasa/v1/wares".equals(requestUri)) {
            processWares(context, requestMethod, requestBody);
        }
        else if (requestUri.startsWith("/ekasa/v1/orders/print")) {
            printOrder(context, requestUri, requestBody);
        }
        else if ("/ekasa/v1/print-text".equals(requestUri)) {
            printText(context, requestBody);
        }
        else {
            // A non-POST request to either receipt path also ends here, because no later route
            // matches it.
            responseCode = 404;
            responseText = "Not Found";
            responseData = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" +
                    "<title>Not Found</title>";
        }
    }
    
    private boolean isIpAllowed(final Context context, final String remoteAddress) {
        int licenseLevel = DataHelper.getLicenseLevel(context);
        // bits 4-6 of the license level hold the number of additional allowed clients
        int maxAllowedIps = ((licenseLevel & 0x70) >> 4) + 1;
        
        String dbApiAllowedIPs = Configuration.getApiAllowedIPs(context);
        // An empty stored string yields zero entries instead of split's single empty element, so
        // the first caller is stored without a leading space.
        String[] ips = new String[0];

        if (!dbApiAllowedIPs.isEmpty()) {
            ips = dbApiAllowedIPs.split(" ");
        }

        // Entries beyond the licence limit are ignored when matching but still count in
        // ips.length, so no new address is added while the list is over the limit.
        int count = ips.length;
        if (count > maxAllowedIps) {
            count = maxAllowedIps;
        }
        for (int i = 0; i < count; i++) {
            if (remoteAddress.equals(ips[i].trim())) {
                return true;
            }
        }

        if (ips.length < maxAllowedIps) {
            // add new ip
            if (ips.length == 0) {
                dbApiAllowedIPs = remoteAddress;
            } else {
                dbApiAllowedIPs += " " + remoteAddress;
            }
            Configuration.setApiAllowedIPs(context, dbApiAllowedIPs);

            return true;
        }

        return false;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseText() {
        return responseText;
    }

    public String getResponseData() {
        return responseData;
    }

    /**
     * Passes the configured hour shift to Reports.computeTimes in milliseconds (a shift of 4 gives
     * 4 * 3600 * 1000 = 14400000). Today covers startToday to now, and yesterday covers
     * startYesterday to startToday. The summed turnover and the rendered text go to printViaChdu
     * as a single list entry.
     */
    private void printReport(final Context context, int whichday) {
        int reportType = Configuration.getReportType(context);
        int printerWidth = Configuration.getLineLength(context);

        Reports reports = new Reports();
        reports.computeTimes(Configuration.getReportsHoursShift(context) * 3600 * 1000);
        long fromTime, toTime;
        String reportName;
        if (whichday == 0) {
            // today
            fromTime = reports.startToday;
            toTime = reports.now;
            reportName = context.getString(R.string.Today);
        }
        else {
            // whichday == 1, yesterday
            fromTime = reports.startYesterday;
            toTime = reports.startToday;
            reportName = context.getString(R.string.Yesterday);
        }

        EetDb db = new EetDb();
        double sum = db.getSum(context, fromTime, toTime);

        String text = reports.createReportAsText(context, 
                reportType, 
                printerWidth, 
                db, 
                new Report(reportName, context.getString(R.string.Daily_overview),
                        fromTime, toTime, sum));

        ArrayList<Object> list = new ArrayList<Object>();
        list.add(text);

        EkasaUtils.printViaChdu(context, list);
    }
    
    /**
     * Prints the newest stored receipt with its type-0 items attached. When there is none, it
     * prints nothing and the 200 defaults stand.
     */
    private void printLastReceipt(final Context context) {
        Receipt receipt = new EetDb().getLastReceipt(context);
        if (receipt != null) {
            ArrayList<Item> items = new EetDb().getItemsByTypeAndParentId(context, 0, receipt.getId());
            receipt.setItems(items);
            EkasaUtils.printReceiptViaChdu(context, receipt, true);
        }
    }

    /**
     * Builds the receipt from Pohoda XML or from the body, takes a card payment when paidBy1 is
     * positive, then registers, prints and saves the receipt through EetSenderTask. Any exception,
     * including a declined payment, becomes the error text. An empty result answers 201 with the
     * receipt identifiers, otherwise 400. A non-empty status from processEetReceipt also gives
     * 400, after printing and saving have already happened.
     */
    private void processReceipt(final Context context, String requestBody, boolean bPohoda) {
        String result = null;
        Receipt receipt = new Receipt();
        try {
            if (bPohoda) {
                Pohoda pohoda = new Pohoda();
                pohoda.setReceiptByPohodaXml(receipt, requestBody);
            }
            else {
                receipt = new Receipt(requestBody);
            }
            double variabilniSymbol = receipt.getPaidBy1();   // za kartu platime celou castku!
            // A zero or negative amount skips every terminal and goes straight to registration.
            if (variabilniSymbol > 0) {
                // je zadana platba kartou
                boolean bTerminalAllowed = isSumupAllowed(context);
                // card terminal types: 2 = SumUp, 1 and 4 = Nexo, 3 = Softpay, 6 = Nexi
                boolean bSumup = Configuration.getCardTerminalType(context) == Configuration.CARD_TERMINAL_SUMUP;
                // Terminals are tried in the order Nexo, SumUp, Softpay, Nexi, and only SumUp also
                // requires isSumupAllowed. If no branch applies (another type, or SumUp without
                // the licence), no payment is taken and the receipt still proceeds.
                boolean bNexo = (Configuration.getCardTerminalType(context) == Configuration.CARD_TERMINAL_NEXO ||
                        Configuration.getCardTerminalType(context) == Configuration.CARD_TERMINAL_BESTERON);
                boolean bSoftpay = Configuration.getCardTerminalType(context) == Configuration.CARD_TERMINAL_SOFTPAY;
                boolean bNexi = Configuration.getCardTerminalType(context) == Configuration.CARD_TERMINAL_NEXI;

                // Currency depends only on IS_CZ; every other build charges EUR.
                String sCurrency = Configuration.IS_CZ ? "CZK" : "EUR";
                // Credit card payment via terminal
                if (bNexo) {
                    // NEXO
                    Nexo nexo = new Nexo();
                    nexo.processNexoPaymentRemote(context, DataHelper.formatNumber(variabilniSymbol, 2), sCurrency, 3);
                    // Anything but the exact string "Success" aborts, and nexo.result becomes the
                    // error text.
                    if (!"Success".equals(nexo.result)) {
                        // some error
                        throw new Exception(nexo.result);
                    }
                    // all OK, save the info to the receipt in eKasa
                    addInfoToReceipt(receipt, nexo.createInfo(context));
                }
                else if (bSumup && bTerminalAllowed) {
                    // SUMUP

                    // register broadcast receiver
                    LocalBroadcastManager.getInstance(context).registerReceiver((broadcastReceiverSumup),
                            new IntentFilter("SumupPaymentData"));
                    // The flag is set after registering the receiver and before starting the
                    // activity, so a receiver that fires early cannot have its clearing
                    // overwritten.
                    isSumupWaiting = true;

                    Intent i = new Intent(context, ActivitySumup.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("amount", variabilniSymbol);
                    i.putExtra("currency", sCurrency);
                    context.startActivity(i);

                    // Blocks this thread in 100 ms steps until the receiver clears the flag. There
                    // is no timeout, so the HTTP request stays open until the activity broadcasts
                    // a result.
                    while (isSumupWaiting) {
                        // waiting
                        Utils.sleep(100);
                    }

                    // unregister broadcast receiver
                    LocalBroadcastManager.getInstance(context).unregisterReceiver((broadcastReceiverSumup));

                    // A null result also fails. The message becomes either the error text or, on
                    // success, the text appended to the receipt comment.
                    if (!"Success".equals(sumupResult)) {
                        // some error
                        throw new Exception(sumupMessage);
                    }
                    // all OK, save the info to the receipt in eKasa
                    addInfoToReceipt(receipt, sumupMessage);
                }
                else if (bSoftpay) {

                    // register broadcast receiver
                    LocalBroadcastManager.getInstance(context).registerReceiver((broadcastReceiverSoftpay),
                            new IntentFilter("SoftpayPaymentData"));
                    // Same register, flag, start, wait and unregister sequence as SumUp, driven by
                    // the Softpay receiver.
                    isSoftpayWaiting = true;

                    Intent i = new Intent(context, ActivitySoftpay.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("amount", variabilniSymbol);
                    i.putExtra("currency", sCurrency);
                    context.startActivity(i);

                    // uziv vybral SOFTPAY, musi zapadnout a cekat na vysledek
                    while (isSoftpayWaiting) {
                        // waiting
                        Utils.sleep(100);
                    }

                    // unregister broadcast receiver
                    LocalBroadcastManager.getInstance(context).unregisterReceiver((broadcastReceiverSoftpay));

                    if (!"Success".equals(softpayResult)) {
                        // some error
                        throw new Exception(softpayMessage);
                    }
                    // all OK, save the info to the receipt in eKasa
                    addInfoToReceipt(receipt, softpayMessage);
                }
                else if (bNexi) {

                    Nexi nexi = new Nexi();
                    nexi.setHostAndPort(Configuration.getNexoUrl(context));
                    // Nexi takes the amount in minor units, and rounding protects against float
                    // error: 0.29 * 100 is 28.999999999999996, which rounds to 29, where a cast
                    // would give 28.
                    nexi.payment(Math.round(variabilniSymbol * 100), sCurrency, Configuration.isLockCardTerminal(context));

                    // A missing status counts as failure with the fixed text "Payment failed".
                    if (nexi.status == null || nexi.status.resultCode != 0) {
                        throw new Exception(nexi.status != null ? nexi.status.resultMessage : "Payment failed");
                    }
                    // all OK, save the info to the receipt in eKasa
                    addInfoToReceipt(receipt, nexi.status.cardName + " " + nexi.status.cardNumber);
                }
            }

            // Registration, printing and saving run only after any payment has succeeded, because
            // a payment failure throws before reaching them.
            EetSenderTask eetSenderTask = new EetSenderTask(context, receipt, null);
            String evidencePokladnyStatusMsg = eetSenderTask.processEetReceipt(context, receipt, false);

            eetSenderTask.printEetReceipt(ReceiptHelper.getReceiptPrintByConfig(context, receipt));

            EetSenderTask.saveReceiptsDataIfNeeded(context, receipt, eetSenderTask.textReceipt, eetSenderTask.dataContent, eetSenderTask.dataSentence);

            result = evidencePokladnyStatusMsg;
        } catch (Exception ex) {
            // Falls back to toString when the exception has no message, so a failure never leaves
            // result empty and is never mistaken for success.
            result = ex.getMessage() != null ? ex.getMessage() : ex.toString();
            ex.printStackTrace();
        }

        if (TextUtils.isEmpty(result)) {
            /* Created HTTP code  */
            responseCode = 201;
            responseText = "Created";
            responseData = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" +
                    "<okp>" + receipt.getOkp() + "</okp>\n" +
                    "<pkp>" + receipt.getPkp() + "</pkp>\n" +
                    "<receiptId>" + receipt.getReceiptId() + "</receiptId>\n" +
                    "<receiptNumber>" + receipt.getNumber() + "</receiptNumber>\n" +
                    "<datetime>" + receipt.getDatetime() + "</datetime>\n";
        } else {
            responseCode = 400;
            responseText = "Bad request";
            responseData = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" +
                    "<error>Error: " + result + "</error>";
        }
    }

    /**
     * SumUp only with premium features or the SumUp licence (bit 2).
     */
    static boolean isSumupAllowed(Context context) {
        return DataHelper.isPremiumAllowed(context) || ((DataHelper.getLicenseLevel(context) & 2) > 0);
    }

    /**
     * Appends the payment info after a blank line, or uses it alone when the comment is null or
     * empty, so card details from a terminal end up on the receipt.
     */
    static void addInfoToReceipt(Receipt receipt, String nexoInfo) {

        String s = receipt.getComment();
        if (TextUtils.isEmpty(s)) {
            receipt.setComment(nexoInfo);
        }
        else {
            receipt.setComment(s + "\n\n" + nexoInfo);
        }
    }

    /**
     * Reads the printer number from the last path segment: "/ekasa/v1/orders/print/2" gives 2,
     * while "/ekasa/v1/orders/print" ends in "print", fails to parse and leaves 0. A 0, whether
     * parsed or defaulted, falls back to the configured orders printer.
     */
    private void printOrder(final Context context, String requestUri, String requestBody) {
        Receipt receipt = new Receipt(requestBody);

        int printer = 0;
        try {
            printer = Integer.parseInt(requestUri.substring(requestUri.lastIndexOf('/') + 1));
        } catch (Exception ex) {
            // ignore
        }
        if (printer == 0) {
            // if printer not passed in the URL, take it from preferences.
            printer = Configuration.getOrdersPrinter(context);
        }

        Order.print(context, receipt, printer);
    }

    /**
     * DELETE and PATCH take the open receipt's name as the raw body. GET answers either the exact
     * list path or the "name=" form, and PUT replaces any open receipt of the same name. Every
     * change broadcasts "Refresh" to the UI. Other methods and other GET sub-paths keep the 200
     * defaults with an empty body.
     */
    private void processOpenReceipts(final Context context, final String requestMethod, final String requestUri, final String requestBody) {
        if ("DELETE".equals(requestMethod)) {
            // The receipt row and its items are removed by id. When no open receipt has that name,
            // nothing is deleted, yet the reply is still 200 and the UI is still refreshed.
            Receipt openReceipt = new EetDb().getOpenReceiptByName(context, requestBody);
            if (openReceipt != null) {
                new EetDb().deleteReceipt(context, openReceipt.getId());
                new EetDb().deleteReceiptItemsByParentId(context, openReceipt.getId());
            }

            sendMessageToActivity(context, "Refresh");

            /* Successful HTTP response with code 200, method DELETE  */
            responseData = "OK";
            responseCode = 200;
        }
        else if ("PATCH".equals(requestMethod)) {
            Receipt openReceipt = new EetDb().getOpenReceiptByName(context, requestBody);
            if (openReceipt != null) {
                // release the open receipt from the device holding it
                openReceipt.setDeviceId("");
                new EetDb().updateReceipt(context, openReceipt);
            }

            sendMessageToActivity(context, "Refresh");

            /* HTTP code 201   */
            responseData = "OK";
            responseCode = 201;
        }
        else if ("GET".equals(requestMethod) && requestUri.equals("/ekasa/v1/receipts/open")) {
            try {
                List<Receipt> list = new ArrayList<>();
                EetDb db = new EetDb();
                // type 1 = open receipts
                db.getReceiptsByType(context, list, 1);
                // Attaches each receipt's type-0 items so the JSON carries their contents. Any
                // failure answers 500 with an empty JSON array.
                for (Receipt receipt : list) {
                    receipt.setItems(db.getItemsByTypeAndParentId(context, 0, receipt.getId()));
                }

                responseData = DataHelper.getReceiptsAsJsonString(list);
                responseCode = 200;
            } catch (Exception ex) {
                responseData = "[]";
                responseText = "Error: " + ex.getMessage();
                responseCode = 500;
            }
        }
        else if ("GET".equals(requestMethod) && requestUri.startsWith("/ekasa/v1/receipts/open/name=")) {
            // The name after "name=" is URL-decoded, so "Table%201" looks up "Table 1". When
            // nothing matches, the body is empty but the code stays 200.
            String name = requestUri.substring("/ekasa/v1/receipts/open/name=".length());
            name = Uri.decode(name);
            Receipt openReceipt = new EetDb().getOpenReceiptByName(context, name);
            responseData = "";
            if (openReceipt != null) {
                responseData = openReceipt.getReceiptAsJsonString();
            }
            responseCode = 200;
        }
        else if ("PUT".equals(requestMethod)) {
            // The body is parsed as a full receipt. Its name finds the earlier version to remove
            // before Order.processOrderByReceipt adjusts the new one and it is inserted as a new
            // row.
            Receipt openReceipt = new Receipt(requestBody);
            // nejdrive zkusime dohledat open order se shodnym NAME
            Receipt oldOpenReceipt = new EetDb().getOpenReceiptByName(context, openReceipt.getName());
            if (oldOpenReceipt != null) {
                // nasli jsme open order. stornuj existujici open order
                new EetDb().deleteReceipt(context, oldOpenReceipt.getId());
                new EetDb().deleteReceiptItemsByParentId(context, oldOpenReceipt.getId());
            }
            // nastav normalnim parametrum u opena
            Order.processOrderByReceipt(context, openReceipt);

            // a vloz tento "novy" (ci editovany) open order
            new EetDb().insertReceipt(context, openReceipt);

            sendMessageToActivity(context, "Refresh");

            /* Created HTTP code */
            responseData = "OK";
            responseCode = 201;
        }
    }

    /**
     * Only GET is answered. It returns the tables map exactly as stored in configuration and
     * ignores the body.
     */
    private void processTables(final Context context, final String requestMethod, final String requestBody) {
        if ("GET".equals(requestMethod)) {
            responseData = Configuration.getTablesMap(context);
            responseCode = 200;
        }
    }

    /**
     * Returns type-2 items followed by type-1 items as one JSON list. When the business is not
     * taxable, vat is zeroed on these loaded objects before serialisation.
     */
    private void processWares(final Context context, final String requestMethod, final String requestBody) {
        if ("GET".equals(requestMethod)) {
            List<Item> items = new EetDb().getItemsByType(context, 2);
            items.addAll(new EetDb().getItemsByType(context, 1));

            if (!Configuration.isTaxable(context)) {
                for (Item item : items) {
                    item.vat = 0.0;
                }
            }

            responseData = DataHelper.getItemsAsJsonString(items);
            responseCode = 200;
        }
    }

    /**
     * Sends the body unchanged as a single entry to printViaChdu; the response keeps the 200 OK
     * defaults.
     */
    private void printText(final Context context, final String requestBody) {
        List<Object> list = new ArrayList<>();
        list.add(requestBody);
        EkasaUtils.printViaChdu(context, list);
    }

    /**
     * Local broadcast with action "RestApi" and the text in the "Message" extra; only in-process
     * receivers registered for that action get it.
     */
    private void sendMessageToActivity(final Context context, String message) {
        Intent intent = new Intent("RestApi");
        intent.putExtra("Message", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

}
