/*
 * Stand-in for the SumUp SDK (a card payment service, not available here): a checkout of a
 * positive amount goes through with a transaction code; any other amount is declined.
 */
package com.sumup;

import java.util.UUID;

public class SumUpCheckout {

    public interface Listener {
        void onResult(boolean isSuccess, String transactionCode, String message);
    }

    public static void checkout(double amount, String currency, Listener listener) {
        if (amount > 0) {
            listener.onResult(true, UUID.randomUUID().toString().substring(0, 8).toUpperCase(), amount + " " + currency);
        } else {
            listener.onResult(false, null, "Invalid amount");
        }
    }
}
