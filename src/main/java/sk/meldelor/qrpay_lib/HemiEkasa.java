/*
 * Sends AT command strings to a remote service through an AIDL binder, binding only when needed.
 * The single instance holds the binder. sendAtCommand calls the binder directly when it is
 * connected; otherwise it queues a retry and starts one bind. onServiceConnected replays the queue
 * and then performs any unbind that unbind() deferred. The flags bindingInProgress and
 * unbindPending, together with unbindContext, keep a bind and an unbind from overlapping.
 */
package sk.meldelor.qrpay_lib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import cz.calnora.eet.babisjevul.hemi.IHemiEkasaService;

import java.util.ArrayList;
import java.util.List;

/**
 * Samostatný HemiService. AIDL: cz.calnora.eet.babisjevul.hemi.IHemiEkasaService.
 * Služba se váže akcí "sk.meldelor.ekasa.HEMI_SERVICE" a balíčkem:
 * - pokud běžíme v ekasa.elio nebo eet.elio, binduje se vlastní balíček
 * - pokud běžíme v other apps, binduje se ekasa.elio (fallback), nebo eet.elio, pokud Ekasa není nainstalovaná
 */
public class HemiEkasa {

    private static final String TAG = "HemiEkasa";
    private static final String PKG_EKASA = "sk.meldelor.ekasa.elio";
    private static final String PKG_ELIO = "cz.meldelor.eet.elio";

    /**
     * Created lazily in getInstance, which is synchronized, so two threads cannot create two
     * instances.
     */
    private static HemiEkasa instance;

    /**
     * Set on connect. Cleared on disconnect, on a RemoteException and in doUnbind.
     */
    private IHemiEkasaService service;
    /**
     * True from a successful bindService until connect or unbind, so a burst of commands issues
     * only one bindService.
     */
    private boolean bindingInProgress = false;
    /**
     * True from a successful bindService until doUnbind, also while the service is disconnected.
     */
    private boolean isBound = false;
    /**
     * Set by unbind while a bind is pending. Any later sendAtCommand clears it, so a command
     * queued after the unbind request keeps the connection open.
     */
    private boolean unbindPending = false;
    private Context unbindContext = null;
    /**
     * Each entry re-enters sendAtCommand. Entries are added under the instance lock.
     */
    private final List<Runnable> hemiQueue = new ArrayList<>();
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The queue is replayed under the instance lock that guards its additions, so no
            // command queued by another thread meanwhile is lost.
            synchronized (HemiEkasa.this) {
                // The binder is assigned before the queue runs, so each replayed sendAtCommand
                // takes the direct path instead of queuing itself again.
                service = IHemiEkasaService.Stub.asInterface(binder);
                // The loop runs over a copy, so a runnable that adds to hemiQueue does not disturb
                // it. The clear() afterwards also drops anything added during the loop.
                List<Runnable> toRun = new ArrayList<>(hemiQueue);
                for (Runnable r : toRun) r.run();
                hemiQueue.clear();
                bindingInProgress = false;
                // An unbind requested while binding runs only here, after every queued command has
                // been sent.
                if (unbindPending && unbindContext != null) {
                    doUnbind(unbindContext);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the binder reference is dropped and bindingInProgress stays false, so the next
            // sendAtCommand queues its command and calls bindService again.
            service = null;
        }
    };

    private HemiEkasa() {
    }

    public static synchronized HemiEkasa getInstance() {
        if (instance == null) instance = new HemiEkasa();
        return instance;
    }

    /**
     * Odešle AT příkaz. Pokud služba není připravená, příkaz se uloží do fronty a služba se na pozadí bindne.
     * @return true, pokud byl příkaz odeslán hned (služba připojena), jinak false.
     */
    public boolean sendAtCommand(Context context, String atCommand) {
        // The field is read once, so a concurrent reset to null cannot land between the check and
        // the call.
        IHemiEkasaService currentService = service;
        if (currentService != null) {
            try {
                currentService.sendAtCommand(atCommand);
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
                service = null;
                return false;
            }
        }
        synchronized (this) {
            // Queued as a call back into this method, so after connect it is sent through the
            // normal direct path.
            hemiQueue.add(() -> sendAtCommand(context, atCommand));
            unbindPending = false;
            if (!bindingInProgress) {
                Intent intent = new Intent("sk.meldelor.ekasa.HEMI_SERVICE");
                String servicePackage = findServicePackage(context);
                intent.setPackage(servicePackage);
                // The application context is used here and in unbind, so the binding outlives the
                // calling Activity and unbindService uses the same context.
                boolean bound = context.getApplicationContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
                if (!bound) {
                    Log.w(TAG, "bindService HEMI_SERVICE selhal, balíček: " + servicePackage);
                }
                bindingInProgress = bound;
                isBound |= bound;
                // When binding fails, this command and any earlier queued ones are discarded.
                // bindingInProgress stays false, so the next call tries to bind again.
                if (!bound) hemiQueue.clear();
            }
            return false;
        }
    }

    /**
     * Uses the running package if it is one of the two. Otherwise it picks the first of the two
     * that is installed. If neither is installed it still returns PKG_EKASA, and bindService then
     * returns false.
     */
    private static String findServicePackage(Context context) {
        String current = context.getPackageName();
        if (PKG_EKASA.equals(current) || PKG_ELIO.equals(current)) {
            return current;
        }
        if (Utils.isPackageInstalled(context, PKG_EKASA)) {
            return PKG_EKASA;
        }
        if (Utils.isPackageInstalled(context, PKG_ELIO)) {
            return PKG_ELIO;
        }
        return PKG_EKASA;
    }

    /**
     * Odpojí službu. Pokud právě probíhá navazování, odpojí se až po připojení a zpracování fronty.
     */
    public synchronized void unbind(Context context) {
        // A pending bind cannot be cancelled here, so the request is stored and carried out by
        // onServiceConnected.
        if (bindingInProgress) {
            unbindContext = context.getApplicationContext();
            unbindPending = true;
            return;
        }
        if (isBound) {
            doUnbind(context.getApplicationContext());
        }
    }

    /**
     * The IllegalArgumentException catch covers the case where the connection is no longer
     * registered with that context. The state is reset either way.
     */
    private void doUnbind(Context appContext) {
        unbindPending = false;
        try {
            appContext.unbindService(connection);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "unbindService selhalo", e);
        }
        service = null;
        bindingInProgress = false;
        isBound = false;
    }
}
