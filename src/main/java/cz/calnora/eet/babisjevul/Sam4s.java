/*
 * Sends a registered receipt to the SAM4S fiscal unit of the settings, over Bluetooth (btSam4s,
 * the unit's address) as its text.
 */
package cz.calnora.eet.babisjevul;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import cz.calnora.EpsonPrinter;

import java.util.UUID;

public class Sam4s {
    private static final UUID SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static void processSam4sSending(Context ctx, Receipt receipt) {
        String address = Configuration.getBtSam4s(ctx);
        if (address.isEmpty()) {
            return;
        }
        try (BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                .createRfcommSocketToServiceRecord(SPP)) {
            socket.connect();
            socket.getOutputStream().write(EpsonPrinter.createData(ReceiptHelper.getReceiptPrintByConfig(ctx, receipt), false));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
