/*
 * Stand-in for the eKasa library's data message (outside code, not available here): only the
 * Slovak VAT rates that the app compares item rates with, 23 % and 19 % from 2025, 20 % and 10 %
 * before.
 */
package sk.meldelor.ekasa.datamessages;

import java.util.Calendar;

public class DataMessage {
    private static final boolean YEAR_2025_PLUS = Calendar.getInstance().get(Calendar.YEAR) >= 2025;

    public static double vatRateBasic = YEAR_2025_PLUS ? 23 : 20;
    public static double vatRateReduced = YEAR_2025_PLUS ? 19 : 10;
}
