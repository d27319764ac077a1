/*
 * Holds the settings of an emulated contactless card and turns them into one byte payload that can
 * cross a process boundary as a Parcelable. Setters fill a fixed 22-byte header with the ATQA,
 * ATS, UID, SAK and FDT fields. They also store either a raw body through setAllData or string
 * lists for text, URI, MIME and application NDEF records. getAllData builds the payload: a raw
 * body wins over the NDEF lists; otherwise the lists become records, are joined into one
 * NdefMessage and are prefixed. writeToParcel and readFromParcel must keep the same field order.
 */
package com.obtatec.cloudpos.aidl.rfcard;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Parcel;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class SimulateCard implements Parcelable {
    private static int MAX_SIZE = 0x0368;    //872 字节

    public static final int STATE_NO_CARD = 0x0;
    public static final int STATE_CARD_NEARBY = 0x1;
    public static final int STATE_CARD_ACTIVATE = 0x2;
    public static final int STATE_CARD_FINISH = 0x3;
    public static final Parcelable.Creator<SimulateCard> CREATOR = new Parcelable.Creator<SimulateCard>() {
        public SimulateCard createFromParcel(Parcel parcel) {
            return new SimulateCard(parcel);
        }

        public SimulateCard[] newArray(int size) {
            return new SimulateCard[size];
        }
    };
    /**
     * Header layout kept by the setters: offsets 1–2 ATQA, 3–7 ATS, 8 UID length, 9–18 UID, 19–20
     * SAK and 21 FDT, with longer inputs cut to those widths; byte 0 is written here only through
     * a parcel or in getAllData's copy.
     */
    private byte[] data = new byte[22];
    private String[] textNDEF = null;
    private String[] uriNDEF = null;
    private String[] mimeNDEF = null;
    private String[] mimeTypes = null;
    private String[] pkgNames = null;
    /**
     * Raw body used as-is by getAllData; when non-null it takes priority over every NDEF list.
     */
    private byte[] allData;

    public SimulateCard() {
    }

    public SimulateCard(Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * Copies at most two bytes into offsets 1–2; a one-byte array leaves offset 2 unchanged, and
     * null changes nothing.
     */
    public void setDataATQA(byte[] atqa) {
        if (atqa != null) {
            System.arraycopy(atqa, 0, this.data, 1, Math.min(atqa.length, 2));
        }
    }

    public void setDataATS(byte[] ats) {
        if (ats != null) {
            System.arraycopy(ats, 0, this.data, 3, Math.min(ats.length, 5));
        }
    }

    public void setDataUID(byte[] uid) {
        if (uid != null) {
            // The copied length is stored before the bytes. An 11-byte UID is cut to 10, giving
            // data[8] = 10, while a 7-byte UID gives data[8] = 7 and fills offsets 9–15.
            this.data[8] = (byte) Math.min(uid.length, 10);
            System.arraycopy(uid, 0, this.data, 9, this.data[8]);
        }
    }

    public void setDataSAK(byte[] sak) {
        if (sak != null) {
            System.arraycopy(sak, 0, this.data, 19, Math.min(sak.length, 2));
        }
    }

    public void setDataFDT(byte fdt) {
        this.data[21] = fdt;
    }

    public void setAllData(byte[] allData) {
        this.allData = allData;
    }


    /**
     * Also replaces the type list that getNDEFMime pairs with the MIME bodies, so calling it after
     * setting MIME content changes those records' types.
     */
    public void setNDEFText(String[] textNDEF, String[] mimeTypes) {
        this.textNDEF = textNDEF;
        this.mimeTypes = mimeTypes;
    }

    public NdefRecord[] getNDEFText() {
        NdefRecord[] records = null;
        if (this.textNDEF != null) {
            records = new NdefRecord[this.textNDEF.length];
            for (int i = 0; i < this.textNDEF.length; i++) {
                // A null language makes the platform use the default locale for every text record.
                records[i] = NdefRecord.createTextRecord(null, this.textNDEF[i]);
            }
        } else {
            records = null;
        }
        return records;
    }

    public void setNDEFUri(String[] uriNDEF) {
        this.uriNDEF = uriNDEF;
    }

    public NdefRecord[] getNDEFUri() {
        NdefRecord[] records = null;
        if (this.uriNDEF != null) {
            records = new NdefRecord[this.uriNDEF.length];
            for (int i = 0; i < this.uriNDEF.length; i++) {
                records[i] = NdefRecord.createUri(this.uriNDEF[i]);
            }
        } else {
            records = null;
        }
        return records;
    }

    public void setNDEFMime(String[] mimeNDEF) {
        this.mimeNDEF = mimeNDEF;
    }

    public NdefRecord[] getNDEFMime() {
        NdefRecord[] records = null;
        if (this.mimeNDEF != null) {
            records = new NdefRecord[this.mimeNDEF.length];
            for (int i = 0; i < this.mimeNDEF.length; i++) {
                // Each body is UTF-8 encoded and paired with the type at the same index, so
                // mimeTypes must hold at least as many entries as mimeNDEF.
                records[i] = NdefRecord.createMime(this.mimeTypes[i], this.mimeNDEF[i].getBytes(StandardCharsets.UTF_8));
            }
        } else {
            records = null;
        }
        return records;
    }

    public void setNDEFPackage(String[] pkgNames) {
        this.pkgNames = pkgNames;
    }

    public NdefRecord[] getNDEFPackageName() {
        NdefRecord[] records = null;
        if (this.pkgNames != null) {
            records = new NdefRecord[this.pkgNames.length];
            for (int i = 0; i < this.pkgNames.length; i++) {
                records[i] = NdefRecord.createApplicationRecord(this.pkgNames[i]);
            }
        } else {
            records = null;
        }
        return records;
    }


    public byte[] getData() {
        return this.data;
    }

    public int describeContents() {
        return 0;
    }

    public byte[] getAllData() {

        // Check coming from setAllData
        if (this.allData != null) {
            // Raw path: the header is followed by the body, so a 3-byte body gives a 25-byte
            // result; byte 0 is forced to 0x01 only in this copy, and the stored header stays
            // unchanged.
            byte[] result = new byte[this.allData.length + 22];
            System.arraycopy(this.data, 0, result, 0, 22);
            result[0] = (byte) (0x01);
            System.arraycopy(this.allData, 0, result, 22, this.allData.length);
            return result;
        }

        NdefRecord[] rText = getNDEFText();
        NdefRecord[] rUri = getNDEFUri();
        NdefRecord[] rMime = getNDEFMime();
        NdefRecord[] rPackage = getNDEFPackageName();
        int rTextLen = (rText == null) ? 0 : rText.length;
        int rUriLen = (rUri == null) ? 0 : rUri.length;
        int rMimeLen = (rMime == null) ? 0 : rMime.length;
        int rPackageLen = (rPackage == null) ? 0 : rPackage.length;
        // With no raw body and every list null or empty there is nothing to send, so null is
        // returned rather than a bare header.
        if ((rTextLen == 0) && (rUriLen == 0) && (rMimeLen == 0) && (rPackageLen == 0)) return null;

        // Records are merged in a fixed order (text, URI, MIME, then application records), and
        // that is their order in the message.
        ArrayList<NdefRecord> tmpList = new ArrayList<NdefRecord>();

        if (rTextLen != 0) {
            for (NdefRecord record : rText) {
                tmpList.add(record);
            }
        }

        if (rUriLen != 0) {
            for (NdefRecord record : rUri) {
                tmpList.add(record);
            }
        }

        if (rMimeLen != 0) {
            for (NdefRecord record : rMime) {
                tmpList.add(record);
            }
        }

        if (rPackageLen != 0) {
            for (NdefRecord record : rPackage) {
                tmpList.add(record);
            }
        }

        NdefRecord[] mergeArray = tmpList.toArray(new NdefRecord[0]);

        NdefMessage msg = new NdefMessage(mergeArray);

        byte[] rsp = msg.toByteArray();
        // Prefixes the encoded message with a 0x03 byte and its length: one byte, so a 20-byte
        // message becomes 22 bytes, or from 255 bytes on 0xFF and two bytes, high byte first.
        int lengthBytes = rsp.length < 0xFF ? 1 : 3;
        byte[] tmpData = new byte[rsp.length + 1 + lengthBytes];
        tmpData[0] = (byte) 0x03;
        if (lengthBytes == 1) {
            tmpData[1] = (byte) rsp.length;
        } else {
            tmpData[1] = (byte) 0xFF;
            tmpData[2] = (byte) (rsp.length >> 8);
            tmpData[3] = (byte) rsp.length;
        }
        System.arraycopy(rsp, 0, tmpData, 1 + lengthBytes, rsp.length);

        // Header plus the prefix bytes plus the message, so the 20-byte example yields 22 + 2
        // + 20 = 44 bytes.
        byte[] tmpBody = new byte[tmpData.length + 22];
        System.arraycopy(this.data, 0, tmpBody, 0, 22);
        System.arraycopy(tmpData, 0, tmpBody, 22, tmpData.length);
        return tmpBody;
    }

    /**
     * Reads fields in the exact order writeToParcel writes them; a zero count leaves the field
     * untouched, which for an object built from a parcel means null.
     */
    public void readFromParcel(Parcel parcel) {
        this.data = new byte[22];
        // Expects exactly the 22 header bytes written by writeToParcel, matching this presized
        // array.
        parcel.readByteArray(this.data);
        int tmpLen = parcel.readInt();
        if (tmpLen > 0) {
            this.textNDEF = new String[tmpLen];
            parcel.readStringArray(this.textNDEF);
        }
        tmpLen = parcel.readInt();
        if (tmpLen > 0) {
            this.uriNDEF = new String[tmpLen];
            parcel.readStringArray(this.uriNDEF);
        }
        tmpLen = parcel.readInt();
        if (tmpLen > 0) {
            this.mimeNDEF = new String[tmpLen];
            parcel.readStringArray(this.mimeNDEF);
        }

        tmpLen = parcel.readInt();
        if (tmpLen > 0) {
            this.mimeTypes = new String[tmpLen];
            parcel.readStringArray(this.mimeTypes);
        }

        tmpLen = parcel.readInt();
        if (tmpLen > 0) {
            this.allData = new byte[tmpLen];
            parcel.readByteArray(this.allData);
        }

        tmpLen = parcel.readInt();
        if (tmpLen > 0) {
            this.pkgNames = new String[tmpLen];
            parcel.readStringArray(this.pkgNames);
        }
    }

    /**
     * Each array is written as a count followed by its contents, with 0 standing for null, so null
     * and empty arrays both read back as absent.
     */
    public void writeToParcel(Parcel parcel, int flags) {

        parcel.writeByteArray(this.data);
        if (this.textNDEF != null && this.textNDEF.length > 0) {
            parcel.writeInt(this.textNDEF.length);
            parcel.writeStringArray(this.textNDEF);
        } else {
            parcel.writeInt(0);
        }

        if (this.uriNDEF != null && this.uriNDEF.length > 0) {
            parcel.writeInt(this.uriNDEF.length);
            parcel.writeStringArray(this.uriNDEF);
        } else {
            parcel.writeInt(0);
        }

        if (this.mimeNDEF != null && this.mimeNDEF.length > 0) {
            parcel.writeInt(this.mimeNDEF.length);
            parcel.writeStringArray(this.mimeNDEF);
        } else {
            parcel.writeInt(0);
        }

        if (this.mimeTypes != null && this.mimeTypes.length > 0) {
            parcel.writeInt(this.mimeTypes.length);
            parcel.writeStringArray(this.mimeTypes);
        } else {
            parcel.writeInt(0);
        }

        int tmpLen = (this.allData != null) ? this.allData.length : 0;
        parcel.writeInt(tmpLen);
        if (tmpLen > 0) {
            parcel.writeByteArray(this.allData);
        }

        if (this.pkgNames != null && this.pkgNames.length > 0) {
            parcel.writeInt(this.pkgNames.length);
            parcel.writeStringArray(this.pkgNames);
        } else {
            parcel.writeInt(0);
        }
    }

    /**
     * BCD to string
     */
    private static String bcd2str(byte[] bcd) {
        // Turns each byte into two uppercase hex digits, high nibble first, so {0x12, (byte) 0xAB}
        // gives "12AB"; null gives an empty string.
        if (bcd == null) return "";

        final char s[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        byte[] temp = new byte[bcd.length * 2];
        for (int i = 0; i < bcd.length; i++) {
            // Masking with 0x0f keeps the table index in 0–15 even when a negative byte is
            // sign-extended by the shift.
            temp[i * 2] = (byte) ((bcd[i] >> 4) & 0x0f);
            temp[i * 2 + 1] = (byte) (bcd[i] & 0x0f);
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < temp.length; i++) {
            sb.append(s[temp[i]]);
        }
        return sb.toString().toUpperCase();
    }

}
