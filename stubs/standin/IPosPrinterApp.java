/*
 * Stand-in for the iPOS printer service app of TC devices (a device, not available here): the
 * service that DeviceTc binds. It writes what it is asked to print on Paper.
 */
package standin;

import android.graphics.Bitmap;

import com.iposprinter.iposprinterservice.IPosPrinterCallback;
import com.iposprinter.iposprinterservice.IPosPrinterService;

public class IPosPrinterApp extends IPosPrinterService.Stub {

    @Override
    public void printerInit(IPosPrinterCallback callback) {
    }

    @Override
    public void setPrinterPrintAlignment(int alignment, IPosPrinterCallback callback) {
    }

    @Override
    public void printText(String text, IPosPrinterCallback callback) {
        for (String line : text.split("\n")) {
            Paper.print("iPOS", line);
        }
    }

    @Override
    public void printSpecifiedTypeText(String text, String typeface, int fontSize, IPosPrinterCallback callback) {
        printText(text, callback);
    }

    @Override
    public void printBitmap(int alignment, int bitmapSize, Bitmap bitmap, IPosPrinterCallback callback) {
        Paper.print("iPOS", Paper.image(bitmap.getWidth(), bitmap.getHeight()));
    }

    @Override
    public void printQRCode(String data, int moduleSize, int errorCorrectionLevel, IPosPrinterCallback callback) {
        Paper.print("iPOS", "[QR: " + data + "]");
    }

    @Override
    public void printBlankLines(int lines, int height, IPosPrinterCallback callback) {
    }

    @Override
    public void printerPerformPrint(int feedLines, IPosPrinterCallback callback) {
    }
}
