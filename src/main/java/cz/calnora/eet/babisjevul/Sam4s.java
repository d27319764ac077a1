/*
 * Sends a registered receipt to the SAM4S fiscal unit of the settings, over Bluetooth (btSam4s,
 * the unit's address) as its text, or gives it as the text of a QR code that the unit reads.
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;

import cz.calnora.EpsonPrinter;

public class Sam4s {

    /**
     * Uctenka pro cteni pokladnou SAM4S z QR kodu: jeji JSON.
     */
    public static String getReceiptAsBarcodeString(Context ctx, Receipt receipt) {
        return receipt.getReceiptAsJsonString();
    }

    public static void processSam4sSending(Context ctx, Receipt receipt) {
        String address = Configuration.getBtSam4s(ctx);
        if (!address.isEmpty()) {
            EpsonPrinter.sendViaBluetooth(address, EpsonPrinter.createData(ReceiptHelper.getReceiptPrintByConfig(ctx, receipt), false));
        }
    }
}
