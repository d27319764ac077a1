/*
 * Tax arithmetic, certificates and addresses of the EET library.
 */
package cz.calnora;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EetUtil {

    /**
     * Cena bez DPH z ceny s DPH, zaokrouhlena na halere: 121 s 21 % dava 100.
     */
    public static double calculatePriceWithoutTax(double price, double vat) {
        return BigDecimal.valueOf(price).multiply(BigDecimal.valueOf(100))
                .divide(BigDecimal.valueOf(100 + vat), 2, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Adresa EET: testovaci (playground) pro testovaci certifikat. System property eet.url ji
     * nahradi, napr. EET na tomto pocitaci.
     */
    public static String getUrl(boolean test) {
        return System.getProperty("eet.url", test ? "https://pg.eet.cz/eet/services/EETServiceSOAP/v3"
                : "https://prod.eet.cz/eet/services/EETServiceSOAP/v3");
    }

    private static X509Certificate getCertificate(KeyStore ks) throws Exception {
        return (X509Certificate) ks.getCertificate(ks.aliases().nextElement());
    }

    /**
     * Testovaci certifikaty vydava certifikacni autorita EET Playground.
     */
    public static boolean isTestCertificate(KeyStore ks) throws Exception {
        return getCertificate(ks).getIssuerX500Principal().getName().contains("Playground");
    }

    /**
     * DIC poplatnika z CN certifikatu, napr. CZ00000019.
     */
    public static String getDic(KeyStore ks) throws Exception {
        Matcher m = Pattern.compile("(?:^|,)CN=([^,]*)").matcher(getCertificate(ks).getSubjectX500Principal().getName());
        return m.find() ? m.group(1) : "";
    }

    public static String getEic(KeyStore ks) throws Exception {
        return getDic(ks);
    }
}
