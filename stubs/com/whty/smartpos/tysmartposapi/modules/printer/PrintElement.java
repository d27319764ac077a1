/*
 * Stand-in for the Tianyu smart POS SDK (a device, not available here): one element to print, an
 * image or a text with its alignment and format.
 */
package com.whty.smartpos.tysmartposapi.modules.printer;

import android.graphics.Bitmap;

public class PrintElement {
    public final Bitmap bitmap;
    public final String text;

    public PrintElement(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.text = null;
    }

    public PrintElement(String text) {
        this(text, 1, 3);
    }

    public PrintElement(String text, int align, int format) {
        this.bitmap = null;
        this.text = text;
    }
}
