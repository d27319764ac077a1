/*
 * Stand-in for the Senraise printer SDK (a device, not available here): it writes what it is
 * asked to print on standin.Paper.
 */
package com.sr;

import android.content.Context;
import android.graphics.Bitmap;

import standin.Paper;

public class SrPrinter {
    private static final SrPrinter instance = new SrPrinter();

    public static SrPrinter getInstance(Context context) {
        return instance;
    }

    public void setLineHeight(float height) {
    }

    public void setAlignment(int alignment) {
    }

    /**
     * Does nothing here, so doubled text looks plain on Paper; the device SDK widens printed
     * characters.
     */
    public void setTextDoubleWidth(boolean isDouble) {
    }

    public void setTextDoubleHeight(boolean isDouble) {
    }

    public void printText(String text) {
        for (String line : text.split("\n")) {
            Paper.print("Senraise", line);
        }
    }

    public void printBitmap(Bitmap bitmap) {
        Paper.print("Senraise", Paper.image(bitmap.getWidth(), bitmap.getHeight()));
    }

    public void printQRCode(String data, int moduleSize, int errorLevel) {
        Paper.print("Senraise", "[QR: " + data + "]");
    }

    public void printEpson(byte[] data) {
        Paper.print("Senraise", "[ESC/POS " + data.length + " bytes]");
    }
}
