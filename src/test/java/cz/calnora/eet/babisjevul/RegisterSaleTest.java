/*
 * Robolectric end-to-end tests of registering a sale from ActivityMain. The receipt is sent to
 * EET, or to RMS in the Hungarian state, or through another register's REST API. It is then stored
 * with its items, printed on a network printer, posted to a back office, mailed as a PDF and saved
 * as text. setUp starts EetServer, PrinterServer and BackofficeServer and points the preferences
 * at them, and each test builds its own activity and calls sell. Printing, back-office posting and
 * resends finish on other threads, so their results are polled with short sleeps.
 */
package cz.calnora.eet.babisjevul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.BackofficeServer;
import standin.EetServer;
import standin.PrinterServer;
import standin.RmsServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterSaleTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private EetServer eet;
    private PrinterServer printer;
    private BackofficeServer backoffice;

    @Before
    public void setUp() throws Exception {
        ActivityMainTest.forgetSharedFolders();
        eet = new EetServer();
        printer = new PrinterServer();
        backoffice = new BackofficeServer();
        System.setProperty("eet.url", eet.getUrl());
        // Back-office posting goes to the custom URL with "/receipts" appended.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("state", Configuration.STATE_CZ)
                .putString("netPrinter", printer.getAddress()).putBoolean("isBackoffice", true)
                .putBoolean("isBackofficeCustomUrl", true).putString("backofficeUrl", backoffice.getUrl() + "/receipts").apply();
    }

    @After
    public void tearDown() throws Exception {
        eet.stop();
        printer.stop();
        backoffice.stop();
        System.clearProperty("eet.url");
    }

    /** Types two lines, confirms and waits until the sender has finished. */
    private Receipt sell(ActivityMain activity) throws Exception {
        // The two lines total 2 × 50 + 1 × 30 = 130.
        ActivityMainTest.enterLine(activity, 0, "Káva", "50", "2");
        ActivityMainTest.enterLine(activity, 1, "Čaj", "30", "1");
        activity.findViewById(R.id.button_confirm).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // Waits up to 15 seconds for the sending progress dialog to close.
        for (int i = 0; i < 300 && progress.isShowing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return new EetDb().getLastReceipt(ctx);
    }

    @Test
    public void confirmedReceiptIsRegisteredStoredPrintedAndNumbered() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("saveReceipts", true)
                .putBoolean("mailReceipts", true).apply();
        // Gives getExternalMediaDirs a directory, which the mailed PDF is checked in below.
        ShadowEnvironment.addExternalDir("sdcard"); // the device's external storage
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();

        Receipt receipt = sell(activity);
        // The first receipt in an empty database gets number "1".
        assertEquals("1", receipt.getNumber());
        assertEquals(130, receipt.getSum(), 0);
        assertEquals(eet.fiks.get(0), receipt.getFik());
        // The BKP must be five groups of eight upper-case hex digits joined by hyphens.
        assertTrue(receipt.getBkp().matches("([0-9A-F]{8}-){4}[0-9A-F]{8}"));
        // With a FIK received, no PKP is kept on the receipt.
        assertNull(receipt.getPkp());
        // Both entered lines are stored as items of type 0 under the receipt.
        assertEquals(2, new EetDb().getItemsByTypeAndParentId(ctx, 0, receipt.getId()).size());
        for (int i = 0; i < 100 && printer.printed.isEmpty(); i++) {
            Thread.sleep(50);
        }
        String printed = printer.printed.get(0);
        // The printout has "Kava" without the accent, the sum 130 in local format, and the first
        // 19 characters of the FIK.
        assertTrue(printed, printed.contains("Kava") && printed.contains(Reports.formatLoc(130)) && printed.contains(receipt.getFik().substring(0, 19)));
        // After the sale, the entry list is back to a single line.
        assertEquals(1, activity.getItems().size());
        for (int i = 0; i < 100 && backoffice.receipts.isEmpty(); i++) {
            Thread.sleep(50);
        }
        // The back office receives JSON carrying the same FIK and BKP.
        assertEquals(receipt.getFik(), backoffice.receipts.get(0).getString("fik"));
        assertEquals(receipt.getBkp(), backoffice.receipts.get(0).getString("bkp"));
        // The mail is a chooser whose EXTRA_INTENT is an ACTION_SEND with the PDF attached as its
        // stream.
        Intent mail = Shadows.shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertNotNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(new java.io.File(ctx.getExternalMediaDirs()[0], "uctenka.pdf").length() > 0);
        // The text copy keeps the diacritics that the printout drops.
        String saved = new String(java.nio.file.Files.readAllBytes(new java.io.File(Configuration.getStoragePath(ctx, true),
                "receipt_" + cz.calnora.Utils.getFileTimestamp(receipt.getDatetime()) + "_1.txt").toPath()));
        assertTrue(saved, saved.contains("Káva"));

        // Numbering continues from the previous sale.
        assertEquals("2", sell(activity).getNumber());
    }

    @Test
    public void withoutEetTheReceiptKeepsItsPkpAndTheWarningIsShown() throws Exception {
        // With the server stopped, sending fails and the warning carries error code -1.
        eet.stop();
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();

        Receipt receipt = sell(activity);
        assertNull(receipt.getFik());
        // Without a FIK, the PKP stays on the stored receipt.
        assertNotNull(receipt.getPkp());
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        String message = ((TextView) warning.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.startsWith("EET server hlásí chybu -1"));
        warning.dismiss();

        eet = new EetServer();
        System.setProperty("eet.url", eet.getUrl());
        // Another sale is made once the server is back, after which the earlier receipt is
        // expected to gain a FIK.
        sell(activity);
        Receipt resent = new EetDb().getReceiptById(ctx, receipt.getId());
        for (int i = 0; i < 100 && resent.getFik() == null; i++) { // the resend runs in the background
            Thread.sleep(50);
            resent = new EetDb().getReceiptById(ctx, receipt.getId());
        }
        // The assertion expects index 1, so the resent receipt gets the second FIK the new server
        // issued. Once it arrives, its PKP is cleared.
        assertEquals(eet.fiks.get(1), resent.getFik());
        assertNull(resent.getPkp());

        // Only the generic message prefix is checked here, not the -1 code seen when the server
        // was stopped.
        eet.outage = "Service Unavailable"; // not the SOAP answer
        receipt = sell(activity);
        assertNull(receipt.getFik());
        warning = ShadowDialog.getLatestDialog();
        message = ((TextView) warning.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, warning.isShowing() && message.startsWith("EET server hlásí chybu"));
    }

    @Test
    public void hungarianReceiptGetsTheSystemIdentifierOfRmsAndIsVerified() throws Exception {
        RmsServer rms = new RmsServer();
        // The RMS client reads its address from this property, which is cleared in finally.
        System.setProperty("rms.url", rms.getUrl());
        try {
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("state", Configuration.STATE_HU).apply();
            ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
            sell(activity); // without a certificate: only stored, and printed without a receipt ID
            for (int i = 0; i < 100 && printer.printed.isEmpty(); i++) {
                Thread.sleep(50);
            }
            // Without a certificate, the printout has no "UID" line.
            assertTrue(printer.printed.get(0), printer.printed.get(0).contains("Kava") && !printer.printed.get(0).contains("UID"));

            // The certificate is stored base64-encoded in preferences, together with its password.
            byte[] certificate = getClass().getResourceAsStream("/hu.p12").readAllBytes();
            PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                    .putString("certData", java.util.Base64.getEncoder().encodeToString(certificate))
                    .putString("certPassword", "hu123456").apply();
            Receipt receipt = sell(activity);
            // In this state, getFik holds the identifier that RmsServer issued.
            assertTrue(rms.identifiers.contains(receipt.getFik()));
            for (int i = 0; i < 100 && printer.printed.size() < 2; i++) {
                Thread.sleep(50);
            }
            // The printout carries "UID " followed by the first 19 characters of the receipt ID.
            assertTrue(printer.printed.get(1).contains("UID " + receipt.getReceiptId().substring(0, 19)));
            // The status, ICO and cash register type are stored on the receipt as well.
            assertEquals("TELJESEN_SIKERES", receipt.getStatus());
            assertEquals("ET12345678", receipt.getIco());
            assertEquals("RMS-POS_1.0", receipt.getCashRegisterType());
        } finally {
            rms.stop();
            System.clearProperty("rms.url");
        }
    }

    @Test
    public void apiClientPostsTheReceiptToTheOtherRegisterAndStoresItsAnswer() throws Exception {
        // the other register: this app's REST API server
        System.setProperty("api.port", "0");
        // Port 0 lets the server pick a free port, which getPort reads back to build apiUrl.
        ServiceController<HttpServerService> server = Robolectric.buildService(HttpServerService.class).create();
        try {
            // In API client mode, the sale goes to the other register's /ekasa/v1 API, and
            // isSaveApiReceipts keeps its answer locally.
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("isApiClient", true)
                    .putBoolean("isSaveApiReceipts", true).putString("apiUrl", "http://127.0.0.1:" + server.get().getPort() + "/ekasa/v1").apply();
            ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();

            Receipt receipt = sell(activity);
            // Both registers share one database here, and the other register's receipt is stored
            // just before the client's copy, hence the id one lower.
            Receipt registered = new EetDb().getReceiptById(ctx, receipt.getId() - 1); // stored by the other register
            assertEquals(130, registered.getSum(), 0);
            assertEquals(eet.fiks.get(0), registered.getFik());
            // The client's copy takes its number and time from the other register's answer.
            assertEquals(registered.getNumber(), receipt.getNumber());
            assertEquals(registered.getDatetime(), receipt.getDatetime());
        } finally {
            // Destroyed in finally so this runs even when an assertion fails.
            server.destroy();
            System.clearProperty("api.port");
        }
    }
}
