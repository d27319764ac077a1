/*
 * Tax arithmetic of the EET library.
 */
package cz.calnora;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class EetUtil {

    /**
     * Cena bez DPH z ceny s DPH, zaokrouhlena na halere: 121 s 21 % dava 100.
     */
    public static double calculatePriceWithoutTax(double price, double vat) {
        return BigDecimal.valueOf(price).multiply(BigDecimal.valueOf(100))
                .divide(BigDecimal.valueOf(100 + vat), 2, RoundingMode.HALF_UP).doubleValue();
    }
}
