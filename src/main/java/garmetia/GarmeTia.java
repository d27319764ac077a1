/*
 * Each static method forwards to exactly one platform call, and the methods are overloaded per
 * receiver type, so call sites never reference the newer API directly. None of them checks the API
 * level, so callers must do that before calling.
 */
package garmetia;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.obtatec.cloudpos.aidl.printer.PrnTextView;

import cz.calnora.eet.babisjevul.BluetoothServiceCommtax2;
import cz.calnora.eet.babisjevul.BluetoothServiceSam4s;
import cz.calnora.eet.babisjevul.HttpServerService;
import cz.calnora.eet.babisjevul.UsbServiceBase;
import cz.calnora.eet.babisjevul.UsbServiceTemplate;
import cz.calnora.eet.babisjevul.hemi.HemiEkasaService;

// Wrappers around platform calls that are not available on every supported API level
public final class GarmeTia {

    /**
     * The flags go to the three-argument registerReceiver, for example to mark the receiver as
     * exported or not exported.
     */
    public static Intent registerReceiver(FragmentActivity activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(HemiEkasaService service, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return service.registerReceiver(receiver, filter, flags);
    }

    /**
     * Finishes the activity and also removes its task from the recent tasks list.
     */
    public static void finishAndRemoveTask(AppCompatActivity activity) {
        activity.finishAndRemoveTask();
    }

    public static void setLetterSpacing(PrnTextView o, float spacing) {
        o.setLetterSpacing(spacing);
    }

    // START Service startForeground ======================================================================================
    public static void startForeground(BluetoothServiceCommtax2 o, int id, Notification notification, int foregroundServiceType) {
        // The three-argument startForeground also passes the foreground service type; each
        // overload below does the same for another service class.
        o.startForeground(id, notification, foregroundServiceType);
    }

    public static void startForeground(BluetoothServiceSam4s o, int id, Notification notification, int foregroundServiceType) {
        o.startForeground(id, notification, foregroundServiceType);
    }

    public static void startForeground(HttpServerService o, int id, Notification notification, int foregroundServiceType) {
        o.startForeground(id, notification, foregroundServiceType);
    }

    public static void startForeground(UsbServiceBase o, int id, Notification notification, int foregroundServiceType) {
        o.startForeground(id, notification, foregroundServiceType);
    }

    public static void startForeground(UsbServiceTemplate o, int id, Notification notification, int foregroundServiceType) {
        o.startForeground(id, notification, foregroundServiceType);
    }
    // END Service startForeground ======================================================================================
}
