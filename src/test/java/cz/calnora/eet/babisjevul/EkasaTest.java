/*
 * Exercises the Slovak receipt flow end to end. setUp writes an identity XML and a PKCS#12
 * certificate into a chdu folder under the app's files directory, points preferences at them and
 * at a local printer server, and routes eKasa requests to a local server through a system
 * property. Sales and special receipts are driven through the UI, and waitForSender polls the
 * progress dialog until sending ends. The stored receipt is then read from the database and
 * compared with the receipt ids the eKasa server handed out, in order. Further tests cover offline
 * storage and resending, a cash machine deposit, typed and scanned invoices, and the dialog's
 * input checks.
 */
package cz.calnora.eet.babisjevul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import standin.CashmaticServer;
import standin.EkasaServer;
import standin.PrinterServer;

@RunWith(RobolectricTestRunner.class)
public class EkasaTest {
    /**
     * The register's identity: its Ico, DIC and IC DPH, and the cash register code that receipts
     * carry as their device id; the invoice test compares scanned codes with this Ico.
     */
    private static final String IDENTITY = "<Identity><Dic>2020123456</Dic><Ico>12345678</Ico><IcDph>SK2020123456</IcDph>"
            + "<CorporateBodyFullName>Firma s.r.o.</CorporateBodyFullName><OrganizationUnitName>Predajňa</OrganizationUnitName>"
            + "<CashRegisterCode>88812345678900001</CashRegisterCode><CashRegisterType>PORTABLE</CashRegisterType></Identity>";

    private final Application ctx = RuntimeEnvironment.getApplication();
    private EkasaServer ekasa;
    private PrinterServer printer;
    private ActivityMain activity;

    @Before
    public void setUp() throws Exception {
        ekasa = new EkasaServer();
        printer = new PrinterServer();
        System.setProperty("ekasa.url", ekasa.getUrl());
        File chdu = new File(ctx.getFilesDir(), "chdu"); // the CHDU as the register sees it
        chdu.mkdirs();
        Files.write(new File(chdu, "identity.xml").toPath(), IDENTITY.getBytes(StandardCharsets.UTF_8));
        // Files.copy throws when the target exists, so this needs a chdu folder without auth.p12
        // at the start of each test.
        Files.copy(getClass().getResourceAsStream("/sk.p12"), new File(chdu, "auth.p12").toPath());
        // Slovak state, the two file paths, the certificate password and the printer address, set
        // before setup() so the activity reads them on creation.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("state", Configuration.STATE_SK)
                .putString("identityChduFile", chdu + "/identity.xml").putString("authChduFile", chdu + "/auth.p12")
                .putString("certPassword", "heslo1234").putString("netPrinter", printer.getAddress()).apply();
        activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        ekasa.stop();
        printer.stop();
        System.clearProperty("ekasa.url");
    }

