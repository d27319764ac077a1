/*
 * Runs one card payment through an installed nexo payment app and hands the outcome back to the
 * calling activity. On first creation, onCreate reads the amount and currency extras and starts a
 * background thread. That thread first makes sure a payment app is installed and answers
 * host-status probes, launching the app and polling if it does not. It then posts a transaction
 * request over HTTP through the shared Nexo instance. The decoded fields go into the result intent
 * and the activity finishes. Pressing back cancels that same Nexo instance.
 */
package cz.calnora.eet.babisjevul;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cz.calnora.Utils;

public class ActivityNexo extends AppCompatActivity {
    // SIA nexo
    private static final String PACKAGE_NAME_PROD = "com.pc3k.p2pro.paymentapp.sia";
    // Test nexo
    private static final String PACKAGE_NAME_TEST = "com.pc3k.p2pro.paymentapp";

    /**
     * This instance is shared between the worker thread, which sends the request and later reads
     * the decoded result, brand, masked PAN and transaction ID from it, and onBackPressed, which
     * cancels it.
     */
    Nexo nexo = new Nexo();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nexo);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After recreation savedInstanceState is non-null, so no second payment thread starts and
        // the title is not prefixed again.
        if (savedInstanceState == null) {
            String amount = getIntent().getStringExtra("amount");
            String currency = getIntent().getStringExtra("currency");
            toolbar.setTitle(amount + " " + currency + " - " + toolbar.getTitle());
            // The probes, sleeps and HTTP calls run off the main thread. Exceptions are only
            // printed, so a failure leaves the activity open without a result.
            new Thread(() -> {
                try {
                    checkNexoPaymentApp(this);
                    nexo(amount, currency);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Cancel runs before super so the request in progress is stopped before the activity goes
        // away.
        nexo.cancel();
        super.onBackPressed();
    }

    private void nexo(String amount, String currency) {
        String url = Configuration.getNexoUrl(this);
        String saleId = Configuration.getDeviceId(this);
        // Keeps the last four digits of the current millis; for example, 123456789 % 10000 gives
        // "6789".
        String serviceId = "" + System.currentTimeMillis() % 10000;
        String POIID = "PB0219AQxxxxx";
        String transactionID = "" + System.currentTimeMillis();

            String data = nexo.createTransactionRequest(amount, currency, saleId, POIID, serviceId, transactionID);
            // The transaction call passes 300 as its final argument where the status probe passes
            // 5, so the payment gets far more room than the probe.
            int httpCode = nexo.http(url, "user", "pass", data, 300);

            // Only HTTP 200 is decoded. Otherwise the intent still returns RESULT_OK with whatever
            // field values nexo already holds.
            if (httpCode == 200) {
                nexo.decodeTransactionResponse(nexo.data);
            }

        Intent returnIntent = new Intent();
        returnIntent.putExtra("Result", nexo.result);
        returnIntent.putExtra("AdditionalResponse", nexo.additionalResponse);
        returnIntent.putExtra("Brand", nexo.brand);
        returnIntent.putExtra("MaskedPan", nexo.maskedPan);
        returnIntent.putExtra("TransactionID", nexo.transactionID);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Uses its own Nexo object so that repeated probes do not overwrite the shared transaction
     * fields. It returns true only for HTTP 200 with a decoded result of "Success".
     */
    private static boolean nexoTest(Context context) {
        Nexo nexo = new Nexo();
        String url = Configuration.getNexoUrl(context);
        String saleId = Configuration.getDeviceId(context);
        String serviceId = "" + System.currentTimeMillis() % 10000;
        String POIID = "PB0219AQxxxxx";
        String data = nexo.createHostStatusRequest(saleId, POIID, serviceId);
        int httpCode = nexo.http(url, "user", "pass", data, 5);

        if (httpCode == 200) {
            nexo.decodeTestResponse(nexo.data);
            return "Success".equals(nexo.result);
        }

        return false;
    }

    public static void checkNexoPaymentApp(Activity activity) {
        String packageName = PACKAGE_NAME_TEST;

        try {
            PackageManager packageManager = activity.getPackageManager();

        // The production package wins when both are installed. If neither is installed, the
        // exception is caught below, and nexo() still runs afterwards.
        if (isPackageInstalled(PACKAGE_NAME_PROD, packageManager)) {
            packageName = PACKAGE_NAME_PROD;
        } else if (!isPackageInstalled(PACKAGE_NAME_TEST, packageManager)) {
            throw new Exception("Payment app not installed!");
        }

        // When the first probe fails, the app is launched. After Utils.sleep(2000) it is probed up
        // to ten more times, with Utils.sleep(400) between attempts, stopping at the first
        // success. finishActivity then runs whether or not a probe succeeded.
        if (!nexoTest(activity)) {
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            activity.startActivityForResult(intent, 12345);

            Utils.sleep(2000);

            // wait to start and initialize
            for (int n = 0; n < 10; n++) {
                if (nexoTest(activity)) {
                    break;
                }
                Utils.sleep(400);
            }

            activity.finishActivity(12345);
        }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Check if package is installed
     *
     * @param packageName package name
     * @param packageManager package manager
     * @return true if package is on device
     */
    private static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        // Only NameNotFoundException is mapped to false; any other exception propagates to the
        // caller.
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
