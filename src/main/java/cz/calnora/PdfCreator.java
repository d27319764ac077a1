/*
 * Writes the text of a receipt, with the logo above it, into a PDF in a monospaced font: one page
 * as wide as the receipt's line, or A4 pages for the Android print service.
 */
package cz.calnora;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.io.FileOutputStream;

public class PdfCreator {

    public void createFile(String path, String text, boolean isA4, byte[] logo, int widthChars, int fontSize) {
        Paint paint = new Paint();
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextSize(fontSize);
        int margin = fontSize;
        int lineHeight = Math.round(fontSize * 1.2f);
        int width = isA4 ? 595 : Math.round(paint.measureText("M") * widthChars) + 2 * margin;
        Bitmap bitmap = logo != null && logo.length > 0 ? BitmapFactory.decodeByteArray(logo, 0, logo.length) : null;
        int logoHeight = bitmap != null ? bitmap.getHeight() * (width - 2 * margin) / Math.max(1, bitmap.getWidth()) : 0;
        String[] lines = text.split("\n", -1);
        int height = isA4 ? 842 : logoHeight + lines.length * lineHeight + 2 * margin;

        PdfDocument document = new PdfDocument();
        int pageNumber = 1;
        PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(width, height, pageNumber).create());
        Canvas canvas = page.getCanvas();
        int y = margin;
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, new Rect(margin, y, width - margin, y + logoHeight), paint);
            y += logoHeight;
        }
        for (String line : lines) {
            if (y + lineHeight > height - margin) {
                document.finishPage(page);
                page = document.startPage(new PdfDocument.PageInfo.Builder(width, height, ++pageNumber).create());
                canvas = page.getCanvas();
                y = margin;
            }
            y += lineHeight;
            canvas.drawText(line.replaceAll("\\{[swhlc]}", ""), margin, y, paint);
        }
        document.finishPage(page);
        try (FileOutputStream out = new FileOutputStream(path)) {
            document.writeTo(out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            document.close();
        }
    }
}
