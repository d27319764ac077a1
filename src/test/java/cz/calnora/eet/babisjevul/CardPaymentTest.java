/*
 * Runs whole card sales against local EET, network printer and payment terminal servers that setUp
 * starts and tearDown stops, so each test begins with fresh servers. Sales go through the UI
 * helpers of ActivityMainTest. Terminals and senders work on background threads, so the helpers
 * alternate short sleeps with draining the main looper, and poll the receipt database or the
 * printer until the expected result appears. The terminal type in preferences picks the payment
 * path a sale takes, and the first test switches it between sales.
 */
package cz.calnora.eet.babisjevul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.EetServer;
import standin.NexoTerminal;
import standin.PrinterServer;
import standin.ZvtTerminal;

@RunWith(RobolectricTestRunner.class)
public class CardPaymentTest {
    private final Application ctx = RuntimeEnvironment.getApplication();
    private EetServer eet;
    private PrinterServer printer;
    private ZvtTerminal zvt;
    private ActivityMain main;

    @Before
    public void setUp() throws Exception {
        eet = new EetServer();
        printer = new PrinterServer();
        zvt = new ZvtTerminal();
        // Sends the app's EET requests to the local server; tearDown clears the property again.
        System.setProperty("eet.url", eet.getUrl());
        // Card payment on, terminal type 6, and the nexoUrl key pointed at the local terminal
        // server.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("state", Configuration.STATE_CZ)
                .putString("netPrinter", printer.getAddress()).putBoolean("isPaymentCard", true)
                .putString("cardTerminalType", "6").putString("nexoUrl", zvt.getAddress()).apply();
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        eet.stop();
        printer.stop();
        zvt.stop();
        System.clearProperty("eet.url");
    }

    /**
     * Each round sleeps 50 ms so background threads can progress, then runs what they posted to
     * the main looper; idle(10) waits about half a second.
     */
    private static void idle(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Two coffees for price each, paid by card in the payment question. */
    private void sellByCard(String price) throws Exception {
        // Two units at the given price, so the card is charged twice the price, for example 2 × 50
        // = 100.
        ActivityMainTest.enterLine(main, 0, "Káva", price, "2");
        main.findViewById(R.id.button_confirm).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ((DialogFragmentPayment) main.getSupportFragmentManager().findFragmentByTag("dialogPayment")).getDialog())
                .getListView().performItemClick(null, DialogFragmentPayment.PAYMENT_CARD, 0);
        // Gives the terminal exchange and storing time; paths that open a separate card screen
        // have only started it by now.
        idle(10);
    }

