/*
 * Prints mixed item lists on a printer obtained through DeviceServiceManager, turning every item
 * into an image in the printer's queue. Bitmaps and QR codes are added directly. Each text string
 * is rendered through a monospace PrintTemplate whose font size is fitted to the requested
 * character width. A marker string can request a paper cut, which the listener performs once
 * printRuiQueue reports the job finished. printObjects checks that the service is reachable and
 * the printer state is 0 before building the queue, and all errors are only logged.
 */
package cz.calnora;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.RemoteException;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.obtatec.cloudpos.aidl.printer.AidlPrinter;
import com.obtatec.cloudpos.aidl.printer.AidlPrinterListener;
import com.obtatec.cloudpos.aidl.printer.Align;
import com.obtatec.cloudpos.aidl.printer.PrintCuttingMode;
import com.obtatec.cloudpos.aidl.printer.PrintTemplate;
import com.obtatec.cloudpos.aidl.printer.TextUnit;
import com.obtatec.cloudpos.service.DeviceServiceManager;

import java.util.Hashtable;
import java.util.List;

public class DeviceObtatec {
    private static final String TAG = "DeviceObtatec";
    private static final int DEFAULT_PAPER_WIDTH = 384;
    private static final float CHAR_WIDTH_RATIO = 0.6f;
    private static final float LINE_HEIGHT_RATIO = 1.2f;
    private static final int QR_CODE_SIZE = 288;

    private static DeviceObtatec instance;
    /**
     * Set just before printRuiQueue when a cut was requested, and cleared by onPrintFinish. It is
     * volatile because the listener callback can run on a different thread from the one that
     * starts the job.
     */
    private volatile AidlPrinter cutPrinter;