    private void waitForSender() throws Exception {
        ShadowLooper.idleMainLooper(); // a dialog's button hands the click on through the looper
        // The latest dialog after the click is taken as the sending progress; the loop waits at
        // most 300 × 50 ms = 15 s for it to close.
        Dialog progress = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 300 && progress.isShowing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    private Receipt sell() throws Exception {
        // 2 × 2.50 + 1 × 1.80 = 6.80, the sum the first test asserts.
        ActivityMainTest.enterLine(activity, 0, "Káva", "2.50", "2");
        ActivityMainTest.enterLine(activity, 1, "Čaj", "1.80", "1");
        activity.findViewById(R.id.button_confirm).performClick();
        waitForSender();
        return new EetDb().getLastReceipt(ctx);
    }

    /** Chooses the special receipt of the type in the menu's list; returns its dialog. */
    private AlertDialog openSpecial(int type) {
        // The list position clicked equals the TYPE_ constant, so the constants double as
        // positions in the menu's list; that list is an appcompat dialog, while the special
        // receipt is a framework AlertDialog.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_special));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, type, type);
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ((DialogFragmentEkasaSpecialReceipt) activity.getSupportFragmentManager().findFragmentByTag("dialogSpecial")).getDialog();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static boolean isOkEnabled(AlertDialog dialog) {
        return dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled();
    }

    @Test
    public void saleIsRegisteredWithEkasaStoredAndPrinted() throws Exception {
        Receipt receipt = sell();

        // The first id the server issued is the one stored with the receipt.
        assertEquals(ekasa.receiptIds.get(0), receipt.getReceiptId());
        // The OKP is five groups of eight lowercase hex digits joined by hyphens.
        assertTrue(receipt.getOkp(), receipt.getOkp().matches("([0-9a-f]{8}-){4}[0-9a-f]{8}"));
        assertEquals(6.8, receipt.getSum(), 0.001);
        // The device id comes from CashRegisterCode in the identity file.
        assertEquals("88812345678900001", receipt.getDeviceId());
        for (int i = 0; i < 100 && printer.printed.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(1, printer.printed.size());
        assertTrue(printer.printed.get(0), printer.printed.get(0).contains(receipt.getOkp()));
        // The sale used number 1, so the next is 2.
        assertEquals("2", Configuration.getNextReceiptNumber(ctx));
    }

    @Test
    public void withoutEkasaReceiptsAreStoredOfflineAndSentFromTheBrowserOrWhenEkasaIsBack() throws Exception {
        // %05d makes the first number 00001.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("receiptNumberFormat", "%05d").apply();
        // With the server down the sale still stores a receipt with an OKP but no receipt id, and
        // the progress dialog closes.
        ekasa.stop();
        Receipt offline = sell();
        assertEquals("00001", offline.getNumber());
        assertNotNull(offline.getOkp());
        assertNull(offline.getReceiptId());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A second offline sale; it becomes the newest receipt, the one the browser opens at
        // position 0.
        Receipt resent = sell();

        // The new server starts with an empty id list, and its URL replaces the stopped one.
        ekasa = new EkasaServer();
        System.setProperty("ekasa.url", ekasa.getUrl());
        DialogFragmentReceipts browser = ReceiptsTest.browse(activity, 0); // the newest
        View resend = browser.getDialog().findViewById(R.id.button_resend);
        assertTrue(resend.isEnabled());
        Dialog browserDialog = ShadowDialog.getLatestDialog();
        resend.performClick();
        // Resending opens a new dialog with the result; the loop waits up to 5 s for it to replace
        // the browser's dialog.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == browserDialog; i++) { // until the result shows
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // The resent receipt got the new server's first id, the result dialog shows it, and resend
        // is off once the receipt has an id.
        assertEquals(ekasa.receiptIds.get(0), new EetDb().getReceiptById(ctx, resent.getId()).getReceiptId());
        assertEquals(ekasa.receiptIds.get(0), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(resend.isEnabled());

        // An online sale also sends the older offline receipt in the background, after this sale,
        // so the three ids belong to the resend, the sale and the backlog, in that order.
        sell();
        Receipt sent = new EetDb().getReceiptById(ctx, offline.getId());
        for (int i = 0; i < 100 && sent.getReceiptId() == null; i++) { // sent in the background
            Thread.sleep(50);
            sent = new EetDb().getReceiptById(ctx, offline.getId());
        }
        assertEquals(3, ekasa.receiptIds.size());
        assertEquals(ekasa.receiptIds.get(2), sent.getReceiptId());
    }

    @Test
    public void depositThroughCashmaticAndWithdrawAreRegistered() throws Exception {
        // A local cash machine server that takes the given user name and password.
        CashmaticServer cashmatic = new CashmaticServer("cashmatic", "admin");
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("isCashmatic", true)
                .putString("cashmaticHost", cashmatic.getHost()).apply();
        try {
            // With the machine enabled, choosing a deposit also starts the machine screen, whose
            // intent is read next.
            AlertDialog deposit = openSpecial(DialogFragmentEkasaSpecialReceipt.TYPE_DEPOSIT);
            Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
            ActivityCashmatic machine = Robolectric.buildActivity(ActivityCashmatic.class, intent).setup().get();
            // In the machine screen's content view, child 0 shows the counted amount and child 1
            // ends counting.
            ViewGroup layout = (ViewGroup) ((ViewGroup) machine.findViewById(android.R.id.content)).getChildAt(0);
            TextView counted = (TextView) layout.getChildAt(0);
            // Waits up to 2 s (100 × 20 ms) for the screen to show its first count before money is
            // inserted.
            for (int i = 0; i < 100 && counted.getText().length() == 0; i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            // 20 + 0.5 = 20.50, the amount the deposit field receives through the screen's result.
            cashmatic.insert(20, 1);
            cashmatic.insert(0.5, 1);
            layout.getChildAt(1).performClick();
            for (int i = 0; i < 100 && !machine.isFinishing(); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            Shadows.shadowOf(activity).receiveResult(intent, Shadows.shadowOf(machine).getResultCode(), Shadows.shadowOf(machine).getResultIntent());
            ShadowLooper.idleMainLooper();
            assertEquals("20.50", ((EditText) deposit.findViewById(R.id.editText_amount)).getText().toString());
            deposit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitForSender();
            Receipt receipt = new EetDb().getLastReceipt(ctx);
            // A deposit is stored as type 16 with the counted 20.5.
            assertEquals(16, receipt.getType());
            assertEquals(20.5, receipt.getSum(), 0);
            assertEquals(ekasa.receiptIds.get(0), receipt.getReceiptId());
            assertNotNull(receipt.getOkp());
        } finally {
            cashmatic.stop();
        }

        // Without the machine the withdraw dialog takes a typed amount; a withdrawal of 5 is
        // stored as type 17 with sum -5.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("isCashmatic", false).apply();
        AlertDialog withdraw = openSpecial(DialogFragmentEkasaSpecialReceipt.TYPE_WITHDRAW);
        type(withdraw, R.id.editText_amount, "5");
        withdraw.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForSender();
        Receipt receipt = new EetDb().getLastReceipt(ctx);
        assertEquals(17, receipt.getType());
        assertEquals(-5, receipt.getSum(), 0);
        assertEquals(ekasa.receiptIds.get(1), receipt.getReceiptId());
        for (int i = 0; i < 100 && printer.printed.size() < 2; i++) {
            Thread.sleep(50);
        }
        // Waits a little longer after two prints so that a third, duplicate print would still be
        // counted.
        Thread.sleep(200);
        assertEquals(2, printer.printed.size()); // each printed once, with its OKP
        assertTrue(printer.printed.get(1), printer.printed.get(1).contains(receipt.getOkp()));
    }

    private static byte[] cameraFrame(String code) throws Exception { // NV21, 640 x 480 as the camera's preview
        // NV21 holds a 640 × 480 luma plane followed by interleaved chroma at half that size:
        // 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // Luma 0xff everywhere and neutral 0x80 chroma make a plain white frame.
        Arrays.fill(frame, (byte) 0xff);
        Arrays.fill(frame, 640 * 480, frame.length, (byte) 0x80);
        if (code != null) {
            // The 400 × 400 code is centred, (640 − 400) / 2 = 120 columns and (480 − 400) / 2 =
            // 40 rows in; each dark module sets luma to 0.
            BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 400, 400);
            for (int y = 0; y < 400; y++) {
                for (int x = 0; x < 400; x++) {
                    if (qr.get(x, y)) frame[(y + 40) * 640 + x + 120] = 0;
                }
            }
        }
        return frame;
    }

    @Test
    public void invoiceIsRegisteredWithItsAmountAlsoFromTheCameraAndAForeignQrInvoiceIsRefused() throws Exception {
        AlertDialog invoice = openSpecial(DialogFragmentEkasaSpecialReceipt.TYPE_INVOICE);
        type(invoice, R.id.editText_amount, "84,30"); // the decimal comma that the field takes
        type(invoice, R.id.editText_invoiceNumber, "FV-2026/0417");
        invoice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForSender();
        Receipt receipt = new EetDb().getLastReceipt(ctx);
        // An invoice is stored as type 19 with its number, and the comma amount becomes 84.3.
        assertEquals(19, receipt.getType());
        assertEquals("FV-2026/0417", receipt.getInvoiceNumber());
        assertEquals(84.3, receipt.getSum(), 0);
        assertEquals(ekasa.receiptIds.get(0), receipt.getReceiptId());

        AlertDialog scanned = openSpecial(DialogFragmentEkasaSpecialReceipt.TYPE_INVOICE_QR);
        Intent scan = Shadows.shadowOf(activity).getNextStartedActivity();
        // Granted before the scanner is built, since it opens the camera.
        Shadows.shadowOf(ctx).grantPermissions(Manifest.permission.CAMERA);
        ActivityBarcodeScanner scanner = Robolectric.buildActivity(ActivityBarcodeScanner.class, scan).setup().get();
        SurfaceView preview = (SurfaceView) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        scanner.surfaceCreated(preview.getHolder()); // the window gives the preview its surface
        ShadowCamera camera = Shadows.shadowOf(scanner.camera);
        assertTrue(camera.isPreviewing());
        // A frame without a code leaves the scanner open; one with a code finishes it at once.
        camera.invokePreviewCallback(cameraFrame(null));
        assertFalse(scanner.isFinishing());
        // The code text is an Ico, an invoice number and an amount separated by spaces; this Ico
        // matches the identity, so the number and amount go into the fields.
        camera.invokePreviewCallback(cameraFrame("12345678 FV-2026/0418 45.60"));
        assertTrue(scanner.isFinishing());
        Shadows.shadowOf(activity).receiveResult(scan, Shadows.shadowOf(scanner).getResultCode(), Shadows.shadowOf(scanner).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals("FV-2026/0418", ((EditText) scanned.findViewById(R.id.editText_invoiceNumber)).getText().toString());
        assertEquals("45.60", ((EditText) scanned.findViewById(R.id.editText_amount)).getText().toString());
        scanned.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForSender();
        assertEquals(45.6, new EetDb().getLastReceipt(ctx).getSum(), 0);

        openSpecial(DialogFragmentEkasaSpecialReceipt.TYPE_INVOICE_QR);
        scan = Shadows.shadowOf(activity).getNextStartedActivity();
        // A code with another Ico, delivered straight as the scanner's result, is refused with a
        // warning that starts with that Ico.
        Shadows.shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("code", "87654321 FA/00/00001 100,00"));
        ShadowLooper.idleMainLooper();
        TextView warning = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("87654321 - " + ctx.getString(R.string.ICO_does_not_match), warning.getText().toString());
    }

    @Test
    public void specialReceiptDialogEnablesOkOnlyForValidValues() {
        AlertDialog invoice = openSpecial(DialogFragmentEkasaSpecialReceipt.TYPE_INVOICE);
        type(invoice, R.id.editText_amount, "120");
        // 49 characters pass; 50 already fail.
        type(invoice, R.id.editText_invoiceNumber, "1234567890123456789012345678901234567890123456789"); // 49
        assertTrue(isOkEnabled(invoice));
        type(invoice, R.id.editText_invoiceNumber, "12345678901234567890123456789012345678901234567890"); // 50
        assertFalse(isOkEnabled(invoice));
        // A tab character makes the number invalid.
        type(invoice, R.id.editText_invoiceNumber, "FA\t1");
        assertFalse(isOkEnabled(invoice));
        type(invoice, R.id.editText_invoiceNumber, "FA1");
        // Just over ten million is refused even with a valid number.
        type(invoice, R.id.editText_amount, "10000000.01");
        assertFalse(isOkEnabled(invoice));
        invoice.dismiss();

        AlertDialog paragon = openSpecial(DialogFragmentEkasaSpecialReceipt.TYPE_PARAGON);
        type(paragon, R.id.editText_issueDate, "15.3.2025");
        type(paragon, R.id.editText_issueTime, "11:41");
        // The paragon number must lie in 1 to 4294967295, the largest unsigned 32-bit value; 0 and
        // 4294967296 are refused.
        type(paragon, R.id.editText_paragonNumber, "0");
        assertFalse(isOkEnabled(paragon));
        type(paragon, R.id.editText_paragonNumber, "4294967295");
        assertTrue(isOkEnabled(paragon));
        type(paragon, R.id.editText_paragonNumber, "4294967296");
        assertFalse(isOkEnabled(paragon));
        paragon.dismiss();

        AlertDialog customer = openSpecial(DialogFragmentEkasaSpecialReceipt.TYPE_CUSTOMER);
        ((RadioButton) customer.findViewById(R.id.radioButton_icDph)).setChecked(true);
        // With IC DPH chosen the id must carry the SK prefix, so the bare digits are refused.
        type(customer, R.id.editText_customerId, "2020123456");
        assertFalse(isOkEnabled(customer));
        type(customer, R.id.editText_customerId, "SK2020123456");
        assertTrue(isOkEnabled(customer));
    }
}
