/*
 * Checks that a SimulateCard holding an empty text list, one long URI and a package name survives
 * a Parcel round trip. The byte image it then gives must hold an NDEF message that parses back
 * into exactly two records.
 */
package com.obtatec.cloudpos.aidl.rfcard;

import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SimulateCardTest {

    @Test
    public void cardWithAnEmptyListAndALongMessageCrossesAParcelWhole() throws Exception {
        // 20 + 300 = 320 characters, so the message cannot fit the one-byte length form and must
        // use the long one.
        String uri = "https://example.org/" + "a".repeat(300);
        SimulateCard card = new SimulateCard();
        // An empty text array adds no record, which is why two records are expected below.
        card.setNDEFText(new String[0], null);
        card.setNDEFUri(new String[]{uri});
        card.setNDEFPackage(new String[]{"cz.calnora.eet.babisjevul"});
        Parcel parcel = Parcel.obtain();
        card.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        byte[] all = SimulateCard.CREATOR.createFromParcel(parcel).getAllData();

        assertEquals(0x03, all[22]);
        assertEquals((byte) 0xFF, all[23]); // three-byte length from 255 bytes on
        // Bytes 24 and 25 hold the length big-endian; with the 26 bytes before the message it must
        // cover the whole array.
        int length = (all[24] & 0xff) << 8 | (all[25] & 0xff);
        assertEquals(all.length, 26 + length);
        NdefRecord[] records = new NdefMessage(Arrays.copyOfRange(all, 26, all.length)).getRecords();
        assertEquals(2, records.length);
        assertEquals(Uri.parse(uri), records[0].toUri());
        assertEquals("cz.calnora.eet.babisjevul", new String(records[1].getPayload(), "UTF-8"));
    }
}
