/*
 * Stand-in for the eKasa library's message helpers (outside code, not available here): date and
 * time in the ISO 8601 form of eKasa messages, e.g. 2025-03-15T11:41:47+01:00.
 */
package sk.meldelor.ekasa.datamessages;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MessageUtils {
    private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";

    public static String getDatetimeAsNormalizedString(long millis) {
        return new SimpleDateFormat(FORMAT, Locale.US).format(new Date(millis));
    }

    /**
     * 0 when the text is not a normalized date and time.
     */
    public static long getNormalizedDatetimeAsLong(String s) {
        try {
            return new SimpleDateFormat(FORMAT, Locale.US).parse(s).getTime();
        } catch (Exception e) {
            return 0;
        }
    }
}