    private final AidlPrinterListener listener = new AidlPrinterListener.Stub() {
        @Override
        public void onError(int err) {
            Log.w(TAG, "Chyba tisku, kód " + err);
        }

        @Override
        public void onPrintFinish() {
            // The pending printer is taken and cleared first, so a job that finishes without a cut
            // request, or a repeated finish notification, cuts nothing.
            AidlPrinter pendingCutPrinter = cutPrinter;
            cutPrinter = null;
            if (pendingCutPrinter == null) {
                return;
            }
            try {
                int cutResult = pendingCutPrinter.cuttingPaper(PrintCuttingMode.CUTTING_MODE_HALT);
                if (cutResult != 0) {
                    Log.w(TAG, "Odstřih papíru se nepodařil, kód " + cutResult);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    private DeviceObtatec() {
    }

    public static DeviceObtatec getInstance() {
        if (instance == null) {
            instance = new DeviceObtatec();
        }
        return instance;
    }

    public void init(Context ctx) {
        DeviceServiceManager.getInstance().init(ctx.getApplicationContext());
    }

    public void printObjects(Context ctx, int width, List<Object> printObjects) {
        try {
            AidlPrinter printer = getPrinter(ctx);
            if (printer == null) {
                Log.w(TAG, "Služba USDK není dostupná, tisk se nevytiskne.");
                return;
            }
            int state = printer.getPrinterState();
            if (state != 0) {
                Log.w(TAG, "Tiskárna není připravena, stav " + state);
                return;
            }
            print(ctx, printer, width, printObjects);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Polls every 100 ms up to 20 times, about two seconds, and calls init only before the first
     * wait. Returns null if the print manager is still unavailable, which printObjects treats as
     * no service.
     */
    private AidlPrinter getPrinter(Context ctx) {
        AidlPrinter printer = DeviceServiceManager.getInstance().getPrintManager();
        int retryCount = 0;
        while (printer == null && retryCount < 20) {
            if (retryCount == 0) {
                init(ctx);
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ignored) {
            }
            printer = DeviceServiceManager.getInstance().getPrintManager();
            retryCount++;
        }
        return printer;
    }

    /**
     * Worked example: paper width 384 and 32 characters give 384 / (32 × 0.6) = 20, and 64
     * characters give 10. 100 characters give 6, which is raised to the minimum of 8. Items are
     * handled in list order, and the QR check runs before the marker checks. Each "<CUT_PAPER/>"
     * overwrites the flag with the current cutting support.
     */
    private void print(Context ctx, AidlPrinter printer, int width, List<Object> printObjects) throws RemoteException {
        // Font size so that the requested number of characters fits the paper width
        int fontSizeMultiplier = Math.max(8, (int) (getPaperWidth() / (width * CHAR_WIDTH_RATIO)));

        PrintTemplate template = PrintTemplate.getInstance();
        // The template is initialized once per job and cleared by printText before each string, so
        // every text string becomes one separate image.
        template.init(ctx, Typeface.MONOSPACE);

        boolean cutRequested = false;
        for (Object object : printObjects) {
            if (object instanceof Bitmap) {
                printer.addRuiImage((Bitmap) object, Align.CENTER.getValue());
                continue;
            }

            String printableContent = (String) object;
            if (printableContent.startsWith("QR: ")) {
                String qr = printableContent.substring(4).replace("\n", "");
                Bitmap bitmap = createQrCode(qr, QR_CODE_SIZE);
                if (bitmap != null) {
                    printer.addRuiImage(bitmap, Align.CENTER.getValue());
                }
                continue;
            }

            if (object.equals("<OPEN_DRAWER/>")) {
                // The drawer command is ignored on this device.
                continue;
            }

            if (object.equals("<CUT_PAPER/>")) {
                cutRequested = isCuttingSupported();
                continue;
            }

            printText(printer, template, printableContent, fontSizeMultiplier);
        }

        // The cut target must be stored before printRuiQueue so it is in place when onPrintFinish
        // fires. With no cut request it is reset to null, so a previous job's printer is not cut.
        cutPrinter = cutRequested ? printer : null;
        printer.printRuiQueue(listener);
    }

    /**
     * Reads a system property and counts only a trimmed "true" as support; any exception means no
     * cut.
     */
    private boolean isCuttingSupported() {
        try {
            String supported = DeviceServiceManager.getInstance()
                    .getSystemManager()
                    .SystemPropertiesGet("ro.device.support.cutting_paper", "false");
            return "true".equals(supported.trim());
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Segments keep the scale and alignment in force before the next '{'. 's', 'w', 'h' and 'l'
     * pick 1× or 2× horizontal and vertical scale, 'c' switches to centered for the rest of the
     * string, and the command letter plus the following character are skipped. After the last
     * segment the template is drawn into one bitmap and queued with alignment value 0. A null
     * bitmap queues nothing.
     */
    private void printText(
            AidlPrinter printer,
            PrintTemplate template,
            String printableContent,
            int fontSizeMultiplier
    ) throws RemoteException {
        template.clear();
        StringBuilder current = new StringBuilder(256);
        Align align = Align.LEFT;
        float scaleX = 1f;
        float scaleY = 1f;

        for (int index = 0; index < printableContent.length(); ++index) {
            char character = printableContent.charAt(index);
            if (character == '{') {
                if (current.length() > 0) {
                    addText(template, current.toString(), fontSizeMultiplier, scaleX, scaleY, align);
                    current.setLength(0);
                }

                char command = printableContent.charAt(index + 1);
                index += 2;

                if (command == 's') {
                    scaleX = 1f;
                    scaleY = 1f;
                } else if (command == 'w') {
                    scaleX = 2f;
                    scaleY = 1f;
                } else if (command == 'h') {
                    scaleX = 1f;
                    scaleY = 2f;
                } else if (command == 'l') {
                    scaleX = 2f;
                    scaleY = 2f;
                } else if (command == 'c') {
                    align = Align.CENTER;
                }
            } else {
                current.append(character);
            }
        }

        if (current.length() > 0) {
            addText(template, current.toString(), fontSizeMultiplier, scaleX, scaleY, align);
        }

        Bitmap bitmap = template.getPrintBitmap();
        if (bitmap != null) {
            printer.addRuiImage(bitmap, 0);
        }
    }

    private void addText(
            PrintTemplate template,
            String text,
            int fontSizeMultiplier,
            float scaleX,
            float scaleY,
            Align align
    ) {
        // One trailing newline is dropped, and an empty result becomes a space, so a segment of
        // just "\n" still adds a text unit.
        if (text.endsWith("\n")) {
            text = text.substring(0, text.length() - 1);
        }
        if (text.isEmpty()) {
            text = " ";
        }

        // Extra spacing applies only to enlarged height: with font size 20 and scaleY 2, round(20
        // × 1.2 × 1 / 2) = 12, while scaleY 1 leaves 0.
        int lineSpacing = 0;
        if (scaleY > 1f) {
            lineSpacing = Math.round(fontSizeMultiplier * LINE_HEIGHT_RATIO * (scaleY - 1f) / 2f);
        }

        template.add(new TextUnit(text, fontSizeMultiplier, align)
                .setScaleX(scaleX)
                .setScaleY(scaleY)
                .setLineSpacing(lineSpacing));
    }

    /**
     * Falls back to 384 when the property is missing or not a number, or when the service throws.
     */
    private int getPaperWidth() {
        try {
            String width = DeviceServiceManager.getInstance()
                    .getSystemManager()
                    .SystemPropertiesGet("ro.device.paper.width", String.valueOf(DEFAULT_PAPER_WIDTH));
            return Integer.parseInt(width.trim());
        } catch (Exception ignored) {
            return DEFAULT_PAPER_WIDTH;
        }
    }

    /**
     * Returns null on any encoding failure, and the caller then skips that QR item instead of
     * ending the job. The bitmap takes the matrix's dimensions, black for set modules and white
     * for the rest.
     */
    private Bitmap createQrCode(String content, int size) {
        try {
            Hashtable<EncodeHintType, String> hints = new Hashtable<>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");

            BitMatrix matrix = new MultiFormatWriter().encode(
                    content,
                    BarcodeFormat.QR_CODE,
                    size,
                    size,
                    hints
            );
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
