/*
 * Stand-in for usb-serial-for-android (not served): it knows no device of its own, so the caller
 * falls back to a CDC-ACM driver.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

public class UsbSerialProber {
    private static final UsbSerialProber defaultProber = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return defaultProber;
    }

    public UsbSerialDriver probeDevice(UsbDevice device) {
        return null;
    }
}
