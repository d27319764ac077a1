/*
 * Reports of the takings: the periods today and yesterday (the day may start later or earlier by
 * the hour shift of the settings), the report text, and the formatting of money in reports and
 * printed receipts.
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;

import java.util.Calendar;
import java.util.Locale;

public class Reports {
    long now;
    long startToday;
    long startYesterday;

    public static String formatLoc(double value) {
        return String.format(Locale.getDefault(), "%.2f", DataHelper.round(value, 2));
    }

    /**
     * Zacatek dneska a vcerejska posunuty o shift (ms); pred posunutym zacatkem dne jeste plati
     * predchozi den.
     */
    void computeTimes(long shift) {
        now = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        startToday = cal.getTimeInMillis() + shift;
        if (now < startToday) {
            cal.add(Calendar.DAY_OF_MONTH, -1);
            startToday = cal.getTimeInMillis() + shift;
        }
        cal.add(Calendar.DAY_OF_MONTH, -1);
        startYesterday = cal.getTimeInMillis() + shift;
    }

    String createReportAsText(Context ctx, int reportType, int width, EetDb db, Report report) {
        String line = new String(new char[width]).replace('\0', '-');
        return "{c}" + report.title + "\n{c}" + report.name + "\n" + line + "\n"
                + Receipt.getDatetimeAsString(report.from) + " - " + Receipt.getDatetimeAsString(report.to) + "\n" + line + "\n"
                + ctx.getString(R.string.TOTAL) + " " + formatLoc(report.sum) + " " + EkasaUtils.getCurrency() + "\n";
    }
}
