/*
 * Helpers that depend on the state the register works in: its currency, its labels and the Slovak
 * VAT change of 2025.
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;

import java.util.Calendar;

public class EkasaUtils {

    public static String getCurrency() {
        if (Configuration.IS_CZ) {
            return "Kč";
        }
        if (Configuration.IS_HU) {
            return "Ft";
        }
        return "€";
    }

    public static String getString(Context ctx, int resId) {
        return ctx.getString(resId);
    }

    /**
     * Popisek doplneny mezerami na danou sirku, napr. "Datum        " pro sirku 13.
     */
    public static String getString(Context ctx, int resId, int width) {
        StringBuilder sb = new StringBuilder(getString(ctx, resId));
        while (sb.length() < width) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * Od 1.1.2025 plati na Slovensku nove sazby DPH.
     */
    public static boolean isYear2025Plus() {
        return Calendar.getInstance().get(Calendar.YEAR) >= 2025;
    }
}
