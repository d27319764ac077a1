/*
 * Robolectric tests of the Slovak QR payment flow and of the payment-link and print-text helpers.
 * payByQr sells two coffees, picks QR in the payment dialog and builds the QrDisplayActivity from
 * the intent that ActivityMain started. This lets one test repeat the flow while it adds
 * preferences one at a time, and read which check the screen fails on. The second test calls
 * PaymentLink and QrUtils directly with fixed inputs and compares the strings they produce.
 */
package cz.calnora.eet.babisjevul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import sk.meldelor.qrpay_lib.QrDisplayActivity;
import sk.meldelor.qrpay_lib.QrUtils;
import sk.meldelor.qrpay_lib.TransactionListActivity;
import sk.meldelor.qrpay_lib.database.TransactionEntity;
import sk.meldelor.qrpay_lib.kverkom.PaymentLink;
import standin.Paper;

@RunWith(RobolectricTestRunner.class)
public class QrPaymentTest {
    private final Application ctx = RuntimeEnvironment.getApplication();
    private ActivityMain main;

    @Before
    public void setUp() {
        // Sets the Slovak state with the "qr" preference on, the setting under which the payment
        // dialog below is expected to list QR.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("state", Configuration.STATE_SK).putBoolean("qr", true).apply();
        // Built once per test, and payByQr reuses it for each attempt.
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        Paper.lines.clear();
    }

