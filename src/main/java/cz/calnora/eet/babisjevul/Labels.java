/*
 * Labels for the sold wares with a code: the label template of the settings, with ${name},
 * ${amount} and ${code} filled in, goes to the labels printers.
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;

import cz.calnora.EpsonPrinter;

import java.nio.charset.StandardCharsets;

public class Labels {

    public static void processLabelsByReceipt(Context ctx, Receipt receipt) {
        int[] printers = {Configuration.getLabelsPrinter(ctx), Configuration.getLabelsPrinter2(ctx)};
        if (printers[0] == 0 && printers[1] == 0) {
            return;
        }
        for (Item item : receipt.getItems()) {
            if (item.code == null || item.code.isEmpty()) {
                continue;
            }
            String label = Configuration.getLabelTemplate(ctx).replace("${name}", item.name)
                    .replace("${amount}", DataHelper.normalizeAmount(item.amount)).replace("${code}", item.code);
            for (int printer : printers) {
                EpsonPrinter.sendToPrinter(ctx, printer, label.getBytes(StandardCharsets.UTF_8));
            }
        }
    }
}
