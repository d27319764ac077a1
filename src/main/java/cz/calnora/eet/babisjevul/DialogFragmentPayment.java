/*
 * Rounding of the amount to pay in cash, by the mode of the cashRounding and
 * additionalCurrencyRounding settings.
 */
package cz.calnora.eet.babisjevul;

public class DialogFragmentPayment {

    /**
     * 0 na halere/centy, 1 na 5 centu, 2 na cele koruny, 3 na 5 forintu.
     */
    public static double getRounded(int mode, double value) {
        switch (mode) {
            case 1:
                return DataHelper.round(DataHelper.round(value * 20, 0) / 20, 2);
            case 2:
                return DataHelper.round(value, 0);
            case 3:
                return DataHelper.round(value / 5, 0) * 5;
            default:
                return DataHelper.round(value, 2);
        }
    }
}
