/*
 * Number helpers of the app: rounding half up as BigDecimal does, and the texts that the receipt
 * screen writes into its fields and parses back with Double.parseDouble (a dot, no grouping and no
 * ".0" on whole values). Also the licence level and the answer of another register's REST API.
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;

import org.json.JSONArray;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataHelper {

    private static int licenseLevel = -1;

    /**
     * Uroven licence z odpovedi licencniho serveru v nastaveni (0 bez platne licence).
     */
    public static synchronized int getLicenseLevel(Context ctx) {
        if (licenseLevel < 0) {
            // stejne poradi udaju jako u licencnich radku nastaveni
            licenseLevel = new ElioLicense(Configuration.getEkasaLicense(ctx), Configuration.getEmail(ctx), ElioLicense.getDicByElio(ctx),
                    Configuration.getIco(ctx), Configuration.getCorporation(ctx), Configuration.getLicenseCode(ctx),
                    States.getString(ctx, "installationId")).info.level;
        }
        return licenseLevel;
    }

    /**
     * Premiove funkce (bit 0x8 licence).
     */
    public static boolean isPremiumAllowed(Context ctx) {
        return (getLicenseLevel(ctx) & 8) > 0;
    }

    public static String getReceiptsAsJsonString(List<Receipt> receipts) {
        JSONArray array = new JSONArray();
        for (Receipt receipt : receipts) {
            array.put(receipt.getReceiptAsJsonObject());
        }
        return array.toString();
    }

    public static String getItemsAsJsonString(List<Item> items) {
        JSONArray array = new JSONArray();
        for (Item item : items) {
            array.put(item.getItemtAsJsonObject());
        }
        return array.toString();
    }

    public static synchronized void resetLicenseLevel() {
        licenseLevel = -1;
    }

    private static String getTag(String data, String tag) {
        Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(data);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Doplni uctenku o udaje z odpovedi REST API jine pokladny (okp, pkp, receiptId, receiptNumber,
     * datetime v ms).
     */
    public static void addDataToReceipt(Receipt receipt, String data) {
        receipt.setOkp(getTag(data, "okp"));
        receipt.setPkp(getTag(data, "pkp"));
        receipt.setReceiptId(getTag(data, "receiptId"));
        receipt.setNumber(getTag(data, "receiptNumber"));
        String datetime = getTag(data, "datetime");
        if (datetime != null) {
            receipt.setDatetime(Long.parseLong(datetime.trim()));
        }
    }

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
