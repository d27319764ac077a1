/*
 * Shows the last line and the total of the receipt being entered to the customer, on a second
 * display through an Android Presentation, when the customer display is enabled in the settings.
 * Without a second display nothing is shown.
 */
package cz.calnora.eet.babisjevul;

import android.app.Activity;
import android.app.Presentation;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.widget.TextView;

public class CustomerDisplay {

    private static Presentation presentation;
    private static TextView textView;

    /**
     * The hardware and the last flag are taken as the callers give them; every device with a
     * second display shows the same.
     */
    public static void show(Activity ctx, int hardware, Receipt receipt, Item lastItem, Item totalItem, boolean isFinal) {
        if (!Configuration.isCustomerDisplayEnabled(ctx)) {
            return;
        }
        if (presentation == null || presentation.getOwnerActivity() != ctx) {
            Display[] displays = ((DisplayManager) ctx.getSystemService(Activity.DISPLAY_SERVICE))
                    .getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
            if (displays.length == 0) {
                return;
            }
            if (presentation != null) {
                presentation.dismiss();
            }
            presentation = new Presentation(ctx, displays[0]);
            presentation.setOwnerActivity(ctx);
            textView = new TextView(presentation.getContext());
            textView.setTextSize(32);
            presentation.setContentView(textView);
            presentation.show();
        }
        String currency = EkasaUtils.getCurrency();
        textView.setText(lastItem.name + "\n"
                + DataHelper.normalizeAmount(lastItem.amount) + " x " + Reports.formatLoc(lastItem.price) + " " + currency + "\n\n"
                + totalItem.name + ": " + Reports.formatLoc(receipt.getSum()) + " " + currency);
    }
}
