/*
 * Card payment through the Softpay payment app on this device: the amount in minor units goes to
 * the app and its transaction or failure comes back to the callback on the main thread.
 */
package cz.calnora.eet.babisjevul;

import android.app.Activity;
import android.content.Context;

import io.softpay.client.Failure;
import io.softpay.client.SoftpayClient;
import io.softpay.client.domain.Transaction;

public class TerminalSoftpay {

    public interface OnPaymentDone {
        void onDone(Transaction transaction, Failure failure);
    }

    public void processPayment(Activity activity, long amountMinor, String currency, OnPaymentDone onDone) {
        SoftpayClient.payment(activity, amountMinor, currency,
                (transaction, failure) -> activity.runOnUiThread(() -> onDone.onDone(transaction, failure)));
    }

    public static String createInfo(Context context, Transaction transaction) {
        return "Softpay " + DataHelper.formatNumber(transaction.getAmount() / 100.0, 2) + " " + transaction.getCurrency()
                + "\n" + context.getString(R.string.Transaction) + " " + transaction.getRequestId();
    }

    public static String code2text(int code) {
        switch (code) {
            case Failure.INVALID_AMOUNT:
                return "Neplatná částka";
            case Failure.UNSUPPORTED_CURRENCY:
                return "Nepodporovaná měna";
            default:
                return "Platba se nezdařila";
        }
    }
}
