/*
 * Stand-in for the Softpay SDK (a payment app on the device, not available here). The payment app
 * takes a positive amount in CZK or EUR and answers with the transaction; anything else fails
 * with the failure's code. The answer comes on another thread, as from the app.
 */
package io.softpay.client;

import android.content.Context;

import io.softpay.client.domain.Transaction;

import java.util.UUID;

public class SoftpayClient {

    public interface Callback {
        void onDone(Transaction transaction, Failure failure);
    }

    public static void payment(Context context, long amountMinor, String currency, Callback callback) {
        new Thread(() -> {
            if (amountMinor <= 0) {
                callback.onDone(null, new Failure(Failure.INVALID_AMOUNT, null));
            } else if (!"CZK".equals(currency) && !"EUR".equals(currency)) {
                callback.onDone(null, new Failure(Failure.UNSUPPORTED_CURRENCY, currency));
            } else {
                callback.onDone(new Transaction(amountMinor, currency, UUID.randomUUID().toString()), null);
            }
        }).start();
    }
}
