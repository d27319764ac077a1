/*
 * Stand-in for the Telpo printer SDK (a device, not available here): the added strings are
 * written on standin.Paper when printString prints them, a logo at once.
 */
package com.common.apiutil.printer;

import android.content.Context;
import android.graphics.Bitmap;

import standin.Paper;

public class UsbThermalPrinter {
    private final StringBuilder text = new StringBuilder();

    public UsbThermalPrinter(Context context) {
    }

    public void reset() {
        text.setLength(0);
    }

    public void setMonoSpace(boolean isMonoSpace) {
    }

    public void setLineSpace(int space) {
    }

    /**
     * Size is ignored in this stub, so it never shows on Paper; the device SDK applies it to
     * printed text.
     */
    public void setTextSize(int size) {
    }

    public void setLeftIndent(int indent) {
    }

    public void setGray(int gray) {
    }

    public void setAlgin(int alignment) {
    }

    public void enlargeFontSize(int width, int height) {
    }

    public void addString(String string) {
        text.append(string).append('\n');
    }

    public void printString() {
        for (String line : text.length() == 0 ? new String[0] : text.toString().split("\n")) {
            Paper.print("Telpo", line);
        }
        text.setLength(0);
    }

    public void printLogo(Bitmap bitmap, boolean isBuffer) {
        Paper.print("Telpo", Paper.image(bitmap.getWidth(), bitmap.getHeight()));
    }

    public void EscPosCommandExe(byte[] data) {
        Paper.print("Telpo", "[ESC/POS " + data.length + " bytes]");
    }

    public void stop() {
    }
}
