/*
 * Shows a yes/no question fragment twice in a plain Activity. The first time checks that its
 * positive button reaches the listener it was built with. The second checks that, once the
 * activity is recreated, the restored fragment is no longer present.
 */
package cz.calnora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogFragmentYesNoTest {

    @Test
    public void yesRunsTheActionAndARecreatedQuestionWithoutItsActionIsClosed() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        List<Integer> confirmed = new ArrayList<>();
        DialogInterface.OnClickListener action = (dialog, which) -> confirmed.add(which);
        // executePendingTransactions makes show() take effect at once, so the fragment and its
        // dialog can be found by tag.
        DialogFragmentYesNo.newInstance("Smazat?", action).show(controller.get().getFragmentManager(), "yesNo");
        controller.get().getFragmentManager().executePendingTransactions();
        ((AlertDialog) ((DialogFragmentYesNo) controller.get().getFragmentManager().findFragmentByTag("yesNo")).getDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click reaches the listener only after the main looper has run.
        ShadowLooper.idleMainLooper();
        assertEquals(1, confirmed.size());

        DialogFragmentYesNo.newInstance("Smazat?", action).show(controller.get().getFragmentManager(), "yesNo");
        controller.get().getFragmentManager().executePendingTransactions();
        controller.recreate();
        ShadowLooper.idleMainLooper();
        // Null: the fragment restored by recreate() has been dismissed and removed.
        assertNull(controller.get().getFragmentManager().findFragmentByTag("yesNo"));
    }
}
