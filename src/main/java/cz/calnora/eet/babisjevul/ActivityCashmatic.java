/*
 * Cash through the Cashmatic machine. A deposit shows the amount counted so far and returns it
 * as "inserted" when it is ended; a withdraw asks for the amount and returns what the machine paid
 * out as "dispensed". An error of the machine is shown and the activity ends without a result.
 */
package cz.calnora.eet.babisjevul;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import cz.calnora.DeviceCashmatic;

import java.util.function.DoubleConsumer;

/**
 * Drives the cash machine through DeviceCashmatic: the "action" extra picks a deposit or a
 * withdrawal, and "currency" is used only for display. Each device call runs on its own thread
 * through run, and its result comes back on the UI thread. A deposit starts at once and is then
 * polled every 500 ms until the button ends it. A withdrawal reads the amount field when the
 * button is pressed. Any device error opens a dialog whose OK closes the activity without setting
 * a result.
 */
public class ActivityCashmatic extends AppCompatActivity {
    private DeviceCashmatic device;
    private TextView textView;
    /**
     * Bound to the main looper, so the delayed polls run on the UI thread, where textView may be
     * touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set once the deposit has started and cleared when the button ends it; each poll checks it,
     * so clearing it stops the chain of polls.
     */
    private boolean isDepositRunning;

    /**
     * One blocking device call returning an amount. It can throw, so run can turn any failure into
     * the error dialog.
     */
    interface DeviceCall {
        double call() throws Exception;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        device = new DeviceCashmatic(Configuration.getCashmaticHost(this), Configuration.getCashmaticUser(this), Configuration.getCashmaticPassword(this));
        String currency = getIntent().getStringExtra("currency");
        // Any action other than ACTION_DEPOSIT, including a missing extra (0), is treated as a
        // withdrawal.
        boolean isDeposit = getIntent().getIntExtra("action", 0) == DeviceCashmatic.ACTION_DEPOSIT;

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        textView = new TextView(this);
        textView.setTextSize(24);
        EditText editAmount = new EditText(this);
        editAmount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        editAmount.setHint(getString(R.string.Withdraw) + " " + currency);
        Button button = new Button(this);
        button.setText(R.string.OK);
        layout.addView(textView);
        // The amount field is shown only for a withdrawal, because a deposit's amount is whatever
        // the machine counts.
        if (!isDeposit) {
            layout.addView(editAmount);
        }
        layout.addView(button);
        setContentView(layout);
        setTitle("Cashmatic – " + getString(isDeposit ? R.string.Deposit : R.string.Withdraw));

        if (isDeposit) {
            run(device::startDeposit, inserted -> {
                isDepositRunning = true;
                showInserted(inserted, currency);
            });
            button.setOnClickListener(v -> {
                isDepositRunning = false;
                // The flag is cleared before endDeposit is called, so a poll already queued does
                // nothing, and the final counted amount is returned.
                run(device::endDeposit, inserted -> finishWith("inserted", inserted));
            });
        } else {
            // The amount is parsed inside the worker thread. Empty or non-numeric text throws
            // there and ends in the error dialog, which closes the activity.
            button.setOnClickListener(v -> run(() -> device.withdraw(Double.parseDouble(editAmount.getText().toString())),
                    dispensed -> finishWith("dispensed", dispensed)));
        }
    }

    /**
     * Shows the amount, then schedules the next getInserted 500 ms later. Its result calls this
     * method again, so the poll keeps going until isDepositRunning is false.
     */
    private void showInserted(double inserted, String currency) {
        textView.setText(DataHelper.formatNumberLoc(inserted, 2) + " " + currency);
        handler.postDelayed(() -> {
            if (isDepositRunning) {
                run(device::getInserted, value -> showInserted(value, currency));
            }
        }, 500);
    }

    /**
     * A new thread per call keeps the blocking device I/O off the UI thread. Both the result and
     * the error dialog are posted back with runOnUiThread.
     */
    private void run(DeviceCall call, DoubleConsumer onResult) {
        new Thread(() -> {
            try {
                double value = call.call();
                runOnUiThread(() -> onResult.accept(value));
            } catch (Exception e) {
                runOnUiThread(() -> new AlertDialog.Builder(this)
                        .setTitle(R.string.Warning)
                        .setMessage(e.getMessage())
                        .setPositiveButton(R.string.OK, (dialog, which) -> finish())
                        .show());
            }
        }).start();
    }

    /**
     * The amount goes back as a double under the given extra name, "inserted" or "dispensed".
     */
    private void finishWith(String extra, double value) {
        setResult(RESULT_OK, new Intent().putExtra(extra, value));
        finish();
    }
}
