/*
 * Prints a list of mixed items on the printer returned by SrPrinter.getInstance. Each Bitmap is
 * printed at alignment 1, and each string starting with "QR: " becomes a QR code. Any other string
 * is parsed for inline brace commands that switch alignment and double width or height before its
 * text is sent. Raw byte data skips all of this and goes straight to printEpson. The class is a
 * lazily created singleton that keeps no state of its own.
 */
package cz.calnora;

import android.content.Context;
import android.graphics.Bitmap;

import com.sr.SrPrinter;

import java.util.List;

public class DeviceSenraise {

    private static DeviceSenraise instance = null;

    private DeviceSenraise() {
    }

    public static DeviceSenraise getInstance() {
        if(instance == null) instance = new DeviceSenraise();
        return instance;
    }

    /**
     * Alignment goes back to 0 after every bitmap and QR code, so the next text item starts from
     * alignment 0. Any exception, including a ClassCastException for an item that is neither
     * Bitmap nor String, stops the rest of the list and is only logged.
     */
    private void print(SrPrinter printer, List<Object> printObjects) {
        try {
            printer.setLineHeight(1.00f);
            for(Object o: printObjects){
                if(o instanceof Bitmap){
                    Bitmap b = (Bitmap)o;
                    printer.setAlignment(1);
                    printer.printBitmap(b);
                    printer.setAlignment(0);
                } else {
                    String s = (String)o;
                    if(s.startsWith("QR: ")){
                        // The 4-character prefix is dropped and every newline removed, so "QR:
                        // abc\n" encodes "abc".
                        String qr = s.substring(4).replace("\n", "");
                        printer.setAlignment(1);
                        printer.printQRCode(qr, 7, 0);
                        printer.setAlignment(0);
                    } else {
                        printer.setAlignment(0);
                        printText(printer, s);
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Text is buffered and flushed whenever a '{' is met, so each segment prints with the settings
     * chosen before it. A command is the single character after '{', and the loop skips it plus
     * one more character, so "{w}BIG" prints "BIG" at double width. Unknown command letters are
     * passed over with no effect, and the final flush runs even when the buffer is empty.
     */
    private void printText(SrPrinter printer, String toPrint) {
        StringBuilder curr = new StringBuilder(256);
        for (int i = 0; i < toPrint.length(); ++i) {
            char c = toPrint.charAt(i);
            if (c == '{') {
                if (curr.length() > 0) {
                    printer.printText(curr.toString());
                    curr.setLength(0);
                }
                char cmd = toPrint.charAt(i + 1);
                i += 2;
                switch (cmd) {
                    case 'c':
                        printer.setAlignment(1);
                        break;
                    case 's':
                        printer.setTextDoubleWidth(false);
                        printer.setTextDoubleHeight(false);
                        break;
                    case 'w':
                        printer.setTextDoubleWidth(true);
                        printer.setTextDoubleHeight(false);
                        break;
                    case 'h':
                        printer.setTextDoubleWidth(false);
                        printer.setTextDoubleHeight(true);
                        break;
                    case 'l':
                        printer.setTextDoubleWidth(true);
                        printer.setTextDoubleHeight(true);
                        break;
                }
            } else {
                curr.append(c);
            }
        }
        printer.printText(curr.toString());
    }

    public void printObjects(Context ctx, List<Object> printObjects) {
        print(SrPrinter.getInstance(ctx), printObjects);
    }

    public void printData(Context ctx, byte[] data) {
        SrPrinter.getInstance(ctx).printEpson(data);
    }
}
