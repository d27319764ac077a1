/*
 * Hosts one card payment: reads amount and currency from the launching intent, starts a Softpay
 * terminal payment, and when the callback arrives packs a result code and message into an intent
 * that is both broadcast locally and returned as the activity result before closing.
 */
package cz.calnora.eet.babisjevul;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.softpay.client.Failure;
import io.softpay.client.domain.Transaction;

public class ActivitySoftpay extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card);
        getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Payment starts only on first creation, so recreating the activity, such as on rotation,
        // does not begin a second charge.
        if (savedInstanceState == null) {

            double amount = getIntent().getDoubleExtra("amount", 0.0);
            String currency = getIntent().getStringExtra("currency");
            toolbar.setTitle(amount+" "+currency + " - Softpay Terminal");
            // Amount goes to minor units, rounded: 19.99 becomes 1999. A missing extra gives 0.
            new TerminalSoftpay().processPayment(this, Math.round(amount*100), currency, this::finishPayment);
        }
    }


    private void finishPayment(Transaction trx, Failure failure) {


        Intent data = new Intent("SoftpayPaymentData");

        String message;
        String code ;
        // A non-null transaction means success; otherwise the failure object is read and must not
        // be null.
        if (trx!=null){
            code = "Success";
            message = TerminalSoftpay.createInfo(this, trx);
        }else{
            code = "Error";
            // The failure's own text, if any, comes first with a trailing space, followed by the
            // description and number for its code.
            message = failure.getFailureMessage()!=null ? failure.getFailureMessage()+" " : "";
            message +=  TerminalSoftpay.code2text(failure.getCode()) + " (code "+failure.getCode()+").";

        }

        data.putExtra("Result", code);
        data.putExtra("Message", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(data);

        // RESULT_OK is set even on failure, so callers must read the "Result" extra to tell
        // success from error.
        setResult(RESULT_OK, data);
        finish();
    }

}
