/*
 * Stand-in for usb-serial-for-android (not served): a serial port of a USB device. What is
 * written to it goes on standin.Paper, a line each, so that a run can read the hub's commands.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import standin.Paper;

public class UsbSerialPort {
    public static final int PARITY_NONE = 0;
    private boolean isOpen;

    public void open(UsbDeviceConnection connection) throws IOException {
        isOpen = true;
    }

    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
    }

    public void setDTR(boolean value) throws IOException {
    }

    public void setRTS(boolean value) throws IOException {
    }

    public void write(byte[] data, int timeout) throws IOException {
        if (!isOpen) {
            throw new IOException("Port not open");
        }
        Paper.print("USB serial", new String(data, StandardCharsets.UTF_8).trim());
    }

    public void close() throws IOException {
        isOpen = false;
    }
}
