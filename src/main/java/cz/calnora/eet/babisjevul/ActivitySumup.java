/*
 * Card payment through SumUp (extras "amount", "currency"). The result goes out as the local
 * broadcast "SumupPaymentData" and as the activity's result: "Result" is "Success" or "Error",
 * "Message" the payment's info or the reason.
 */
package cz.calnora.eet.babisjevul;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sumup.SumUpCheckout;

public class ActivitySumup extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (savedInstanceState == null) {
            double amount = getIntent().getDoubleExtra("amount", 0.0);
            String currency = getIntent().getStringExtra("currency");
            toolbar.setTitle(amount + " " + currency + " - SumUp");
            SumUpCheckout.checkout(amount, currency, (isSuccess, transactionCode, message) -> {
                Intent data = new Intent("SumupPaymentData");
                data.putExtra("Result", isSuccess ? "Success" : "Error");
                data.putExtra("Message", isSuccess ? "SumUp " + message + "\n" + getString(R.string.Transaction) + " " + transactionCode : message);
                LocalBroadcastManager.getInstance(this).sendBroadcast(data);
                setResult(RESULT_OK, data);
                finish();
            });
        }
    }
}
