/*
 * One entry of a print list that another app sends to PrintEkasaService: a text (which may hold
 * the marks {s} {w} {h} {l} {c}), a QR code, an image (PNG or JPEG bytes), a paper cut or the
 * opening of the cash drawer.
 */
package cz.calnora.eet.babisjevul.print;

import android.os.Parcel;
import android.os.Parcelable;

public class PrintItem implements Parcelable {
    public static final int TEXT = 0;
    public static final int QR = 1;
    public static final int IMAGE = 2;
    public static final int CUT = 3;
    public static final int DRAWER = 4;

    public final int type;
    public final String text;
    public final byte[] image;

    public PrintItem(int type, String text, byte[] image) {
        this.type = type;
        this.text = text;
        this.image = image;
    }

    private PrintItem(Parcel in) {
        type = in.readInt();
        text = in.readString();
        image = in.createByteArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(text);
        dest.writeByteArray(image);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PrintItem> CREATOR = new Creator<PrintItem>() {
        @Override
        public PrintItem createFromParcel(Parcel in) {
            return new PrintItem(in);
        }

        @Override
        public PrintItem[] newArray(int size) {
            return new PrintItem[size];
        }
    };
}
