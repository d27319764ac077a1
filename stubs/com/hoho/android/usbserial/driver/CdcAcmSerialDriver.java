/*
 * Stand-in for usb-serial-for-android (not served): a CDC-ACM device with one port.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.List;

public class CdcAcmSerialDriver implements UsbSerialDriver {
    private final List<UsbSerialPort> ports = Collections.singletonList(new UsbSerialPort());

    public CdcAcmSerialDriver(UsbDevice device) {
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return ports;
    }
}
