/*
 * Stand-in for the Softpay SDK (a payment app on the device, not available here): a payment that
 * went through.
 */
package io.softpay.client.domain;

public class Transaction {
    private final long amount;
    private final String currency;
    private final String requestId;

    public Transaction(long amount, String currency, String requestId) {
        this.amount = amount;
        this.currency = currency;
        this.requestId = requestId;
    }

    public long getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getRequestId() {
        return requestId;
    }
}