    /** The card screen that the sale started, run until it gives its result back to the sale. */
    private void runCardScreen(Class<? extends Activity> screen) throws Exception {
        // The intent main used to start the card screen; it builds that screen and later routes
        // its result back.
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // At most 100 rounds of 50 ms, about 5 s, until the screen finishes itself.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            idle(1);
        }
        // Hands the screen's result code and intent to main as the system would after the screen
        // closes.
        Shadows.shadowOf(main).receiveResult(intent, Shadows.shadowOf(activity).getResultCode(), Shadows.shadowOf(activity).getResultIntent());
        idle(10);
    }

    private Receipt lastReceipt(int count) throws Exception {
        // Polls until the database holds count receipts, for at most about 5 s, then idles once
        // more so work that follows storing can finish.
        for (int i = 0; i < 100 && new EetDb().getReceipts(ctx).size() < count; i++) {
            idle(1);
        }
        idle(10);
        return new EetDb().getLastReceipt(ctx);
    }

    private String post(int port, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/ekasa/v1/receipt").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream os = connection.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int code = connection.getResponseCode();
        // HttpURLConnection throws from getInputStream on 4xx and 5xx codes, so the error stream
        // is read for those; the reply is the status code, a space and the body.
        try (InputStream is = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return code + " " + new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void saleIsPaidOnNexiNexoAndSoftpayFromTheScreenAndOnNexiFromTheRestApi() throws Exception {
        sellByCard("50");
        Receipt receipt = lastReceipt(1);
        // All 100 is paid by card, in the second payment field, and nothing in the first.
        assertEquals(100, receipt.getPaidBy1(), 0);
        assertEquals(0, receipt.getPaidBy0(), 0);
        assertTrue(receipt.getComment(), receipt.getComment().contains("MASTERCARD ************0842"));
        // Printing runs in the background; this waits up to 5 s for the first print job.
        for (int i = 0; i < 100 && printer.printed.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertTrue(printer.printed.get(0), printer.printed.get(0).contains("MASTERCARD"));

        NexoTerminal nexo = new NexoTerminal();
        PackageInfo paymentApp = new PackageInfo();
        paymentApp.packageName = "com.pc3k.p2pro.paymentapp"; // the nexo payment app on the device
        // Registers the package with the package manager before type 1 is chosen, so the device
        // appears to have that payment app.
        Shadows.shadowOf(ctx.getPackageManager()).installPackage(paymentApp);
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("cardTerminalType", "1").putString("nexoUrl", nexo.getUrl()).apply();
        try {
            sellByCard("30");
            runCardScreen(ActivityNexo.class);
            assertTrue(lastReceipt(2).getComment().contains("VISA 476173******0010"));
        } finally {
            nexo.stop();
        }

        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("cardTerminalType", "3").apply();
        sellByCard("20");
        runCardScreen(ActivitySoftpay.class);
        // 2 × 20 = 40, the amount the receipt comment starts with.
        assertTrue(lastReceipt(3).getComment().startsWith("Softpay 40.00 CZK"));

        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("cardTerminalType", "6").putString("nexoUrl", zvt.getAddress()).apply();
        // Port 0 lets the server bind any free port; getPort() below reads back the one it got.
        System.setProperty("api.port", "0");
        ServiceController<HttpServerService> server = Robolectric.buildService(HttpServerService.class).create();
        try {
            // One item at 12.5, paid wholly by card through the REST API; type 6 was restored
            // above, so the card details in the comment come from the local terminal server.
            String body = new JSONObject().put("paid_by_1", 12.5).put("items", new JSONArray()
                    .put(new JSONObject().put("name", "Čaj").put("amount", 1).put("price", 12.5).put("vat", 21))).toString();
            String reply = post(server.get().getPort(), body);
            assertTrue(reply, reply.startsWith("201"));
            assertTrue(new EetDb().getLastReceipt(ctx).getComment().contains("MASTERCARD ************0842"));
        } finally {
            server.destroy();
            System.clearProperty("api.port");
        }
    }

    @Test
    public void declinedOrBrokenPaymentLeavesNoReceiptAndSumupIsRefusedWithoutLicence() throws Exception {
        // The terminal server refuses the next payment; the dialog then shows Canceled and no
        // receipt is stored.
        zvt.refuse(10000, 0x6C);
        sellByCard("50");
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Canceled", message.getText().toString());
        assertTrue(new EetDb().getReceipts(ctx).isEmpty());

        zvt.hangUp(8000); // the terminal is gone in the middle of the payment
        sellByCard("40");
        message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("java.io.IOException: No response from terminal during payment", message.getText().toString());

        // The terminal's first reply starts with byte 0x2A followed by digit characters; the
        // parser reports it as an unknown BMP type and the sale stores nothing.
        zvt.sendFirst(new byte[]{0x2A, '1', '2', '3', '4', '5', '6', '7', '8', '9', '0', '1', '2', '3', '4', '5'});
        sellByCard("30");
        message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString(), message.getText().toString().contains("Unknown BMP type 2A"));
        assertTrue(new EetDb().getReceipts(ctx).isEmpty());

        // With type 2 the card choice is made again directly, without typing a line; it must end
        // with the licence message, no started screen and no receipt.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("cardTerminalType", "2").apply();
        main.findViewById(R.id.button_confirm).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ((DialogFragmentPayment) main.getSupportFragmentManager().findFragmentByTag("dialogPayment")).getDialog())
                .getListView().performItemClick(null, DialogFragmentPayment.PAYMENT_CARD, 0);
        ShadowLooper.idleMainLooper();
        message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(ctx.getString(R.string.Not_allowed_by_license), message.getText().toString());
        assertTrue(Shadows.shadowOf(main).getNextStartedActivity() == null && new EetDb().getReceipts(ctx).isEmpty());
    }

    @Test
    public void statusInformationOfTheTerminalIsRead() {
        // test() fills status, whose fields below hold result code 0, 3000 minor units in EUR and
        // a masked card number.
        Nexi nexi = new Nexi();
        nexi.test();
        assertEquals(0, nexi.status.resultCode);
        assertEquals(3000, nexi.status.amountMinorUnits);
        assertEquals("************0842", nexi.status.cardNumber);
        assertEquals("EUR", nexi.status.currency);
        assertEquals("MasterCard", nexi.status.cardTypeName);
        assertEquals("MASTERCARD", nexi.status.cardName);
        assertEquals("A0000000041010", nexi.status.applicationId);
    }
}
