/*
 * Stand-in for the Softpay SDK (a payment app on the device, not available here): why a payment
 * did not go through.
 */
package io.softpay.client;

public class Failure {
    public static final int INVALID_AMOUNT = 1;
    public static final int UNSUPPORTED_CURRENCY = 2;

    private final int code;
    private final String failureMessage;

    public Failure(int code, String failureMessage) {
        this.code = code;
        this.failureMessage = failureMessage;
    }

    public int getCode() {
        return code;
    }

    public String getFailureMessage() {
        return failureMessage;
    }
}
