/*
 * Stand-in for usb-serial-for-android (not served): the driver of a USB serial device.
 */
package com.hoho.android.usbserial.driver;

import java.util.List;

public interface UsbSerialDriver {
    List<UsbSerialPort> getPorts();
}
