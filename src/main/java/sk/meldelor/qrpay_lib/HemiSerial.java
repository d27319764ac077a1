/*
 * Finds a USB device by a fixed vendor/product ID, gets permission for it, opens its first serial
 * port at 115200 8N1 and writes UTF-8 text to it. sendText is the entry point: it writes at once
 * when the port is open, and otherwise queues the bytes and calls connectOrRequestPermission. The
 * permission answer arrives as a broadcast on ACTION_USB_PERMISSION, which a receiver must pass to
 * onPermissionResult. openSerial then flushes the queue. All writes run on one single-thread
 * executor, so they keep their order and the close from closeAfterWrites or shutdown runs after
 * them.
 */
package sk.meldelor.qrpay_lib;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class HemiSerial {
    private static final String TAG = "HemiSerial";
    /**
     * Matched both in findDevice and in isHemiDeviceIntent.
     */
    public static final int HEMI_VID = 0x303A, HEMI_PID = 0x4001;

    private static final int BAUDRATE = 115200;
    private static final int WRITE_TIMEOUT = 1000; // ms

    /**
     * Built from the package name, so each app has its own permission action. The app's receiver
     * must listen for this exact string.
     */
    public final String ACTION_USB_PERMISSION;

    private final Context appContext;
    private final UsbManager usbManager;

    /**
     * Stops repeated permission dialogs while a request is pending. It is cleared on the result,
     * on close, or when permission turns out to be granted already.
     */
    private volatile boolean connectingOrRequested = false;

    /**
     * Set by connectOrRequestPermission and read back by onPermissionResult, which receives no
     * device of its own.
     */
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbSerialPort port;

    private final ExecutorService writeExecutor = Executors.newSingleThreadExecutor();

    // buffer pro zprávy, které ještě nemáme jak poslat (port neotevřen)
    private final Queue<byte[]> pendingQueue = new ConcurrentLinkedQueue<>();

    public HemiSerial(Context context) {
        // vždy pracuj s applikačním kontextem, ať to nedrží Activity
        this.appContext = context.getApplicationContext();
        this.usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
        this.ACTION_USB_PERMISSION = appContext.getPackageName() + ".USB_PERMISSION";
    }

    /**
     * Returns the first device that matches both IDs. Returns null when there is none.
     */
    public UsbDevice findDevice() {
        for (Map.Entry<String, UsbDevice> entry : usbManager.getDeviceList().entrySet()) {
            UsbDevice d = entry.getValue();
            if (d.getVendorId() == HEMI_VID && d.getProductId() == HEMI_PID) return d;
        }

        Log.w(TAG, "HEMI (303A:4001) nenalezeno mezi USB zařízeními");
        return null;
    }

    /**
     * Synchronized so that concurrent sendText calls cannot both open the port.
     */
    public synchronized void connectOrRequestPermission() {
        if (isOpen()) {
            return;
        }

        this.device = findDevice();
        if (device == null) return;

        if (usbManager.hasPermission(device)) {
            connectingOrRequested = false;
            openSerial(this.device);
        } else {
            if (connectingOrRequested) return;
            connectingOrRequested = true;

            Intent pintent = new Intent(ACTION_USB_PERMISSION)
                    .setPackage(appContext.getPackageName());

            // From API 31 a mutability flag must be given explicitly. The flag is mutable so that
            // the system can add the device and grant extras to the broadcast.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
            PendingIntent pending = PendingIntent.getBroadcast(appContext, 0, pintent, flags);

            usbManager.requestPermission(this.device, pending);
        }
    }

    /**
     * Ignores the grant extra in the Intent and checks hasPermission again on the stored device.
     * If close cleared device meanwhile, nothing is opened.
     */
    public void onPermissionResult(Intent intent) {
        connectingOrRequested = false;
        UsbDevice current = device;
        if (current != null && usbManager.hasPermission(current)) {
            openSerial(current);
        } else {
            Log.w(TAG, "USB oprávnění nebylo uděleno");
        }
    }

    public static boolean isHemiDeviceIntent(Intent intent) {
        UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        return (dev != null) && dev.getVendorId() == HEMI_VID && dev.getProductId() == HEMI_PID;
    }

    private synchronized void openSerial(UsbDevice dev) {
        if (isOpen()) {
            return;
        }

        connection = usbManager.openDevice(dev);
        if (connection == null) {
            Log.w(TAG, "openDevice vrátilo null (chybí oprávnění?)");
            return;
        }

        // Falls back to a CDC-ACM driver when the default prober does not recognise the device.
        UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(dev);
        if (driver == null) {
            driver = new CdcAcmSerialDriver(dev);
        }

        List<UsbSerialPort> ports = driver.getPorts();
        // With no ports, close releases the connection just opened.
        if (ports.isEmpty()) {
            close();
            return;
        }

        // Only the first port is used.
        port = ports.get(0);
        // The pending queue is flushed only after open and setParameters succeed. On an
        // IOException the queued messages stay for the next successful open.
        try {
            port.open(connection);
            port.setParameters(BAUDRATE, 8, 1, UsbSerialPort.PARITY_NONE);
            // A DTR/RTS failure is only logged, and the port stays open.
            try {
                port.setDTR(true);
                port.setRTS(true);
            } catch (Exception e) {
                Log.w(TAG, "setDTR/RTS se nepodařilo", e);
            }

            // po otevření zapiš všechny zprávy, které čekaly
            flushPending();
        } catch (IOException e) {
            Log.w(TAG, "Otevření sériového portu selhalo", e);
            close();
        }
    }

    /**
     * Pokud port není otevřen, uložíme zprávu do fronty a zároveň se pokusíme o otevření.
     */
    public void sendText(String text) {
        // Null text is dropped without logging.
        if (text == null) {
            return;
        }

        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        // isOpen is read without the lock. If the port closes before the write runs, writeAsync
        // puts the bytes back into pendingQueue.
        if (isOpen()) {
            writeAsync(data);
        } else {
            pendingQueue.add(data);
            try {
                // The bytes are already queued, so a failure here only delays them until a later
                // connect.
                connectOrRequestPermission();
            } catch (Exception e) {
                Log.w(TAG, "connectOrRequestPermission selhalo", e);
            }
        }
    }

    private void flushPending() {
        byte[] data;
        // Drains until empty. Each message becomes its own task, in queue order.
        while ((data = pendingQueue.poll()) != null) {
            writeAsync(data);
        }
    }

    public void clearPending() {
        pendingQueue.clear();
    }

    /**
     * The port is read on the writer thread when the task runs. A null port sends the data back to
     * the queue. A write failure logs and drops that message.
     */
    private void writeAsync(byte[] data) {
        writeExecutor.execute(() -> {
            try {
                UsbSerialPort currentPort = port;
                if (currentPort != null) {
                    currentPort.write(data, WRITE_TIMEOUT);
                } else {
                    // kdybychom ho sem někdy dostali, vrátíme do fronty
                    pendingQueue.add(data);
                }
            } catch (Exception e) {
                Log.w(TAG, "Zápis do portu selhal", e);
            }
        });
    }

    public boolean isOpen() {
        // close sets both to null, so both must be set for the port to count as open.
        return (port != null && connection != null);
    }

    public void closeAfterWrites() {
        // close runs only after every write submitted before this call. A
        // RejectedExecutionException from an executor that is already shut down reaches the
        // caller.
        writeExecutor.execute(this::close);
    }

    /**
     * Puts close behind the pending writes, or closes at once if the executor refuses the task.
     * After shutdown, every later write submission throws RejectedExecutionException.
     */
    public void shutdown() {
        try {
            writeExecutor.execute(this::close);
        } catch (RejectedExecutionException e) {
            close();
        }
        writeExecutor.shutdown();
    }

    /**
     * Port close errors are ignored so the connection is always released. device is reset, so the
     * next connect searches again. pendingQueue is kept.
     */
    public synchronized void close() {
        connectingOrRequested = false;

        try {
            if (port != null) {
                port.close();
            }
        } catch (IOException ignored) {
        }

        port = null;
        device = null;

        if (connection != null) {
            connection.close();
            connection = null;
        }
    }
}
