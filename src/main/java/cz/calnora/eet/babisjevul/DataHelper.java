/*
 * Number helpers of the app: rounding half up as BigDecimal does, and the texts that the receipt
 * screen writes into its fields and parses back with Double.parseDouble (a dot, no grouping and no
 * ".0" on whole values).
 */
package cz.calnora.eet.babisjevul;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

public class DataHelper {

    public static double round(double value, int decimals) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }

    public static double multiply(double a, double b, int decimals) {
        return BigDecimal.valueOf(a).multiply(BigDecimal.valueOf(b)).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }

    public static String formatNumber(double value, int decimals) {
        return String.format(Locale.US, "%." + decimals + "f", round(value, decimals));
    }

    public static String formatNumberLoc(double value, int decimals) {
        return String.format(Locale.getDefault(), "%." + decimals + "f", round(value, decimals));
    }

    public static String normalizePrice(double price) {
        return normalizeNumber(round(price, 2));
    }

    public static String normalizeAmount(double amount) {
        return normalizeNumber(round(amount, 3));
    }

    public static String normalizeNumber(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }
}
