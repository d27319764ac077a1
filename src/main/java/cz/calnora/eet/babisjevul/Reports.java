/*
 * Formatting of money in reports and printed receipts.
 */
package cz.calnora.eet.babisjevul;

import java.util.Locale;

public class Reports {

    public static String formatLoc(double value) {
        return String.format(Locale.getDefault(), "%.2f", DataHelper.round(value, 2));
    }
}
