/*
 * Robolectric tests of the receipt browser reached from the main menu: paging between stored
 * receipts, a printed copy behind a PIN, PDF sharing, saving as text, storno, and resending a
 * receipt that lacks a FIK. setUp starts an EetServer and a PrinterServer and stores the PINs 1234
 * and 5678, with separate PIN settings for the copy and for the storno. The helpers sell through
 * ActivityMain, open the browser at a list position, and press buttons or enter PINs in its
 * dialogs, idling the main looper after each step.
 */
package cz.calnora.eet.babisjevul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import standin.EetServer;
import standin.PrinterServer;

@RunWith(RobolectricTestRunner.class)
public class ReceiptsTest {
    private final Application ctx = RuntimeEnvironment.getApplication();
    private EetServer eet;
    private PrinterServer printer;
    private ActivityMain main;

    @Before
    public void setUp() throws Exception {
        ActivityMainTest.forgetSharedFolders();
        eet = new EetServer();
        printer = new PrinterServer();
        System.setProperty("eet.url", eet.getUrl());
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("state", Configuration.STATE_CZ)
                .putString("netPrinter", printer.getAddress()).putString("pin", "1234").putString("pinOperator", "5678")
                .putString("pinTypeForPrintCopy", "1").putString("pinTypeForStornoReceipt", "2").apply();
        // The activity is built after the preferences are written, so it starts with the printer
        // and the PINs in place.
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        eet.stop();
        printer.stop();
        System.clearProperty("eet.url");
    }