    /**
     * Ten rounds of a 30 ms sleep plus looper idling give work posted from background threads time
     * to reach the main thread.
     */
    private static void idle() throws Exception {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            ShadowLooper.idleMainLooper();
        }
    }

    /** A sale paid by QR in the payment question; the QR screen that it opens. */
    private QrDisplayActivity payByQr() throws Exception {
        // A price of 2.50 with quantity 2 is why the QR screen's title must read 5.00 €.
        ActivityMainTest.enterLine(main, 0, "Káva", "2.50", "2");
        main.findViewById(R.id.button_confirm).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ((DialogFragmentPayment) main.getSupportFragmentManager().findFragmentByTag("dialogPayment")).getDialog())
                .getListView().performItemClick(null, 1, 0); // cash, QR
        // The dialog's click handler starts the QR screen, and idling delivers that start so
        // getNextStartedActivity can return its intent.
        ShadowLooper.idleMainLooper();
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        // Robolectric records started activities without launching them, so the QR screen is built
        // here from the recorded intent.
        QrDisplayActivity qr = Robolectric.buildActivity(QrDisplayActivity.class, intent).setup().get();
        idle();
        assertEquals("5.00 €", ((TextView) qr.findViewById(sk.meldelor.qrpay_lib.R.id.tvTitle)).getText().toString());
        return qr;
    }

    private static String subtitle(Activity qr) {
        return ((TextView) qr.findViewById(sk.meldelor.qrpay_lib.R.id.tvSubtitle)).getText().toString();
    }

    @Test
    public void qrScreenRefusesWithoutIbanCreditorOrLicenceAndTheTransactionIsListed() throws Exception {
        // Registers a USB device as attached. Once the screen's checks fail, the test expects a
        // picture command for it to be recorded in Paper.lines.
        UsbDevice hub = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x303A, 0x4001, 2, 0, 0, "Hemi", "Hub", "1.0",
                new UsbConfiguration[0], "1", false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Default());
        Shadows.shadowOf((UsbManager) ctx.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(hub, true);

        // With no IBAN stored, the screen stops at its first check. Each preference added below
        // moves the failure one step on, from IBAN to corporation to licence.
        assertEquals(ctx.getString(sk.meldelor.qrpay_lib.R.string.Invalid_IBAN), subtitle(payByQr()));
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("iban", "SK31 1200 0000 1987 4263 7541").apply();
        assertEquals(ctx.getString(sk.meldelor.qrpay_lib.R.string.Missing_corporation), subtitle(payByQr()));
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("corporation", "Firma s.r.o.").apply();
        QrDisplayActivity qr = payByQr();
        assertEquals(ctx.getString(sk.meldelor.qrpay_lib.R.string.License_invalid), subtitle(qr));
        assertTrue(Paper.lines.toString(), Paper.lines.contains("AT+PIC_DISPLAY=9999,1")); // the hub shows the error picture

        // Cancelling must finish the screen with RESULT_CANCELED and register no receipt, because
        // the sale was never paid.
        qr.findViewById(sk.meldelor.qrpay_lib.R.id.btnCancel).performClick();
        idle();
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(qr).getResultCode());
        assertTrue(new EetDb().getReceipts(ctx).isEmpty()); // not paid, not registered

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_qr_transactions));
        TransactionListActivity list = Robolectric.buildActivity(TransactionListActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView recycler = list.findViewById(sk.meldelor.qrpay_lib.R.id.recycler_view_transactions);
        // The RecyclerView needs a measure and layout pass before it creates view holders. Without
        // it, findViewHolderForAdapterPosition would find nothing to click.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        // Three QR screens were opened but only one transaction is listed. Its detail below names
        // the corporation and the licence error, so it is the third attempt.
        assertEquals(1, recycler.getAdapter().getItemCount());
        recycler.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowLooper.idleMainLooper();
        TransactionListActivity.DetailDialog detail = (TransactionListActivity.DetailDialog) list.getSupportFragmentManager().findFragmentByTag("detail");
        String text = ((TextView) detail.getView().findViewById(sk.meldelor.qrpay_lib.R.id.text)).getText().toString();
        assertTrue(text, text.contains("Firma s.r.o.") && text.contains(ctx.getString(sk.meldelor.qrpay_lib.R.string.License_invalid)));
    }

    @Test
    public void paymentLinksAndPrintTexts() {
        // Version "CZ" yields a short payment string instead of a URL. The IBAN loses its spaces
        // and is upper-cased, 1250 becomes AM:12.50 in CZK, and spaces in the message turn into
        // "+".
        assertEquals("SPD*1.0*ACC:CZ6508000000192000145399*AM:12.50*CC:CZK*X-VS:2025000001*PT:IP*MSG:Platba+dokladu+7.*",
                PaymentLink.create("payme.sk", "CZ", "cz65 0800 0000 1920 0014 5399", 1250, "2025000001", null, "Platba dokladu 7."));
        // Version "2.0" uses the /2/m/PME path. 500 becomes 5.00 EUR, the slash in "A/1" is
        // escaped as %2F, and diacritics are dropped, so "Zelená" appears as "Zelena".
        assertEquals("https://payme.sk/2/m/PME?IBAN=SK3112000000198742637541&AM=5.00&CC=EUR&PI=A%2F1&CN=Firma+Zelena&MSG=Kava",
                PaymentLink.create("payme.sk", "2.0", "SK31 1200 0000 1987 4263 7541", 500, "A/1", "Firma Zelená", "Káva"));
        // Version "1.3" puts V=1 in the query, and the empty payment identifier leaves no PI
        // parameter between CC and CN.
        assertTrue(PaymentLink.create("payme.sk", "1.3", "SK31", 100, "", "F", null).startsWith("https://payme.sk/?V=1&IBAN=SK31&AM=1.00&CC=EUR&CN=F"));
        // Reserved URL characters in names and messages are percent-escaped: & as %26, # as %23, =
        // as %3D and % as %25.
        assertTrue(PaymentLink.create("payme.sk", "2.0", "SK31", 100, "", "Novák & syn", "Káva #7 = 50%")
                .endsWith("&CN=Novak+%26+syn&MSG=Kava+%237+%3D+50%25"));

        TransactionEntity t = new TransactionEntity(0, 0, 1250, true, "2.0", "SK31", "123456789012345678901234", "https://payme.sk/x",
                null, "Firma", "2020123456", null, null, 0);
        // Printed at width 31, the 24-digit transaction id does not fit beside its label and wraps
        // after 19 digits.
        String receipt = QrUtils.generatePrintReceipt(31, t);
        assertTrue(receipt, receipt.contains("DOKLAD O NEPOTVRDENÍ") && receipt.contains("DIČ        : 2020123456")
                && receipt.contains("Transakcia : 1234567890123456789\n01234"));
        // Status 1 switches the heading from the unconfirmed document to QR PLATBA, and a null DIČ
        // drops that line entirely.
        t.status = 1;
        t.dic = null;
        receipt = QrUtils.generatePrintReceipt(31, t);
        assertTrue(receipt, receipt.contains("QR PLATBA") && !receipt.contains("DIČ"));
        // The amount 1250 prints as 12.50 € with Slovak text, and the "{l}", "{s}" and "{c}" marks
        // stay in the returned text.
        assertEquals("{l}     12.50 €\n{s}{c}Načítajte QR kód na platbu ...\n", QrUtils.generatePrintQR(31, t));
        // Version "CZ" switches both the currency to Kč and the wording to Czech, in the QR text
        // and in the receipt alike.
        t.version = "CZ";
        assertEquals("{l}     12.50 Kč\n{s}{c}Načtěte QR kód pro platbu ...\n", QrUtils.generatePrintQR(31, t));
        receipt = QrUtils.generatePrintReceipt(31, t);
        assertTrue(receipt, receipt.contains("Částka     : 12.50 Kč\n") && receipt.contains("Transakce  : "));
    }
}
