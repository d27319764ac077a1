/*
 * Forwards crash-reporting calls to the Crashlytics library. An injectable instance serves the
 * CrashTracker interface for the user identifier and exception logging. Static methods set custom
 * keys, but only from a fixed set of names, and throw IllegalStateException for any other name.
 */
package com.fenvevo.merchant.reader.reporting;

import com.crashlytics.android.Crashlytics;

import javax.inject.Inject;

public class CrashlyticsHelper implements CrashTracker {

    /**
     * These three names are the only keys the static setters accept: count and result_count take
     * int values, and is_cancelled takes a boolean.
     */
    public static final String CUSTOM_KEY_COUNT = "count";
    public static final String CUSTOM_KEY_RESULT_COUNT = "result_count";
    public static final String CUSTOM_KEY_IS_CANCELLED = "is_cancelled";

    @Inject
    public CrashlyticsHelper() {
    }

    @Override
    public void setUserIdentifier(String identifier) {
        Crashlytics.setUserIdentifier(identifier);
    }

    @Override
    public void logException(Exception ex) {
        Crashlytics.logException(ex);
    }

    /**
     * Sends the value only for count or result_count. For example,
     * setCustomKeyIntValue("is_cancelled", 1) throws, because that key is allowed only as a
     * boolean. A null key throws NullPointerException from the String switch.
     */
    public static void setCustomKeyIntValue(String key, int value) {
        switch (key) {
            case CUSTOM_KEY_COUNT:
            case CUSTOM_KEY_RESULT_COUNT:
                new StringBuilder("Sending Crashlytics custom key: ").append(key).append(" with value: ")
                        .append(value);
                Crashlytics.setInt(key, value);
                break;
            default:
                throw new IllegalStateException("Invalid Crashlytics custom key with int value: " + key +
                        ". Do NOT add another key without public discussion, there is a limit of 64 keys and they cannot be deleted");
        }
    }

    /**
     * Accepts only is_cancelled. An int key such as count is rejected here just as a boolean key
     * is rejected by the int setter.
     */
    public static void setCustomKeyBooleanValue(String key, boolean value) {
        switch (key) {
            case CUSTOM_KEY_IS_CANCELLED:
                new StringBuilder("Sending Crashlytics custom key: ").append(key).append(" with value: ")
                        .append(value);
                Crashlytics.setBool(key, value);
                break;
            default:
                throw new IllegalStateException("Invalid Crashlytics custom key with boolean value: " + key +
                        ". Do NOT add another key without public discussion, there is a limit of 64 keys and they cannot be deleted");
        }
    }

}
