/*
 * Subclasses the analytics kit's FirebaseAnalytics so that user properties and events reach the
 * parent only when their names are on a fixed list. Any other name throws before super is called,
 * so nothing is sent for it. Callers see the class through the AnalyticsTracker interface.
 */
package com.fenvevo.merchant.reader.tracking;

import android.content.Context;
import android.os.Bundle;

import com.fenvevo.analyticskit.FirebaseAnalytics;

public class FirebaseTracker extends FirebaseAnalytics implements AnalyticsTracker {

    public FirebaseTracker(Context context) {
        super(context);
    }

    @Override
    public void setUserProperty(String key, String value) {
        // Four property keys are allowed. For example, "currency_code" is forwarded with its value
        // unchanged, while "currency" throws IllegalStateException.
        switch (key) {
            case "currency_code":
            case "country_code":
            case "products_count":
            case "mcc":
                new StringBuilder("Sending Firebase user property: ").append(key).append(" with value: ")
                        .append(value);
                super.setUserProperty(key, value);
                break;
            default:
                throw new IllegalStateException("Invalid Firebase user property: " + key +
                        ". Do NOT add another property without public discussion, there is limit of 25 properties and they cannot be deleted");
        }
    }

    @Override
    public void trackEvent(String key, Bundle bundle) {
        // Seven event names are allowed, and the bundle goes to the parent as given. An unknown
        // name throws IllegalArgumentException rather than the IllegalStateException that
        // setUserProperty throws, so a handler for one type will not catch the other.
        switch (key) {
            case "air_bluetooth_reset":
            case "app_monitoring":
            case "reader_compatibility":
            case "reader_monitoring":
            case "reader_setup":
            case "reader_troubleshooting":
            case "reader_checkout":
                super.trackEvent(key, bundle);
                break;
            default:
                throw new IllegalArgumentException("Invalid Firebase event name: " + key +
                        ". Do NOT add another event without public discussion, number of events are limited and they cannot be deleted");
        }
    }

}
