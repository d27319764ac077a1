/*
 * Turns the print items of another app into the print list of the app's printers: texts as they
 * are, "QR: " and the data for a QR code, a Bitmap for an image, and the cut and drawer marks.
 */
package cz.calnora.eet.babisjevul.print;

import android.graphics.BitmapFactory;

import cz.calnora.eet.babisjevul.ReceiptHelper;

import java.util.ArrayList;
import java.util.List;

public class ItemsMapper {

    public static List<Object> toPrintObjects(List<PrintItem> items) {
        List<Object> objects = new ArrayList<>();
        for (PrintItem item : items) {
            switch (item.type) {
                case PrintItem.QR:
                    objects.add("QR: " + item.text);
                    break;
                case PrintItem.IMAGE:
                    objects.add(BitmapFactory.decodeByteArray(item.image, 0, item.image.length));
                    break;
                case PrintItem.CUT:
                    objects.add(ReceiptHelper.CUT_PAPER);
                    break;
                case PrintItem.DRAWER:
                    objects.add(ReceiptHelper.OPEN_DRAWER);
                    break;
                default:
                    objects.add(item.text);
            }
        }
        return objects;
    }
}
