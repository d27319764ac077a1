/*
 * Robolectric tests that confirm a sale and then read what the printers received. The built-in
 * printer path writes to Paper.lines through the IPosPrinterApp binder registered in setUp, while
 * the network path ends in a PrinterServer's printed list. sellOn drives ActivityMain through
 * entry, confirmation, EET sending and printing, so each test only sets preferences and the Build
 * model first. The last test binds the app's own PrintEkasaService over AIDL the way another app
 * would.
 */
package cz.calnora.eet.babisjevul;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cz.calnora.eet.babisjevul.print.IPrintEkasaService;
import cz.calnora.eet.babisjevul.print.PrintEkasaService;
import cz.calnora.eet.babisjevul.print.PrintItem;
import standin.EetServer;
import standin.IPosPrinterApp;
import standin.Paper;
import standin.PrinterServer;

@RunWith(RobolectricTestRunner.class)
public class PrintingTest {
    /**
     * This is the application context the activities and services under test also use, so
     * preferences written through it are the ones they read.
     */
    private final Application ctx = RuntimeEnvironment.getApplication();
    private EetServer eet;

    @Before
    public void setUp() throws Exception {
        eet = new EetServer();
        // The sender takes the EET address from this system property, and tearDown clears it so it
        // does not outlive the server stopped there.
        System.setProperty("eet.url", eet.getUrl());
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("state", Configuration.STATE_CZ).apply();
        // Paper.lines is static, so lines left by an earlier test would otherwise be counted
        // again.
        Paper.lines.clear();
        // the iPOS printer service of TC devices
        Intent ipos = new Intent("com.iposprinter.iposprinterservice.IPosPrintService").setPackage("com.iposprinter.iposprinterservice");
        // Any bindService with this intent now receives the IPosPrinterApp binder, which lets the
        // built-in printer path run without a device.
        Shadows.shadowOf(ctx).setComponentNameAndServiceForBindServiceForIntent(ipos,
                new ComponentName("com.iposprinter.iposprinterservice", "IPosPrintService"), new IPosPrinterApp());
    }

    @After
    public void tearDown() {
        eet.stop();
        System.clearProperty("eet.url");
    }

    private void sellOn(String model) throws Exception {
        // The Build model is what the first test varies per device, and it is set before the
        // activity is created.
        ShadowBuild.setModel(model);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ActivityMainTest.enterLine(main, 0, "Káva s mlékem", "45", "1");
        main.findViewById(R.id.button_confirm).performClick();
        // Waits up to 100 × 50 ms for the receipt to be stored, pumping the main looper so that
        // results posted by background work get delivered.
        for (int i = 0; i < 100 && new EetDb().getLastReceipt(ctx) == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // Printing follows storage, so one more second of looper turns gives the printout time to
        // reach Paper.lines before the caller reads it.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void saleIsPrintedOnTheBuiltInPrinterOfEachDeviceInItsOrder() throws Exception {
        // The app fills in $AMOUNT in this template. The QR is then found either as a line
        // starting with "[" or as the rendered "platba" text.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("qrString", "platba $AMOUNT").apply();
        for (String model : new String[]{"A6", "P30", "M1K", "H10"}) { // TC, Tianyu, Telpo, Senraise
            // Cleared for each model so that every device's lines are judged on their own.
            Paper.lines.clear();
            sellOn(model);
            List<String> lines = new ArrayList<>(Paper.lines);
            // If no line matches, orElse gives null and indexOf returns -1, which the assertion
            // below rejects.
            int item = lines.indexOf(lines.stream().filter(line -> line.contains("Káva s mlékem")).findFirst().orElse(null));
            int qr = lines.indexOf(lines.stream().filter(line -> line.startsWith("[") || line.startsWith("platba")).findFirst().orElse(null));
            assertTrue(model + " " + lines, item >= 0 && qr > item); // the QR code below the receipt's text
            assertTrue(Configuration.isInnerPrinter(ctx));
        }
    }

    @Test
    public void printedLinesKeepTheLineLengthAndNoMarks() throws Exception {
        // A width of 32 characters: every printed line must fit it and carry no "{" formatting
        // mark.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("lineLength", "32").apply();
        sellOn("H10");
        assertFalse(Paper.lines.isEmpty());
        for (String line : Paper.lines) {
            assertTrue(line, line.length() <= 32 && !line.contains("{"));
        }
    }

    @Test
    public void anotherAppPrintsThroughThePrintService() throws Exception {
        PrinterServer printer = new PrinterServer();
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("netPrinter", printer.getAddress()).apply();
        Intent intent = new Intent("cz.calnora.eet.babisjevul.print.PrintEkasaService").setPackage(ctx.getPackageName());
        // Fails unless the manifest declares a service for this action inside the app's own
        // package.
        assertNotNull(ctx.getPackageManager().resolveService(intent, 0)); // the manifest offers it
        Shadows.shadowOf(ctx).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(ctx, PrintEkasaService.class),
                Robolectric.buildService(PrintEkasaService.class).create().get().onBind(intent));
        List<IPrintEkasaService> bound = new ArrayList<>();
        ctx.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound.add(IPrintEkasaService.Stub.asInterface(service));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
        // onServiceConnected runs on the main looper, so bound stays empty until the looper is
        // idled.
        ShadowLooper.idleMainLooper();
        try {
            // The "{w}" mark must not reach the printer. The expected text starts with the plain
            // "Objednávka 7", followed by the QR written as a bracketed line.
            assertTrue(bound.get(0).printObjects(Arrays.asList(new PrintItem(PrintItem.TEXT, "{w}Objednávka 7", null),
                    new PrintItem(PrintItem.QR, "https://example.org/7", null), new PrintItem(PrintItem.CUT, null, null))));
            // The network printer is written from another thread, so the result is polled for up
            // to five seconds.
            for (int i = 0; i < 100 && printer.printed.isEmpty(); i++) {
                Thread.sleep(50);
            }
            String printed = printer.printed.get(0);
            assertTrue(printed, printed.startsWith("Objednávka 7\n[QR: https://example.org/7]\n") && printed.endsWith("--------\n"));
        } finally {
            // Stopped in finally because tearDown does not cover this test's PrinterServer.
            printer.stop();
        }
    }
}
