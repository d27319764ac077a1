// Stand-in for the iPOS printer service's AIDL (a device, not available here): the calls that DeviceTc makes.
package com.iposprinter.iposprinterservice;

import android.graphics.Bitmap;
import com.iposprinter.iposprinterservice.IPosPrinterCallback;

interface IPosPrinterService {
    void printerInit(IPosPrinterCallback callback);
    void setPrinterPrintAlignment(int alignment, IPosPrinterCallback callback);
    void printText(String text, IPosPrinterCallback callback);
    void printSpecifiedTypeText(String text, String typeface, int fontSize, IPosPrinterCallback callback);
    void printBitmap(int alignment, int bitmapSize, in Bitmap bitmap, IPosPrinterCallback callback);
    void printQRCode(String data, int moduleSize, int errorCorrectionLevel, IPosPrinterCallback callback);
    void printBlankLines(int lines, int height, IPosPrinterCallback callback);
    void printerPerformPrint(int feedLines, IPosPrinterCallback callback);
}
