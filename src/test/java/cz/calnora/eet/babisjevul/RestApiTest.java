package cz.calnora.eet.babisjevul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.EetServer;
import standin.PrinterServer;

@RunWith(RobolectricTestRunner.class)
public class RestApiTest {
    private final Application ctx = RuntimeEnvironment.getApplication();
    private EetServer eet;
    private PrinterServer printer;
    private ServiceController<HttpServerService> service;
    private ActivityMain main;
    /**
     * Status of the latest `request` call, kept in a field so that a test can read it after the
     * method returns the body.
     */
    private int code;

    @Before
    public void setUp() throws Exception {
        eet = new EetServer();
        printer = new PrinterServer();
        System.setProperty("eet.url", eet.getUrl());
        // No fixed port is used: every request goes to whatever `getPort` of the running service
        // returns.
        System.setProperty("api.port", "0");
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("state", Configuration.STATE_CZ)
                .putString("netPrinter", printer.getAddress()).apply();
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // the system starts the service that the menu asks for and binds the screen to it
        service = Robolectric.buildService(HttpServerService.class).create().startCommand(0, 1);
        // This must be registered before the menu item is selected, because the bind that the menu
        // triggers is answered with this service's binder.
        Shadows.shadowOf(ctx).setComponentNameAndServiceForBindService(new ComponentName(ctx, HttpServerService.class),
                service.get().onBind(null));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_api));
        // Runs the callbacks that the bind and the service start posted, so the API is listening
        // before any test body runs.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() throws Exception {
        service.destroy();
        eet.stop();
        printer.stop();
        System.clearProperty("eet.url");
        System.clearProperty("api.port");
    }

    /**
     * The body is written only when it is not null, so a GET goes out with no output stream.
     */
    private String request(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + service.get().getPort() + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream os = connection.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        code = connection.getResponseCode();
        // HttpURLConnection throws from getInputStream on 4xx and 5xx, so those replies are read
        // from the error stream instead.
        try (InputStream is = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * One receipt line of two "Káva" at the given price with 21 % VAT, so the total is twice the
     * price: 50 gives 100.
     */
    private static String receiptJson(String name, double price) throws Exception {
        return new JSONObject().put("name", name).put("payment_method", 1).put("items", new JSONArray()
                .put(new JSONObject().put("name", "Káva").put("amount", 2).put("price", price).put("vat", 21))).toString();
    }

    @Test
    public void requestsRegisterReadAndPrintAndTheLogShowsThem() throws Exception {
        // The menu action in setUp is what started the server.
        assertTrue(Configuration.isApiServerStarted(ctx));
        String reply = request("POST", "/ekasa/v1/receipt", receiptJson("", 50));
        assertEquals(reply, 201, code);
        Receipt first = new EetDb().getLastReceipt(ctx);
        assertTrue(reply, reply.contains("<receiptNumber>" + first.getNumber() + "</receiptNumber>"));
        assertEquals(eet.fiks.get(0), first.getFik());

        Receipt pohoda = new Receipt(receiptJson("", 30));
        // The same kind of receipt is sent a second time, as Pohoda XML to the plural endpoint, at
        // 2 × 30 = 60.
        request("POST", "/ekasa/v1/receipts", new Pohoda().createPohodaData(pohoda, "1", true, false, false));
        assertEquals(201, code);
        // a FIK given after the first (the first's background resend may send this one twice)
        assertTrue(eet.fiks.subList(1, eet.fiks.size()).contains(new EetDb().getLastReceipt(ctx).getFik()));

        assertEquals(20, new JSONArray(request("GET", "/ekasa/v1/wares", null)).length()); // categories and wares
        assertEquals(Configuration.getTablesMap(ctx), request("GET", "/ekasa/v1/tables", null));

        request("PUT", "/ekasa/v1/receipts/open", new JSONObject(receiptJson("Stůl 1", 40)).put("type", 1).toString());
        assertEquals(201, code);
        assertEquals("Stůl 1", new JSONArray(request("GET", "/ekasa/v1/receipts/open", null)).getJSONObject(0).getString("name"));
        // The name is percent-encoded as UTF-8 in the path: ů becomes %C5%AF and the space becomes
        // %20.
        assertEquals("Stůl 1", new JSONObject(request("GET", "/ekasa/v1/receipts/open/name=St%C5%AFl%201", null)).getString("name"));
        request("DELETE", "/ekasa/v1/receipts/open", "Stůl 1");
        // After the DELETE, the same lookup answers with an empty body.
        assertEquals("", request("GET", "/ekasa/v1/receipts/open/name=St%C5%AFl%201", null));

        // The count is taken first, so the indices below point only at this test's printouts.
        int printed = printer.printed.size();
        request("GET", "/ekasa/v1/reports/print/today", null);
        request("POST", "/ekasa/v1/print-text", "Ahoj z REST API");
        request("GET", "/ekasa/v1/receipts/print/last", null);
        // Printing runs apart from the HTTP reply, so the loop waits up to 100 × 50 ms = 5 s for
        // three new printouts.
        for (int i = 0; i < 100 && printer.printed.size() < printed + 3; i++) {
            Thread.sleep(50);
        }
        // Today's report holds 100 from the first receipt plus 60 from the Pohoda one, which is
        // 160; the open receipt was deleted and does not count.
        assertTrue(printer.printed.get(printed), printer.printed.get(printed).contains(Reports.formatLoc(160)));
        assertTrue(printer.printed.get(printed + 1).contains("Ahoj z REST API"));
        String copy = printer.printed.get(printed + 2); // the Czech copy, as the receipts browser prints it
        assertTrue(copy, copy.contains("KOPIE") && copy.contains(Reports.formatLoc(60)) && !copy.contains("OKP"));

        // The log view is updated through the main looper, so it must be idled before the text is
        // read.
        ShadowLooper.idleMainLooper();
        String log = ((TextView) main.findViewById(R.id.textView_apiLog)).getText().toString();
        assertTrue(log, log.contains("127.0.0.1 POST /ekasa/v1/receipt\n") && log.contains("201 Created"));
    }

    @Test
    public void onlyTheLicensedClientGetsInAndErrorsAreAnswered() throws Exception {
        request("GET", "/ekasa/v1/nothing", null);
        assertEquals(404, code);
        assertEquals("127.0.0.1", Configuration.getApiAllowedIPs(ctx));
        // With the EET server stopped, registration fails and the API answers 400 with the error
        // text.
        eet.stop();
        String reply = request("POST", "/ekasa/v1/receipt", receiptJson("", 50));
        assertEquals(reply, 400, code);
        assertTrue(reply, reply.contains("<error>Error: EET server hlásí chybu -1"));

        Configuration.setApiAllowedIPs(ctx, "192.168.1.50"); // another register came first
        request("GET", "/ekasa/v1/wares", null);
        assertEquals(403, code);
    }
}
