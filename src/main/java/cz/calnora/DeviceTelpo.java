/*
 * Prints mixed item lists on a UsbThermalPrinter created anew for each job. Text strings are split
 * at inline brace commands, and each segment is added with its own enlargement and alignment.
 * Bitmaps and ZXing-rendered QR codes are printed as logos after the text added before them, and
 * the rest of the text by a printString after the loop; stop ends every job. printData instead
 * resets a new printer and hands raw bytes to EscPosCommandExe.
 */
package cz.calnora;

import android.content.Context;
import android.graphics.Bitmap;

import com.common.apiutil.printer.UsbThermalPrinter;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Hashtable;
import java.util.List;

public class DeviceTelpo {

    private static DeviceTelpo instance = null;

    private DeviceTelpo() {
    }

    public static DeviceTelpo getInstance() {
        if(instance == null) instance = new DeviceTelpo();
        return instance;
    }

    private void print(Context ctx, List<Object> printObjects) {
        UsbThermalPrinter printer = null;
        try {
            printer = new UsbThermalPrinter(ctx);
            // The printer is reset and given fixed monospace, line spacing, text size, indent and
            // gray settings before any item, so every job starts from the same state.
            printer.reset();
            printer.setMonoSpace(true);
            printer.setLineSpace(0);
            printer.setTextSize(22);
            printer.setLeftIndent(10);
            printer.setGray(7);
            for(Object o: printObjects){
                if(o instanceof Bitmap){
                    printer.printString();
                    printer.setAlgin(1);
                    printer.printLogo((Bitmap)o, true);
                } else {
                    String s = (String)o;
                    if(s.startsWith("QR: ")){
                        String qr = s.substring(4).replace("\n", "");
                        // The QR payload is the string without its "QR: " prefix and newlines,
                        // rendered as a 288 by 288 bitmap and printed at alignment 1.
                        Bitmap b = CreateCode(qr, BarcodeFormat.QR_CODE, 288, 288);
                        printer.printString();
                        printer.setAlgin(1);
                        printer.printLogo(b, true);
                    } else {
                        printer.setAlgin(0);
                        printSpecial(printer, s);
                    }
                }
            }
            printer.printString();
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            if (printer != null) printer.stop();
        }
    }

    /**
     * Keeps width, height and centering as state across the whole string. 's', 'h', 'w' and 'l'
     * set the width and height flags to 0 or 1, and 'c' turns centering on, with no command that
     * turns it off again within the string. The loop skips the command letter and the character
     * after it. Each segment is passed to printFormatted with the state in force before the next
     * '{'.
     */
    private void printSpecial(UsbThermalPrinter printer, String toPrint) {
        StringBuilder curr = new StringBuilder(256);
        int fontWidth = 0;
        int fontHeight = 0;
        boolean centered = false;
        for (int i = 0; i < toPrint.length(); ++i) {
            char c = toPrint.charAt(i);
            if (c == '{') {
                if (curr.length() > 0) {
                    printFormatted(printer, curr.toString(), fontWidth, fontHeight, centered);
                    curr.setLength(0);
                    
                }
                char cmd = toPrint.charAt(i + 1);
                i += 2;
                switch (cmd) {
                    case 's':
                        fontHeight = 0;
                        fontWidth = 0;
                        break;
                    case 'h':
                        fontHeight = 1;
                        fontWidth = 0;
                        break;
                    case 'w':
                        fontHeight = 0;
                        fontWidth = 1;
                        break;
                    case 'l':
                        fontHeight = 1;
                        fontWidth = 1;
                        break;
                    case 'c':
                        centered = true;
                        break;
                }
            } else {
                curr.append(c);
                
            }
        }
        printFormatted(printer, curr.toString(), fontWidth, fontHeight, centered);
    }

    private void printFormatted(UsbThermalPrinter printer, String txt, int fontWidth, int fontHeight, boolean centered) {
        // Drops one trailing newline only, and raises the 0 or 1 flags to factors 1 or 2, so a
        // '{l' segment "Total\n" is added as "Total" with enlargeFontSize(2, 2). Centered segments
        // use alignment 1 and others use 0. Failures are logged per segment, so later segments are
        // still added.
        if (txt.endsWith("\n")) txt = txt.substring(0, txt.length() - 1);
        fontWidth = fontWidth + 1;
        fontHeight = fontHeight + 1;
        try {
            printer.enlargeFontSize(fontWidth, fontHeight);
            printer.setAlgin(centered ? 1 : 0);
            printer.addString(txt);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Renders any ZXing format into an ARGB bitmap, black for set modules and white for the rest,
     * sized from the matrix's own dimensions. A WriterException reaches the caller, where the
     * catch in print ends the job.
     */
    public Bitmap CreateCode(String str, BarcodeFormat type,
                             int bmpWidth, int bmpHeight) throws WriterException {
        Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
        hst.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix matrix = new MultiFormatWriter().encode(
                str, type, bmpWidth, bmpHeight, hst);
        int width = matrix.getWidth();
        int height = matrix.getHeight();

        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (matrix.get(x, y)) {
                    pixels[y * width + x] = 0xff000000;
                }
                else {
                    pixels[y * width + x] = 0xffffffff;
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    public void printObjects(Context ctx, int width, List<Object> printObjects) {
        print(ctx, printObjects);
    }

    public void printData(Context ctx, byte[] data) {
        try {
            UsbThermalPrinter printer = new UsbThermalPrinter(ctx);
            printer.reset();
            printer.EscPosCommandExe(data);
            printer.stop();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void init(Context ctx) {

    }
}