    private static void waitForDialog() throws Exception {
        ShadowLooper.idleMainLooper();
        // The newest dialog is the sending progress, and the loop waits up to 300 × 50 ms for it
        // to close.
        Dialog progress = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 300 && progress.isShowing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    private Receipt sell(String price) throws Exception {
        ActivityMainTest.enterLine(main, 0, "Káva", price, "2");
        main.findViewById(R.id.button_confirm).performClick();
        waitForDialog();
        // Read back from the database, so it carries the FIK and the number the sender stored.
        return new EetDb().getLastReceipt(ctx);
    }

    /** The browser from the main menu, with the receipt at position chosen. */
    static DialogFragmentReceipts browse(ActivityMain main, int position) {
        // The menu only starts ActivityReceipts, which is then built here from the recorded
        // intent.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_receipts));
        ActivityReceipts receipts = Robolectric.buildActivity(ActivityReceipts.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        // The receipt list is taken as the first child of the activity's content view.
        ListView list = (ListView) ((ViewGroup) receipts.findViewById(android.R.id.content)).getChildAt(0);
        // Clicking a row opens the DialogFragmentReceipts browser at that receipt.
        list.performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
        return (DialogFragmentReceipts) receipts.getSupportFragmentManager().findFragmentByTag("dialogReceipts");
    }

    private static void click(DialogFragmentReceipts browser, int button) {
        browser.getDialog().findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void enterPin(DialogFragmentReceipts browser, String pin) {
        // The PIN dialog is taken to be the last fragment added to the browser's parent fragment
        // manager.
        AlertDialog dialog = (AlertDialog) ((DialogFragmentPin) browser.getParentFragmentManager().getFragments()
                .get(browser.getParentFragmentManager().getFragments().size() - 1)).getDialog();
        ActivityMainTest.findEditText(dialog.getWindow().getDecorView()).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void waitForPrints(int count) throws Exception {
        // Polls for up to five seconds, then waits another 100 ms so that a print still being
        // written can finish.
        for (int i = 0; i < 100 && printer.printed.size() < count; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(100);
    }

    @Test
    public void browserPagesPrintsACopyBehindThePinSavesAndStornosAReceipt() throws Exception {
        // The first sale totals 2 × 50 = 100, and the one below totals 2 × 30 = 60.
        Receipt first = sell("50");
        sell("30");
        waitForPrints(2);
        // Position 1 is the first sale: the pager starts on page 1 of 2, and the copy printed
        // below contains 100, that sale's sum.
        DialogFragmentReceipts browser = browse(main, 1);
        ActivityReceipts receipts = (ActivityReceipts) browser.requireActivity();
        ViewPager pager = browser.getDialog().findViewById(R.id.viewPager_receipts);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        click(browser, R.id.button_print);
        // The operator's PIN prints nothing, so the third printout only appears after 1234 is
        // entered.
        enterPin(browser, "5678"); // the operator's PIN does not pass the administrator's
        click(browser, R.id.button_print);
        enterPin(browser, "1234");
        waitForPrints(3);
        assertEquals(3, printer.printed.size());
        // The copy is the third printout and is marked KOPIE.
        assertTrue(printer.printed.get(2), printer.printed.get(2).contains("KOPIE") && printer.printed.get(2).contains(Reports.formatLoc(100)));

        click(browser, R.id.button_sharePdf);
        // Sharing starts a chooser around a PDF send, after writing uctenka.pdf into the external
        // files folder.
        Intent chooser = Shadows.shadowOf(receipts).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("application/pdf", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        assertTrue(new File(receipts.getExternalFilesDir(null), "uctenka.pdf").length() > 0);

        click(browser, R.id.button_save);
        // The saved file's name joins the receipt's file timestamp and its number.
        String name = "uctenka_" + cz.calnora.Utils.getFileTimestamp(first.getDatetime()) + "_" + first.getNumber() + ".txt";
        assertTrue(new File(Configuration.getStoragePath(ctx, false), name).exists());

        click(browser, R.id.button_storno);
        // Unlike the copy, the storno accepts the operator's PIN and opens ActivityStorno.
        enterPin(browser, "5678");
        Intent intent = Shadows.shadowOf(receipts).getNextStartedActivity();
        ActivityStorno storno = Robolectric.buildActivity(ActivityStorno.class, intent).setup().get();
        ((ViewGroup) ((ViewGroup) storno.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
        // Clicking the first row of the storno screen sends the reversal, and the wait covers its
        // progress dialog.
        waitForDialog();

        Receipt reversal = new EetDb().getLastReceipt(ctx);
        // The reversal negates the first sale, giving -100, and points back to it by number.
        assertEquals(-100, reversal.getSum(), 0);
        assertEquals(first.getNumber(), reversal.getStornoNumber());
        // a FIK given after the two sales' (the background resend may send the reversal twice)
        assertTrue(eet.fiks.subList(2, eet.fiks.size()).contains(reversal.getFik()));
        // The original receipt is marked canceled, and the storno screen closes itself.
        assertTrue(new EetDb().getReceiptById(ctx, first.getId()).isCanceled());
        assertTrue(storno.isFinishing());
    }

    @Test
    public void receiptWithoutFikIsResentFromTheBrowser() throws Exception {
        // With the server stopped, the sale is stored without a FIK and a warning dialog stays
        // open.
        eet.stop();
        Receipt receipt = sell("50");
        assertNull(receipt.getFik());
        ShadowDialog.getLatestDialog().dismiss(); // the warning of the failed sending

        // A new server has a new address, so the property is set again before the resend.
        eet = new EetServer();
        System.setProperty("eet.url", eet.getUrl());
        DialogFragmentReceipts browser = browse(main, 0);
        View resend = browser.getDialog().findViewById(R.id.button_resend);
        assertTrue(resend.isEnabled());
        resend.performClick();
        // The resend finishes off the main thread, so the database is polled for up to five
        // seconds until the FIK appears.
        for (int i = 0; i < 100 && new EetDb().getReceiptById(ctx, receipt.getId()).getFik() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
        // The new server has issued no other FIK, so the first one it gave is the receipt's.
        assertEquals(eet.fiks.get(0), new EetDb().getReceiptById(ctx, receipt.getId()).getFik());
        // Once the receipt has its FIK, the resend button is disabled again.
        assertFalse(resend.isEnabled());
    }
}
