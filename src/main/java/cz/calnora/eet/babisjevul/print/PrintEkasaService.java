/*
 * Bound service that exposes one remote call, which maps incoming print items to printable objects
 * and prints them through ReceiptHelper; onBind hands every client the same binder instance.
 */
package cz.calnora.eet.babisjevul.print;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cz.calnora.eet.babisjevul.ReceiptHelper;

import java.util.List;

public class PrintEkasaService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private final IPrintEkasaService.Stub binder = new IPrintEkasaService.Stub() {
        @Override
        public boolean printObjects(List<PrintItem> list) {
            // Any exception from mapping or printing is turned into a false result, so the remote
            // caller never sees it thrown.
            try {
                List<Object> objects = ItemsMapper.toPrintObjects(list);
                ReceiptHelper.printViaEpson(getApplicationContext(), objects, false);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    };
}
