/*
 * Sends a registered receipt to the SAM4S fiscal unit of the settings, over Bluetooth (btSam4s,
 * the unit's address) as its text.
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;

import cz.calnora.EpsonPrinter;

public class Sam4s {

    public static void processSam4sSending(Context ctx, Receipt receipt) {
        String address = Configuration.getBtSam4s(ctx);
        if (!address.isEmpty()) {
            EpsonPrinter.sendViaBluetooth(address, EpsonPrinter.createData(ReceiptHelper.getReceiptPrintByConfig(ctx, receipt), false));
        }
    }
}
