/*
 * Drives the main sale screen under Robolectric the way a user does. Its static helpers reach a
 * row's field, find the first EditText inside a dialog and type a full line, and the other test
 * classes reuse them. Each test seeds the default shared preferences before building the activity;
 * the first-run test leaves them empty so the country question appears. Assertions read back the
 * item list, the rows' fields and the action bar title that carries the running total.
 */
package cz.calnora.eet.babisjevul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

    /**
     * Row is the index of a child of layoutItems, one view per sale line; the field is looked up
     * by id inside that row.
     */
    static EditText field(ActivityMain activity, int row, int id) {
        return activity.layoutItems.getChildAt(row).findViewById(id);
    }

    /**
     * Searches depth-first in child order and returns the view itself if it is an EditText, else
     * the first one met below it, or null when the tree holds none.
     */
    static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText editText = findEditText(((ViewGroup) view).getChildAt(i));
                if (editText != null) {
                    return editText;
                }
            }
        }
        return null;
    }

    /** FileProvider keeps the folders that it shares from its first use; every test has its own. */
    static void forgetSharedFolders() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Types a line as a user does: name, price, the amount through its dialog, then Next. */
    static void enterLine(ActivityMain activity, int row, String name, String price, String amount) {
        field(activity, row, R.id.editText_itemName).setText(name);
        field(activity, row, R.id.editText_itemPrice).setText(price);
        // The amount field opens a dialog instead of taking typed text; the latest dialog is that
        // one.
        field(activity, row, R.id.editText_itemAmount).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText(amount);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button's handler runs through the main looper, so the looper is drained
        // before going on.
        ShadowLooper.idleMainLooper();
        // Next on the price field moves on to the following row; after two typed lines the first
        // test finds three items.
        field(activity, row, R.id.editText_itemPrice).onEditorAction(EditorInfo.IME_ACTION_NEXT);
    }

    @Test
    public void typedLinesUpdateTheTotalAndDeletingALineUpdatesItAgain() {
        // Set before setup() because the activity reads them when it is created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("state", Configuration.STATE_CZ).putBoolean("isVatVisible", true).apply();
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();

        enterLine(activity, 0, "Káva", "50", "2");
        // List position 2 of the VAT choice dialog; the asserts below show it sets a rate of 12.
        field(activity, 0, R.id.editText_itemTax).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        enterLine(activity, 1, "Čaj", "30", "1");

        assertEquals(3, activity.getItems().size());
        assertEquals(12, activity.getItems().get(0).vat, 0);
        assertEquals("12", field(activity, 0, R.id.editText_itemTax).getText().toString());
        // 2 × 50 + 1 × 30 = 130.
        assertEquals("130 Kč celkem", activity.getSupportActionBar().getTitle().toString());

        activity.layoutItems.getChildAt(0).findViewById(R.id.imageButton_delete).performClick();
        // Deleting row 0 leaves only the 30 line, and it becomes item 0.
        assertEquals("30 Kč celkem", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Čaj", activity.getItems().get(0).name);
    }

    @Test
    public void chosenWaresMergeAndADiscountLineTakesItsShareOfTheLineAbove() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("state", Configuration.STATE_CZ).apply();
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();

        // Picking the first ware twice gives one line with amount 2 instead of two lines.
        for (int i = 0; i < 2; i++) {
            Shadows.shadowOf(activity).clickMenuItem(R.id.action_wares);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        }
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_discount);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText("50");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(2, activity.getItems().size());
        Item ware = activity.getItems().get(0);
        assertEquals("Zmrzlina malá", ware.name);
        assertEquals(2, ware.amount, 0);
        Item discount = activity.getItems().get(1);
        assertEquals(-17, discount.price, 0);
        assertEquals(ware.vat, discount.vat, 0);
        assertEquals("17 Kč celkem", activity.getSupportActionBar().getTitle().toString());

        // Redraws the rows with the activity's current flags, after which the ware's amount is
        // editable and the discount's amount and VAT are not.
        activity.refreshVatViews(activity.isVatVisible, activity.isNameEditable, activity.isPriceEditable, activity.isAmountEditable,
                activity.isVatEditable, activity.isSpecialTaxMode, activity.isExcludeTax, activity.isAmountVisible, activity.isZeroPriceEnabled);
        assertTrue(field(activity, 0, R.id.editText_itemAmount).isEnabled());
        assertTrue(!field(activity, 1, R.id.editText_itemAmount).isEnabled() && !field(activity, 1, R.id.editText_itemTax).isEnabled());
    }

    @Test
    public void firstRunAsksForCountryAndStoresSampleWares() {
        // No state is stored, so setup() opens the country question.
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();

        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals(Configuration.STATE_CZ, PreferenceManager.getDefaultSharedPreferences(ctx).getInt("state", 0));
        // Choosing a country restarts the activity; the restarted copy is built from the intent it
        // started.
        ActivityMain restarted = Robolectric.buildActivity(ActivityMain.class,
                Shadows.shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("Položka", field(restarted, 0, R.id.editText_itemName).getText().toString());
        // The first run also stored 18 sample wares, counted as rows of type 1 in the items table.
        try (Cursor c = new EetDbHelper(ctx).getReadableDatabase().rawQuery("SELECT COUNT(*) FROM items WHERE type = 1", null)) {
            c.moveToFirst();
            assertEquals(18, c.getInt(0));
        }
    }
}
