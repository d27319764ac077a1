/*
 * Checks of ReceiptHelper numbering and amount splitting, and of how EetSenderTask handles a
 * certificate that cannot be opened, run against Robolectric preferences and the app database.
 * setUp writes the Czech state before Configuration.init, so that every later call sees it.
 */
package cz.calnora.eet.babisjevul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ReceiptRulesTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

    @Before
    public void setUp() {
        prefs.edit().putInt("state", Configuration.STATE_CZ).apply();
        Configuration.init(ctx);
    }

    @Test
    public void numbersFollowTheFormatRestartAfterTheIntervalAndNoregHasItsOwnCounter() {
        // The next number is 41, but the last reset lies two days back, past the interval "1", so
        // the counter starts again. With R%04d this gives R0001 and then R0002.
        prefs.edit().putString("receiptNumberFormat", "R%04d").putString("nextReceiptNumber", "41")
                .putString("receiptNumberResetInterval", "1")
                .putLong("lastReceiptNumberReset", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L).apply();
        assertEquals("R0001", ReceiptHelper.getAndUpdateReceiptNumber(ctx, false));
        assertEquals("R0002", ReceiptHelper.getAndUpdateReceiptNumber(ctx, false));

        // With own numbering for unregistered receipts, the number comes unformatted from its own
        // counter (7). The regular sequence is untouched, as the following R0003 shows.
        prefs.edit().putBoolean("isOwnNoregNumbering", true).putString("nextNoregReceiptNumber", "7").apply();
        assertEquals("7", ReceiptHelper.getAndUpdateReceiptNumber(ctx, true));
        assertEquals("R0003", ReceiptHelper.geFormatedReceiptNumber(ctx, false));
    }

    @Test
    public void amountsAreRoundedAndSplitByRateForEet() {
        Receipt receipt = new Receipt();
        // A is 121 at 21 %, B is 2 × 56.2 = 112.4 at 12 %, and C is 10 at 0 %, which together make
        // 243.4.
        receipt.setItems(new ArrayList<>(Arrays.asList(new Item("A", 1, 121, 21), new Item("B", 2, 56.2, 12),
                new Item("C", 1, 10, 0))));
        ReceiptHelper.createAmountAndVats(receipt, true, Configuration.getVats(ctx));

        // 243.4 rounds to 243, leaving a rounding of -0.4. Basic rate: 121 / 1.21 = 100 base and
        // 21 VAT. Reduced rate: 112.4 / 1.12 = 100.357, rounded to a 100.36 base, with 12.04 VAT.
        // Tax free: 10 - 0.4 = 9.6, so the rounding lands in the tax-free part.
        assertEquals(243, receipt.getSum(), 0);
        assertEquals(-0.4, receipt.getRounding(), 1e-9);
        assertEquals(100, receipt.getTaxBaseBasic(), 1e-9);
        assertEquals(21, receipt.getBasicVatAmount(), 1e-9);
        assertEquals(100.36, receipt.getTaxBaseReduced(), 1e-9);
        assertEquals(12.04, receipt.getReducedVatAmount(), 1e-9);
        assertEquals(9.6, receipt.getTaxFreeAmount(), 1e-9);

        // With the flag false, the whole 243 counts as tax free and the basic base drops to 0.
        ReceiptHelper.createAmountAndVats(receipt, false, Configuration.getVats(ctx));
        assertEquals(0, receipt.getTaxBaseBasic(), 0);
        assertEquals(243, receipt.getTaxFreeAmount(), 1e-9);
    }

    @Test
    public void aCertificateThatDoesNotOpenStoresTheReceiptUnsignedWithTheReason() throws Exception {
        prefs.edit().putString("certPassword", "wrong").apply();
        EetSenderTask task = new EetSenderTask(null, new Receipt(), null);
        Receipt receipt = new Receipt();
        receipt.setItems(new ArrayList<>(Arrays.asList(new Item("A", 1, 121, 21))));

        // The password "wrong" makes the certificate check fail. The method still stores the
        // receipt and returns the error text rather than throwing.
        String errors = task.processEetReceipt(ctx, receipt, false);
        assertTrue(errors, errors.startsWith("Nastala chyba u kontroly certifikátu"));
        // The receipt is stored without a PKP or a FIK.
        Receipt stored = new EetDb().getReceiptById(ctx, receipt.getId());
        assertNull(stored.getPkp());
        assertNull(stored.getFik());
    }
}
