/*
 * Keeps the point-of-sale app's settings in Android's default SharedPreferences and gives them
 * typed read and write access through static getters and setters. Many values are stored as
 * strings and parsed to int or double on each read. init() must run first: it loads the country
 * STATE into static flags and detects the device hardware. It then seeds every missing key with a
 * default chosen by state and hardware, migrates older keys, and on first start inserts sample
 * categories and wares into the database. The STATE, IS_* and hardware statics are process-wide
 * and shared by every caller.
 */
package cz.calnora.eet.babisjevul;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;

import cz.calnora.Utils;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Only static members, so the settings come from whichever Context is passed in, while STATE, the
 * IS_* flags and hardware live for the whole process once init() has filled them.
 */
public final class Configuration {

    /**
     * Set only inside init() from STATE, so at most one of them is true. They stay false when
     * init() returns early on a fresh install, and setState() does not refresh them.
     */
    public static boolean IS_CZ;
    public static boolean IS_SK;
    public static boolean IS_HU;
    public static boolean IS_EU;
    public static boolean IS_DE;
    /**
     * Persisted under the int key "state". The values are not in declaration order (DE is 3, HU is
     * 4), so compare against these constants and never against a position.
     */
    public static final int STATE_NOT_SET = 0;
    public static final int STATE_CZ = 1;
    public static final int STATE_SK = 2;
    public static final int STATE_HU = 4;
    public static final int STATE_EU = 5;
    public static final int STATE_DE = 3;
    /**
     * Mirrors the persisted "state" int. init() loads it and setState() rewrites both the
     * preference and this field.
     */
    public static int STATE;

    /**
     * Values of the "cardTerminalType" preference, which is stored as a string and parsed by
     * getCardTerminalType(). init() migrates three older boolean keys into the values 1, 2 and 3.
     */
    public static final int CARD_TERMINAL_NONE = 0;
    public static final int CARD_TERMINAL_NEXO = 1;
    public static final int CARD_TERMINAL_SUMUP = 2;
    public static final int CARD_TERMINAL_SOFTPAY = 3;
    public static final int CARD_TERMINAL_BESTERON = 4;
    public static final int CARD_TERMINAL_7PAY = 5;
    public static final int CARD_TERMINAL_NEXI = 6;
    public static final int CARD_TERMINAL_PAX = 7;

    /**
     * Values 0 to 19 double as indexes into the arrays built by getStringByHardware() and
     * getBooleanByHardware(). Values from 101 up fall outside those arrays, so such devices
     * receive the generic default there.
     */
    public static final int HARDWARE_NOT_DETECTED = -1;
    public static final int HARDWARE_GENERIC = 0;
    public static final int HARDWARE_WINTEC_IDT800 = 1;
    public static final int HARDWARE_WINTEC_ANYPOS100 = 2;
    public static final int HARDWARE_SUNMI_V1 = 3;
    public static final int HARDWARE_SUNMI_T1 = 4;
    public static final int HARDWARE_SUNMI = 5;
    public static final int HARDWARE_P2000 = 6;
    public static final int HARDWARE_ZKC_OLDMODELS = 7;
    public static final int HARDWARE_ZKC_5501 = 8;
    public static final int HARDWARE_ZONERICH = 9;
    public static final int HARDWARE_IMACHINE_A5 = 10;
    public static final int HARDWARE_IMACHINE_A15 = 11;
    public static final int HARDWARE_TC = 12;
    public static final int HARDWARE_ACLAS = 13;
    public static final int HARDWARE_TIANYU = 14;
    public static final int HARDWARE_TELPO = 15;
    public static final int HARDWARE_SENRAISE = 16;
    public static final int HARDWARE_Z108 = 17;
    public static final int HARDWARE_PAX = 18;
    public static final int HARDWARE_OBTATEC = 19;
    public static final int HARDWARE_D1 = 101;
    public static final int HARDWARE_AX_Axxxx = 102;
    public static final int HARDWARE_IMACHINE_A1 = 103;
    public static final int HARDWARE_IMACHINE_A50 = 104;
    /**
     * Holds HARDWARE_NOT_DETECTED until detectHardware() assigns it. getHardware() uses that
     * sentinel to run detection lazily on the first call.
     */
    private static int hardware = HARDWARE_NOT_DETECTED;

    /**
     * Carries a $QRDATA placeholder in its query part, which the code that builds the QR text is
     * expected to replace.
     */
    public static String DEFAULT_QR_STRING = "https://play.google.com/store/apps/details?id=cz.calnora.eet.uctenkovka&$QRDATA";

    public static final String URL_BACKOFFICE = "https://backoffice.example/ekasa/v1/receipts";

    /**
     * Hex RGB colour strings, passed as the colour argument of the sample categories and wares
     * created at the end of init().
     */
    public static final String WHITE = "#ffffff";
    public static final String BLACK = "#000000";
    public static final String BLUE_GREY = "#607D8B";
    public static final String GREY = "#9E9E9E";
    public static final String BROWN = "#795548";
    public static final String DEEP_ORANGE = "#FF5722";
    public static final String ORANGE = "#FF9800";
    public static final String AMBER = "#FFC107";
    public static final String YELLOW = "#FFEB3B";
    public static final String LIME = "#CDDC39";
    public static final String LIGHT_GREEN = "#8BC34A";
    public static final String GREEN = "#4CAF50";
    public static final String TEAL = "#009688";
    public static final String CYAN = "#00BCD4";
    public static final String LIGHT_BLUE = "#03A9F4";
    public static final String LIGHT_BLUE600 = "#039BE5";
    public static final String BLUE = "#2196F3";
    public static final String INDIGO = "#3F51B5";
    public static final String DEEP_PURPLE = "#673AB7";
    public static final String PURPLE = "#9C27B0";
    public static final String PINK = "#E91E63";
    public static final String RED = "#f44336";

    /**
     * Localized label read in init() through EkasaUtils.getString(). It stays null until init()
     * gets past its early return.
     */
    public static String TEXT_ITEM;
    /**
     * Label-printer command text with ${name}, ${amount} and ${code} placeholders and CRLF line
     * ends. init() copies it into "labelTemplate" only when that key is missing, so later edits to
     * this constant do not reach existing installs.
     */
    private static final String LABEL_TEMPLATE = "SIZE 38.1 mm,25.4 mm\r\n" +
            "DIRECTION 1\r\n" +
            "CLS\r\n" +
            "CODEPAGE UTF-8\r\n" +
            "BLOCK 10,10,295,60,\"1\",0,1,2,\"${name} ${amount} ks\"\r\n" +
            "BARCODE 152,92,\"128\",80,2,0,2,2,\"${code}\"\r\n" +
            "PRINT 1\r\n";

    /**
     * A format string: %d takes the ticket number, and each of the five %t conversions takes its
     * own argument because none uses the < flag. A caller therefore passes the number followed by
     * the same date five times. The {l}, {w} and {s} markers are left for the printing code.
     */
    public static String DEFAULT_TEXT_TICKET = "{l}Parkovací lístek\n" +
            "{w}číslo %d\n\n" +
            "{s}Datum a čas příjezdu\n" +
            "{l}%td.%tm.%tY %tH:%tM\n\n" +
            "{s}Pečlivě uschovejte. První hodina\nje ZDARMA. Každá další hodina je\nzpoplatněná. Předložte u výjezdu\nke kontrole.\n\n";

    /**
     * CSV with a header row: type, name, x, y, width and height, then a # colour. init() replaces
     * the TABLE and BACKGROUND tokens in this field with localized words before storing it as the
     * "tablesMap" default.
     */
    private static String DEFAULT_TABLES_MAP =
            "type,name,x,y,width,height,background\n" +
            "0, BACKGROUND,    0,  0,  700,700, #404040\n" +
            "0, BACKGROUND,  500,  0,  200,300, #595959\n" +
            "0, BACKGROUND,  200,240,  300, 60, #595959\n" +
            "0, BACKGROUND,    0,240,   60,180, #595959\n" +
            "1, TABLE 1,  60, 60,  140,100, #FFD966\n" +
            "1, TABLE 2, 300, 60,  140,100, #FFD966\n" +
            "1, TABLE 3,  60,540,  140,100, #FFD966\n" +
            "1, TABLE 4, 280,540,  140,100, #FFD966\n" +
            "1, TABLE 5, 500,540,  140,100, #FFD966\n" +
            "1, TABLE 6, 200,360,  300, 60, #FFD966\n" +
            "0, BACKGROUND,  200,300,   60, 60, #FFD966\n";

    /**
     * Writes a default only when the key is absent, so values the user has changed survive every
     * init(). Integer, String, Boolean and Long are handled, and any other type, a Double for
     * example, is silently skipped. Each put is applied asynchronously in its own edit.
     */
    private static void checkAndSetDefaultValue(@NonNull SharedPreferences prefs, String key, Object value){
        if (!prefs.contains(key)) {
            if (value instanceof Integer){
                prefs.edit().putInt(key, (Integer) value).apply();
            } else if (value instanceof String){
                prefs.edit().putString(key, (String) value).apply();
            } else if (value instanceof Boolean){
                prefs.edit().putBoolean(key, (Boolean)value).apply();
            } else if (value instanceof Long){
                prefs.edit().putLong(key, (Long) value).apply();
            }
        }
    }

    /**
     * Picks one of twenty strings by the detected hardware. Index 0 is defaultValue. An index out
     * of range (the 101+ models, or -1 before detection) throws and falls back to defaultValue.
     * Example: with hardware 2 the third argument comes back; with HARDWARE_D1 (101) defaultValue
     * does.
     */
    private static String getStringByHardware(String defaultValue, String wintecIDT800, String wintecAnyPOS100, String sunmiV1, String sunmiT1,
                                              String sunmi, String p2000, String zonerich, String zkc, String zkcH5501,
                                              String iMachineA5, String iMachineA15, String tc, String aclas, String tianyu,
                                              String telpo, String senraise, String z108, String pax, String obtatec) {
        try {
            // The array follows the HARDWARE_* numbering and not the parameter list: zkc, zkcH5501
            // and zonerich go to indexes 7, 8 and 9, although the signature lists zonerich first.
            // Callers must pass arguments in signature order, and this line maps them.
            String[] array = {defaultValue, wintecIDT800, wintecAnyPOS100, sunmiV1, sunmiT1, sunmi, p2000, zkc, zkcH5501, zonerich,
                    iMachineA5, iMachineA15, tc, aclas, tianyu, telpo, senraise, z108, pax, obtatec};
            return array[hardware];
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Boolean twin of getStringByHardware() with the same array order and the same fallback.
     * Example: with HARDWARE_GENERIC (0), or any id of 101 or more, defaultValue is returned.
     */
    private static boolean getBooleanByHardware(boolean defaultValue, boolean wintecIDT800, boolean wintecAnyPOS100, boolean sunmiV1, boolean sunmiT1,
                                              boolean sunmi, boolean p2000, boolean zonerich, boolean zkc, boolean zkcH5501,
                                              boolean iMachineA5, boolean iMachineA15, boolean tc, boolean aclas, boolean tianyu,
                                              boolean telpo, boolean senraise, boolean z108, boolean pax, boolean obtatec) {
        try {
            boolean[] array = {defaultValue, wintecIDT800, wintecAnyPOS100, sunmiV1, sunmiT1, sunmi, p2000, zkc, zkcH5501, zonerich,
                    iMachineA5, iMachineA15, tc, aclas, tianyu, telpo, senraise, z108, pax, obtatec};
            return array[hardware];
        } catch(Exception e){
            return defaultValue;
        }
    }

    /**
     * Maps Build.MODEL, BRAND, DISPLAY, ID or a system property to a HARDWARE_* id. The first
     * branch that matches wins, so the order of tests matters. Two different models can share an
     * id: "Z92" and "Z108" both give HARDWARE_Z108. Anything unmatched becomes HARDWARE_GENERIC.
     */
    private static void detectHardware(){
        if ("WTA902".equals(android.os.Build.MODEL))
        {
            // indexOf must be greater than 0, so the marker has to appear after the first
            // character of Build.DISPLAY. A display string that starts with it selects the other
            // variant.
            if (Build.DISPLAY.indexOf("IDT800") > 0) {
                hardware = HARDWARE_WINTEC_IDT800;
            } else {
                hardware = HARDWARE_WINTEC_ANYPOS100;
            }
        } else if (Build.BRAND.startsWith("SUNMI")){
            hardware = HARDWARE_SUNMI;
            String model = Build.MODEL;
            if (model != null) {
                if (model.startsWith("V1")) {
                    hardware = HARDWARE_SUNMI_V1;
                } else if (model.startsWith("T1")) {
                    hardware = HARDWARE_SUNMI_T1;
                }
            }
        } else if ("Z92".equals(Build.MODEL)){
            hardware = HARDWARE_Z108;
        } else if ("P2000".equals(Build.MODEL)){
            hardware = HARDWARE_P2000;
        } else if ("X3288".equals(Build.MODEL) ||
                "rk3188".equals(Build.MODEL) && !"LMY47V".equals(Build.ID) ||
                "M2".equals(Build.MODEL)) {
            // && binds tighter than ||, so the build-ID exclusion applies only to "rk3188".
            // "X3288" and "M2" match whatever the build ID is.
            hardware = HARDWARE_ZONERICH;
        } else if ("ww808_emmc".equals(Build.MODEL)) {
            hardware = HARDWARE_ZKC_OLDMODELS;
        } else if ("H5501".equals(Build.MODEL)||
                "b906".equals(Build.MODEL)){
            hardware = HARDWARE_ZKC_5501;
        } else if ("A5".equals(Utils.getAndroidOsSystemProperty("ro.product.custom_model"))){
            // Matched through a vendor system property read by Utils.getAndroidOsSystemProperty()
            // rather than through Build fields. A null result simply fails equals() and testing
            // moves on.
            hardware = HARDWARE_IMACHINE_A5;
        } else if (Build.MODEL.startsWith("iMachine A1_")){
            // A prefix match, so every model name starting with this text lands on the same id
            // (103, outside the lookup arrays).
            hardware = HARDWARE_IMACHINE_A1;
        } else if ("A6".equals(Build.MODEL) || "A60".equals(Build.MODEL)) {
            hardware = HARDWARE_TC;
        } else if ("rk3066".equals(Build.MODEL)) {
            hardware = HARDWARE_ACLAS;
        } else if ("P30".equals(Build.MODEL)) {
            hardware = HARDWARE_TIANYU;
        } else if ("M1K".equals(Build.MODEL)||
                "A61".equals(Build.MODEL)||
                "M8".equals(Build.MODEL)||
                "M8 for arm64".equals(Build.MODEL)||
                "M10".equals(Build.MODEL)||
                "M10 for arm64".equals(Build.MODEL)) {
            hardware = HARDWARE_TELPO;
        } else if ("NHG47K".equals(Build.ID) || "rk3568".equals(Build.MODEL)) {
            // The only branch that also matches on Build.ID alone, so any device with that build
            // ID gets id 101 whatever its model.
            hardware = HARDWARE_D1;
        } else if ("H10".equals(Build.MODEL)) {
            hardware = HARDWARE_SENRAISE;
        } else if ("Z108".equals(Build.MODEL) || "A81".equals(Build.MODEL)){
            hardware = HARDWARE_Z108;
        } else if ("A920Pro".equals(Build.MODEL)){
            hardware = HARDWARE_PAX;
        } else {
            // The fallback id 0, which makes both lookup helpers return their defaultValue.
            hardware = HARDWARE_GENERIC;
        }
    }

    /**
     * Lazily runs detectHardware() on the first call. init() also calls it directly, so after
     * init() this just returns the cached id.
     */
    public static int getHardware(){
        if (hardware == HARDWARE_NOT_DETECTED){
            detectHardware();
        }
        return hardware;
    }

    @NonNull
    static String getShopId(Context ctx) {
        // Like most getters below, this reads the default SharedPreferences on every call and
        // returns the given fallback when the key is missing. Results are never cached here.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("shopId", "");
    }

    @NonNull
    static String getShopName(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("shopName", "");
    }

    @NonNull
    public static String getLogo(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("receiptLogo", "");
    }

    static boolean isQr(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("qr", false);
    }

    @NonNull
    public static String getQrVersion(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("qrVersion", "");
    }

    @NonNull
    public static String getQrString(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("qrString", "");
    }

    @NonNull
    public static String getIban(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("iban", "");
    }

    @NonNull
    public static String getQrText(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("qrText", "");
    }

    public static boolean isQrConfirmationRequired(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("qrConfirmationRequired", false);
    }

    @NonNull
    static String getReceiptFooter(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("receiptFooter", "");
    }

    @NonNull
    static String getDeviceId(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("deviceId", "");
    }

    @NonNull
    static String getCertData(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("certData", "");
    }

    @NonNull
    static String getCertPassword(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("certPassword", "");
    }

    static boolean isSimplifiedMode(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("simplifiedMode", false);
    }

    static boolean isTaxable(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isTaxable", false);
    }

    @NonNull
    private static String getVatsAsString(Context ctx){
        if (STATE == STATE_SK) {
            // In Slovakia the stored "vats" string is ignored and one of two fixed lists is chosen
            // by EkasaUtils.isYear2025Plus(), so user edits to the rates have no effect there.
            return EkasaUtils.isYear2025Plus() ? "23 19 5 0" : "20 10 0";
        }
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("vats", "");
    }

    /**
     * Builds the rate table [0, positive rates in stored order, then each positive rate plus 100].
     * Example: "21 12 0" gives [0, 21, 12, 121, 112]. A zero in the string is dropped because 0 is
     * always the first entry. Duplicates are kept. If any token fails to parse, an empty string
     * included, the base list becomes [0, 21, 12] before the +100 copies are added.
     */
    static double[] getVats(Context ctx) {
        List<Double> vats = new ArrayList<>();
        try {
            // Split on single spaces: two spaces in a row produce an empty token, which fails to
            // parse and sends the whole table to the fallback list.
            String[] arr = getVatsAsString(ctx).split(" ");
            vats.add(0.0);
            for (String a: arr) {
                double val = Double.parseDouble(a);
                if (val > 0) {
                    vats.add(val);
                }
            }
        } catch(Exception e) {
            // clear() discards any rates parsed before the failing token, so the fallback never
            // mixes with partly parsed input.
            vats.clear();
            vats.add(0.0);
            vats.add(21.0);
            vats.add(12.0);
        }
        // size is read before the loop so the appended +100 entries are not themselves copied
        // again. Entry 0 is skipped, so there is never a 100 entry.
        int size = vats.size();
        for (int i=1; i<size; i++) {
            vats.add(vats.get(i)+100);
        }
        size = vats.size();
        double[] ret = new double[size];
        for (int i=0; i<size; i++){
            ret[i] = vats.get(i);
        }
        return ret;
    }

    /**
     * Accepts an optional trailing percent sign: "21%" and "21" both give 21.0. A value that
     * cannot be parsed, such as an empty string, yields 0.
     */
    static double getDefaultVat(Context ctx) {
        String defVat = PreferenceManager.getDefaultSharedPreferences(ctx).getString("defaultTax", "");
        if (defVat.endsWith("%")) {
            defVat = defVat.substring(0, defVat.length()-1);
        }
        double ret = 0;
        try {
            ret = Double.parseDouble(defVat);
        } catch(Exception e){}
        return ret;
    }

    /**
     * Returns 0 when the stored string cannot be parsed. Unlike getDefaultVat(), a trailing
     * percent sign is not stripped, so "19%" also gives 0.
     */
    static double getTakeawayTax(Context ctx) {
        double ret = 0;
        try {
            ret = Double.parseDouble(PreferenceManager.getDefaultSharedPreferences(ctx).getString("takeawayTax", "0"));
        } catch(Exception e){}
        return ret;
    }

    @NonNull
    public static String getTextNonVatPayer(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("textNonVatPayer", "");
    }

    public static boolean isSpecialTaxMode(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("specialTaxMode", false);
    }

    public static boolean isCodeSupported(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isCodeSupported", false);
    }

    public static boolean isCodeVisible(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isCodeVisible", false);
    }

    public static boolean isCodeReaderSuffixCr(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isCodeReaderSuffixCr", false);
    }

    public static boolean isStockSupported(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isStockSupported", false);
    }

    /**
     * Printer-selection and similar numeric settings are kept as strings and parsed here. A
     * non-numeric stored value throws NumberFormatException to the caller instead of falling back.
     */
    public static int getOrdersPrinter(Context ctx) {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("ordersPrinter", "0"));
    }

    public static int getOrdersPrinter2(Context ctx) {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("ordersPrinter2", "0"));
    }

    public static int getOrdersCopyPrinter(Context ctx) {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("ordersCopyPrinter", "0"));
    }

    public static int getOrdersCopyPrinter2(Context ctx) {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("ordersCopyPrinter2", "0"));
    }

    public static int getOrdersLineLength(Context ctx) {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("ordersLineLength", "0"));
    }

    static boolean isOrdersLargeFont(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isOrdersLargeFont", false);
    }

    static boolean isOrdersNarrowFont(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isOrdersNarrowFont", false);
    }

    @NonNull
    public static String getOrdersFooter(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("ordersFooter", "");
    }

    public static int getIssuesPrinter(Context ctx) {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("issuesPrinter", "0"));
    }

    /**
     * Falls back to "32" when the key is absent, the same value init() seeds.
     */
    public static int getIssuesLineLength(Context ctx) {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("issuesLineLength", "32"));
    }

    static boolean isIssuesNarrowFont(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isIssuesNarrowFont", false);
    }

    public static int getLabelsPrinter(Context ctx) {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("labelsPrinter", "0"));
    }

    public static int getLabelsPrinter2(Context ctx) {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("labelsPrinter2", "0"));
    }

    @NonNull
    public static String getLabelTemplate(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("labelTemplate", "");
    }

    @NonNull
    public static String getCategoriesForLabels(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("categoriesForLabels", "");
    }

    @NonNull
    public static String getCategoriesForLabels2(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("categoriesForLabels2", "");
    }

    @NonNull
    public static String getCategoriesForOrders(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("categoriesForOrders", "");
    }

    @NonNull
    public static String getCategoriesForOrders2(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("categoriesForOrders2", "");
    }

    public static int getWareCategoriesSortOrder(Context ctx) {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("wareCategoriesSortOrder", "0"));
    }

    public static int getWareItemsSortOrder(Context ctx) {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("wareItemsSortOrder", "0"));
    }

    @NonNull
    public static String getNextOrderNumber(Context ctx) {
        // Receipt, order, ticket and test counters are stored as strings, so callers parse and
        // increment them and write them back through the matching setter.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("nextOrderNumber", "1");
    }

    public static void setNextOrderNumber(Context ctx, String number) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("nextOrderNumber", number).apply();
    }

    public static long getLastOrderNumberReset(Context ctx) {
        // Epoch-millisecond style long, 0 when the key is missing. It is paired with
        // setLastOrderNumberReset() so callers can decide when the order counter restarts.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getLong("lastOrderNumberReset", 0);
    }
    public static void setLastOrderNumberReset(Context ctx, long value) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putLong("lastOrderNumberReset", value).apply();
    }


    public static int getWarelistType(Context ctx) {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("warelistType", "0"));
    }

    public static int getWareNumColumns(Context ctx) {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("wareNumColumns", "5"));
    }

    public static int getWareNumRows(Context ctx) {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("wareNumRows", "5"));
    }

    public static boolean isExcludeTax(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("excludeTax", false);
    }

    @NonNull
    public static String getNextReceiptNumber(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("nextReceiptNumber", "1");
    }

    @NonNull
    public static String getNextTicketNumber(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("nextTicketNumber", "1");
    }

    public static void setNextTicketNumber(Context ctx, String number) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("nextTicketNumber", number).apply();
    }

    public static long getLastTicketNumberReset(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getLong("lastTicketNumberReset", 0);
    }
    public static void setLastTicketNumberReset(Context ctx, long value) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putLong("lastTicketNumberReset", value).apply();
    }


    public static void setNextReceiptNumber(Context ctx, String number) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("nextReceiptNumber", number).apply();
    }

    public static int getReceiptNumberResetInterval(Context ctx) {
        // Parsed with no fallback. init() seeds "0", so this only throws if a non-numeric value
        // was written later.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("receiptNumberResetInterval", "0"));
    }

    public static long getLastReceiptNumberReset(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getLong("lastReceiptNumberReset", 0);
    }
    public static void setLastReceiptNumberReset(Context ctx, long value) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putLong("lastReceiptNumberReset", value).apply();
    }

    @NonNull
    public static String getNextNoregReceiptNumber(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("nextNoregReceiptNumber", "1");
    }

    public static void setNextNoregReceiptNumber(Context ctx, String number) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("nextNoregReceiptNumber", number).apply();
    }

    @NonNull
    public static String getReceiptNumberFormat(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("receiptNumberFormat", "");
    }

    @NonNull
    public static String getNoregReceiptNumberFormat(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("noregReceiptNumberFormat", "");
    }

    public static boolean isOwnNoregNumbering(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isOwnNoregNumbering", false);
    }

    @NonNull
    public static String getNextTestReceiptNumber(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("nextTestReceiptNumber", "1");
    }

    public static void setNextTestReceiptNumber(Context ctx, String number) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("nextTestReceiptNumber", number).apply();
    }

    @NonNull
    public static String getBtPrinter(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("bluetoothPrinter", "");
    }

    @NonNull
    public static String getUsbPrinter(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("usbPrinter", "");
    }

    @NonNull
    public static String getUsbPrinter2(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("usbPrinter2", "");
    }

    @NonNull
    public static String getNetPrinter(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("netPrinter", "");
    }

    @NonNull
    public static String getNetPrinter2(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("netPrinter2", "");
    }

    public static boolean isInnerPrinter(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isInnerPrinter", false);
    }

    static boolean isPrintManager(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isPrintManager", false);
    }

    public static int getLineLength(Context ctx) {
        // The fallback is an empty string, which Integer.parseInt rejects. The call works only
        // because init() seeds "lineLength" from the hardware table.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("lineLength", ""));
    }

    static boolean isNarrowFont(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("narrowFont", false);
    }

    static boolean isBoldFont(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isBoldFont", false);
    }

    static boolean isQrAsBitmap(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isQrAsBitmap", false);
    }

    public static int getLineHeightNormal(Context ctx) {
        // Any parse failure keeps 32, so a blank or malformed entry still yields a usable height.
        int ret = 32;
        try {
            ret = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("lineHeightNormal", "32"));
        } catch(Exception e){}
        return ret;
    }

    public static int getLineHeightNarrow(Context ctx) {
        // A missing key yields the "24" fallback. A malformed stored value leaves ret at its
        // initial 32.
        int ret = 32;
        try {
            ret = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("lineHeightNarrow", "24"));
        } catch(Exception e){}
        return ret;
    }

    public static boolean isRemoveDiacritics(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("removeDiacritics", false);
    }

    static boolean isOpenCash(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("openCash", false);
    }

    static boolean isCutPaper(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("cutPaper", false);
    }

    static boolean isMailRecipts(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("mailReceipts", false);
    }

    public static boolean isUserStoragePath(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isUserStoragePath", false);
    }

    /**
     * Returns external storage root plus "/" unless the user-path flag is on and a path is stored.
     * A content: URI is checked as a document tree and any other string as a plain File. When
     * forWrite is true and the target cannot be written, the default root is returned; for reading
     * the stored string comes back unchanged. Example: flag on, path "/mnt/x", not writable,
     * forWrite true gives the external storage root.
     */
    @NonNull
    public static String getStoragePath(Context ctx, boolean forWrite) {
        String s = PreferenceManager.getDefaultSharedPreferences(ctx).getString("storagePath", "");
        String pathDefault = Environment.getExternalStorageDirectory() + "/";
        String ret = pathDefault;
        // An empty stored path is treated like a disabled flag, so the caller always gets a usable
        // location.
        if (!Configuration.isUserStoragePath(ctx) || s.isEmpty()){
            return ret;
        }
        if (s.startsWith("content:")) {
            Uri fileUri = Uri.parse(s);
            DocumentFile documentFile = DocumentFile.fromTreeUri(ctx, fileUri);
            // DocumentFile.fromTreeUri() may yield null. That case counts as not writable only
            // when forWrite is set; a read request still gets the URI string.
            if (forWrite && (documentFile == null || !documentFile.canWrite())) {
                return pathDefault;
            } else {
                return s;
            }
        } else {
            File f = new File(s);
            // canWrite() is false both for an existing read-only path and for one that does not
            // exist, so either case falls back to the default root when writing.
            if (forWrite && !f.canWrite()) {
                return pathDefault;
            } else {
                return s;
            }
        }
    }

    static boolean isSaveReports(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("saveReports", false);
    }

    static boolean isSaveReceipts(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("saveReceipts", false);
    }

    static boolean isSaveReceiptsData(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("saveReceiptsData", false);
    }

    static boolean isSaveReceiptsSentence(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("saveReceiptsSentence", false);
    }

    static boolean isSaveReceiptsXml(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("saveReceiptsXml", false);
    }

    @NonNull
    static String getGmailAccount(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("gmailAccount", "");
    }

    static boolean isGmailReportsSave(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("gmailReportsSave", false);
    }

    static boolean isGmailReceiptsSave(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("gmailReceiptsSave", false);
    }

    @NonNull
    static String getGmailReportsTo(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("gmailReportsTo", "");
    }

    @NonNull
    static String getGmailReceiptsTo(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("gmailReceiptsTo", "");
    }

    static boolean isLicenseAutoCheck(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("licenseAutoCheck", false);
    }

    @NonNull
    static String getLicense(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("license", "");
    }

    static boolean isZeroItemEnabled(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("zeroItemEnabled", false);
    }

    static boolean isZeroReceiptEnabled(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("zeroEnabled", false);
    }

    static boolean isZeroPriceEnabled(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("zeroPriceEnabled", false);
    }

    static boolean isConfirm(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("confirm", false);
    }

    static boolean isPaymentCard(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isPaymentCard", false);
    }

    static boolean isPaymentTicket(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isPaymentTicket", false);
    }

    static boolean isPaymentVoucher(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isPaymentVoucher", false);
    }

    static boolean isPaymentPicking(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isPaymentPicking", false);
    }

    static boolean isPaymentTransfer(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isPaymentTransfer", false);
    }

    static boolean isPaymentRoomloan(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isPaymentRoomloan", false);
    }

    static boolean isPaymentOther(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isPaymentOther", false);
    }

    static int getCardTerminalType(Context ctx) {
        // Returns one of the CARD_TERMINAL_* values. "0" means CARD_TERMINAL_NONE, and init()
        // seeds it and also migrates the older per-terminal flags into it.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("cardTerminalType", "0"));
    }

    public static String getNexoUrl(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("nexoUrl", "");
    }

    public static boolean isLockCardTerminal(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isLockCardTerminal", false);
    }

    static boolean isNextCardTerminal(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isNextCardTerminal", false);
    }

    static int getRegByCard(Context ctx) {
        // The "-1" fallback is also what init() seeds, so -1 is the unset value and must stay
        // distinct from the other values.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("regByCard", "-1"));
    }

    static boolean isReceivedAmount(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("receivedAmount", false);
    }

    static int getCashRounding(Context ctx) {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("cashRounding", "0"));
    }

    static boolean isPrintReceivedAmount(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("printReceivedAmount", false);
    }

    public static boolean isNameEditable(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isNameEditable", false);
    }

    public static boolean isPriceEditable(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isPriceEditable", false);
    }

    public static boolean isAmountEditable(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isAmountEditable", false);
    }

    static boolean isVatEditable(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("vatEditable", false);
    }

    static boolean isVatVisible(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isVatVisible", false);
    }

    static boolean isShowLineSum(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("showLineSum", false);
    }

    public static boolean isMergeItems(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("mergeItems", false);
    }

    public static int getLimitReceiptItems(Context ctx) {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("maxReceiptItems", "0"));
    }

    static boolean isNoregEnabled(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("noregEnabled", false);
    }

    public static boolean isNoRegAsIcon(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isNoregAsIcon", false);
    }

    public static int getReceiptsPrinter(Context ctx) {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("receiptsPrinter", "0"));
    }

    public static boolean isPrintLastAsIcon(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isPrintLastAsIcon", false);
    }

    @NonNull
    public static String getNoregCategories(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("noregCategories", "");
    }

    static boolean isDicEnabled(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("dicEnabled", false);
    }

    static boolean isTimeEnabled(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("timeEnabled", false);
    }

    static boolean isNumberEnabled(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("numberEnabled", false);
    }

    static boolean isKeyboardHidden(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("keyboardHidden", false);
    }

    @NonNull
    static String getKeyEnterText(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("keyEnterText", "");
    }

    static boolean isOpenReceiptsEnabled(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isOpenReceiptsEnabled", false);
    }

    static boolean isTables(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isTables", false);
    }

    @NonNull
    static String getOpenReceiptDefaultName(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("openReceiptDefaultName", "");
    }

    public static boolean isStartCalculator(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isStartCalculator", false);
    }

    public static boolean isApiClientForReceipts(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isApiClient", false);
    }

    public static boolean isSaveApiReceipts(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isSaveApiReceipts", false);
    }

    public static boolean isApiClientForOpenReceipts(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isApiClientForOpenReceipts", false);
    }

    @NonNull
    public static String getApiDataFormat(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("apiDataFormat", "");
    }

    @NonNull
    public static String getApiUrl(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("apiUrl", "");
    }

    @NonNull
    public static String getApiAllowedIPs(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("apiAllowedIPs", "");
    }

    public static void setApiAllowedIPs(Context ctx, String val) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("apiAllowedIPs", val).apply();
    }

    @NonNull
    public static String getApiUrlPlu(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("apiUrlPlu", "");
    }

    @NonNull
    public static String getTerminalId(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("terminalId", "");
    }

    @NonNull
    public static String getUrlWaresPosexpert(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("urlWaresPosexpert", "");
    }

    public static void setUrlWaresPosexpert(Context ctx, String val) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("urlWaresPosexpert", val).apply();
    }

    public static boolean isApiServerStarted(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isApiServerStarted", false);
    }

    public static void setApiServerStarted(Context ctx, boolean val) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("isApiServerStarted", val).apply();
    }

    public static boolean isPrintTicket(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isPrintTicket", false);
    }

    public static int getPdfFontSize(Context ctx) {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("pdfFontSize", "8"));
    }

    @NonNull
    public static String getTicketText(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("ticketText", "");
    }

    @NonNull
    public static String getTablesMap(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("tablesMap", "");
    }
    public static void setTablesMap(Context ctx, String value) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("tablesMap", value).apply();
    }

    public static boolean isAdditionalCurrency(Context ctx) {
        if (Configuration.IS_SK) {
            // na Slovensku nepodporujeme cudzie meny
            return false;
        }
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isAdditionalCurrency", false);
    }

    @NonNull
    public static String getAdditionalCurrency(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("additionalCurrency", "");
    }

    static int getAdditionalCurrencyRounding(Context ctx) {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("additionalCurrencyRounding", "0"));
    }

    public static double getExchangeRate(Context ctx) {
        if (Configuration.IS_SK) {
            // na Slovensku nepodporujeme cudzie meny
            return 0.0;
        }
        // Commas are turned into dots first so "25,5" parses as 25.5. A zero rate or an unparsable
        // value both give 1, which keeps callers from dividing by zero. In Slovakia the method
        // returns 0.0 before reaching this point.
        String s = PreferenceManager.getDefaultSharedPreferences(ctx).getString("exchangeRate", "1");
        double ds = 1;
        try {
            ds = Double.parseDouble(s.replace(',', '.'));
            if (ds == 0) ds = 1;
        } catch (Exception e) {}
        return ds;
    }

    @NonNull
    public static String getPinAdministrator(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("pin", "");
    }

    public static void setPinAdministrator(Context ctx, String pin) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("pin", pin).apply();
    }

    @NonNull
    public static String getPinOperator(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("pinOperator", "");
    }

    public static int getPinTypeForPrintCopy(Context ctx) {
        // The pin-type settings share one scheme: "0" is the value seeded when no PIN is set, "1"
        // when an administrator PIN exists, and "2" when an operator PIN exists (see the end of
        // init()).
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("pinTypeForPrintCopy", "0"));
    }

    public static int getPinTypeForSettings(Context ctx) {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("pinTypeForSettings", "0"));
    }

    public static int getPinTypeForChdu(Context ctx) {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("pinTypeForChdu", "0"));
    }

    public static int getPinTypeForEditTables(Context ctx) {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("pinTypeForEditTables", "0"));
    }

    public static int getPinTypeForEditWares(Context ctx) {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("pinTypeForEditWares", "0"));
    }

    public static int getPinTypeForEditCalcButtons(Context ctx) {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("pinTypeForEditCalcButtons", "0"));
    }

    public static int getPinTypeForDeleteReceipt(Context ctx) {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("pinTypeForDeleteReceipt", "0"));
    }

    public static int getPinTypeForStornoReceipt(Context ctx) {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("pinTypeForStornoReceipt", "0"));
    }

    public static int getPinTypeForViewReports(Context ctx) {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("pinTypeForViewReports", "0"));
    }

    public static int getPinTypeForMenu(Context ctx) {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("pinTypeForMenu", "0"));
    }

    public static int getPinTypeForApp(Context ctx) {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("pinTypeForApp", "0"));
    }

    public static int getReportsHoursShift(Context ctx) {
        // Parses the stored hour shift, and an empty or malformed value gives 0. Negative numbers
        // parse normally.
        int ret = 0;
        String s = PreferenceManager.getDefaultSharedPreferences(ctx).getString("reportsHoursShift", "");
        try {
            ret = Integer.parseInt(s);
        } catch(Exception e){}
        return ret;
    }

    public static int getTimeout(Context ctx) {
        // Both the key fallback and the parse fallback are 3, so a blank entry still returns 3.
        int ret = 3;
        String s = PreferenceManager.getDefaultSharedPreferences(ctx).getString("timeout", "3");
        try {
            ret = Integer.parseInt(s);
        } catch(Exception e){}
        return ret;
    }

    static boolean isBackoffice(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isBackoffice", false);
    }

    static boolean isBackofficeCustomUrl(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isBackofficeCustomUrl", false);
    }

    @NonNull
    static String getBackofficeUrl(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("backofficeUrl", "");
    }

    @NonNull
    static String getBackofficeUser(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("backofficeUser", "");
    }

    @NonNull
    static String getBackofficePassword(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("backofficePassword", "");
    }

    @NonNull
    public static String getReceiptComment(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("receiptComment", "");
    }

    public static void setReceiptComment(Context ctx, String value) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("receiptComment", value).apply();
    }

    @NonNull
    public static String getReceiptName(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("receiptName", "");
    }

    public static void setReceiptName(Context ctx, String value) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("receiptName", value).apply();
    }

    @NonNull
    public static String getReceiptNote(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("receiptNote", "");
    }

    public static void setReceiptNote(Context ctx, String value) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("receiptNote", value).apply();
    }

    public static long getReceiptIssueDate(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getLong("receiptIssueDate", 0);
    }
    public static void setReceiptIssueDate(Context ctx, long value) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putLong("receiptIssueDate", value).apply();
    }

    public static boolean isNoReg(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isNoReg", false);
    }
    public static void setNoReg(Context ctx, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("isNoReg", value).apply();
    }
    public static boolean isPrint(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isPrint", false);
    }
    public static void setPrint(Context ctx, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("isPrint", value).apply();
    }

    public static boolean isWareVisible(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isWareVisible", false);
    }
    public static void setWareVisible(Context ctx, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("isWareVisible", value).apply();
    }

    @NonNull
    public static String getDiscount(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("discount", "");
    }
    public static void setDiscount(Context ctx, String value) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("discount", value).apply();
    }

    public static int getReportType(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getInt("reportType", 0);
    }
    public static void setReportType(Context ctx, int value) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("reportType", value).apply();
    }

    public static boolean isPrivacy(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isPrivacy", false);
    }
    public static void setPrivacy(Context ctx, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("isPrivacy", value).apply();
    }

    public static int getButtonsTextSize(Context ctx) {
        // The empty-string fallback would throw on parse. init() seeds "14" so the key is normally
        // present.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("buttonsTextSize", ""));
    }

    public static boolean isCameraAsReader(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isCameraAsReader", false);
    }

    public static boolean isFindWareEnabled(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isFindWareEnabled", false);
    }

    public static boolean isSellers(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isSellers", false);
    }

    public static boolean isSellersAutoLogout(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isSellersAutoLogout", false);
    }

    @NonNull
    public static String getSellers(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("sellers", "");
    }

    public static void setSellers(Context ctx, String value) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("sellers", value).apply();
    }

    public static boolean isCalcUserButtonVisible(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isCalcUserButtonVisible", false);
    }

    public static boolean isCalcNextUserButtonVisible(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isCalcNextUserButtonVisible", false);
    }

    public static int getCalcUserButon(Context ctx, int n) {
        // The key is built by suffixing n, matching "calcUserButton0" through "calcUserButton14",
        // which init() seeds to "0". An n outside that range reads the "0" fallback.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("calcUserButton" + n, "0"));
    }

    /**
     * Returns the calculator's user buttons and repairs the stored list on the way. An empty
     * setting gets five default buttons, and a list of exactly five is padded to fifteen. Either
     * repair is written back through setCalcUserButtons(), so the next call reads the stored form.
     */
    @NonNull
    public static List<ActivityCalculator.UserButton> getCalcUserButtons(Context ctx) {
        String s = PreferenceManager.getDefaultSharedPreferences(ctx).getString("calcUserButtons", "");
        if (s.isEmpty()) {
            // The defaults take rates from getVats() by position: index 1 and index 2 are the
            // first and second positive rates. With "21 12 0" they are 21 and 12.
            double[] vats = Configuration.getVats(ctx);
            List<ActivityCalculator.UserButton> def = new ArrayList<>();
            def.add(new ActivityCalculator.UserButton(0, ctx.getString(R.string.Non_alcoholic), vats[2]));
            def.add(new ActivityCalculator.UserButton(1, ctx.getString(R.string.Alcoholic), vats[1]));
            def.add(new ActivityCalculator.UserButton(2, ctx.getString(R.string.Food), vats[2]));
            def.add(new ActivityCalculator.UserButton(3, ctx.getString(R.string.Press), vats[2]));
            def.add(new ActivityCalculator.UserButton(4, ctx.getString(R.string.Other), vats[1]));
            // The default list is serialized before being stored so that the parse below follows
            // the same path as a stored value.
            s = ActivityCalculator.getUserButtonsAsString(def);
            setCalcUserButtons(ctx, def);
        }
        List<ActivityCalculator.UserButton> buttons = ActivityCalculator.getUserButtons(s);
        // Only a count of exactly five triggers padding. Ids 5 to 14 get an empty name and rate 0,
        // giving fifteen buttons. Any other count is returned as parsed.
        if (buttons.size() == 5) {
            for (int i = 5; i < 15; i++) {
                buttons.add(new ActivityCalculator.UserButton(i, "", 0));
            }
            setCalcUserButtons(ctx, buttons);
        }
        return buttons;
    }

    public static void setCalcUserButtons(Context ctx, List<ActivityCalculator.UserButton> buttons) {
        // Serialization is delegated to ActivityCalculator.getUserButtonsAsString(), so this
        // stored format must stay in step with ActivityCalculator.getUserButtons().
        String s = ActivityCalculator.getUserButtonsAsString(buttons);
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("calcUserButtons", s).apply();
    }

    @NonNull
    public static String getChduDeviceId(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("chduDeviceId", "");
    }

    @NonNull
    public static String getChduIdentityFileName(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("identityChduFile", "");
    }

    @NonNull
    public static String getChduAuthFileName(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("authChduFile", "");
    }

    public static int getChduPrinterBaudRate(Context ctx) {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("chduPrinterBaudRate", "38400"));
    }

    @NonNull
    public static String getChduLabel(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("chduLabel", "");
    }
    public static void setChduLabel(Context ctx, String value) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("chduLabel", value).apply();
    }

    public static boolean isEkasaLog(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isEkasaLog", false);
    }

    public static boolean isEkasaLogSave(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isEkasaLogSave", false);
    }

    @NonNull
    public static String getLicenseCode(Context ctx) {
        // Leading and trailing whitespace is removed on read only, so the stored text keeps any
        // spaces the user typed.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("licenseCode", "").trim();
    }

    public static void setLicenseCode(Context ctx, String value) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("licenseCode", value).apply();
    }

    @NonNull
    public static String getEmail(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("email", "").trim();
    }

    @NonNull
    public static String getIco(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("ico", "").trim();
    }

    @NonNull
    static String getDic(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("dic", "").trim();
    }

    @NonNull
    public static String getCorporation(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("corporation", "").trim();
    }

    @NonNull
    static String getIkp(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("ikp", "");
    }

    @NonNull
    static String getEkasaLicense(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("ekasaLicense", "");
    }
    static void setEkasaLicense(Context ctx, String value) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("ekasaLicense", value).apply();
    }

    public static String getBtCommtax2(Context context) {
        return  PreferenceManager.getDefaultSharedPreferences(context).getString("bluetoothCommtax2", "");
    }

    public static String getUsbCommtax2(Context context) {
        return  PreferenceManager.getDefaultSharedPreferences(context).getString("usbCommtax2", "");
    }

    public static String getUsbScale(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("usbScale", "");
    }

    public static boolean isCustomerDisplayEnabled(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isCustomerDisplayEnabled", false);
    }

    public static long getClosingDatetime(Context ctx) {
        // Unlike getOpeningDatetime(), which defaults to 0, a missing closing time returns a fixed
        // non-zero millisecond value.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getLong("closingDatetime", 1546300800000L);
    }
    public static void setClosingDatetime(Context ctx, long value) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putLong("closingDatetime", value).apply();
    }

    public static long getOpeningDatetime(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getLong("openingDatetime", 0);
    }
    public static void setOpeningDatetime(Context ctx, long value) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putLong("openingDatetime", value).apply();
    }

    public static String getStoreId(Context ctx) {
        // null fallback instead of an empty string. init() seeds "01", so null appears only if the
        // key is removed afterwards.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("storeId", null);
    }

    static boolean isSam4sShowQr(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isSam4sShowQr", false);
    }

    static boolean isSam4sSendViaBt(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isSam4sSendViaBt", false);
    }

    static boolean isSam4sSendViaUsb(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isSam4sSendViaUsb", false);
    }

    @NonNull
    public static String getBtSam4s(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("btSam4s", "");
    }

    public static void setState(Context ctx, int state) {
        // Writes the preference before updating the static, so a later init() reads the same
        // value. The IS_* flags are not recomputed here.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("state", state).apply();
        STATE = state;
    }

    static boolean isCashmatic(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isCashmatic", false);
    }

    public static String getCashmaticHost(Context ctx) {
        // These three connection settings fall back to null, but init() seeds values for all of
        // them, so null means the key was removed later.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("cashmaticHost", null);
    }

    public static String getCashmaticUser(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("cashmaticUser", null);
    }

    public static String getCashmaticPassword(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("cashmaticPassword", null);
    }

    /**
     * Must run before the other members are relied on: it fills STATE, the IS_* flags, TEXT_ITEM
     * and hardware, and seeds missing keys. Order matters because many defaults depend on STATE
     * and hardware. Nearly every default goes through checkAndSetDefaultValue(), so calling it
     * again leaves existing values alone, apart from the Czech overrides near the end and the
     * sample data guarded by "initialized".
     */
    static void init(Context ctx){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // STATE_NOT_SET (0) is the fallback when no state was ever stored.
        STATE = prefs.getInt("state", STATE_NOT_SET);
        if (STATE == STATE_NOT_SET) {
            // With no state and no "isTaxable" key, the method returns before anything is seeded:
            // IS_* flags stay false, TEXT_ITEM stays null and hardware stays undetected until
            // state is chosen and init() runs again.
            if (!prefs.contains("isTaxable")) {
                return;
            }
            // Settings that have "isTaxable" but no "state" are moved to the Czech state, and
            // setState() stores that choice so this branch runs only once.
            setState(ctx, STATE_CZ);
        }
        // Flags are derived after the possible setState() call so they match the stored state.
        IS_CZ = STATE == STATE_CZ;
        IS_SK = STATE == STATE_SK;
        IS_HU = STATE == STATE_HU;
        IS_DE = STATE == STATE_DE;
        IS_EU = STATE == STATE_EU;

        TEXT_ITEM = EkasaUtils.getString(ctx, R.string.Item);

        // Detection must come before any getStringByHardware() or getBooleanByHardware() call
        // below, otherwise they would index with -1 and return only defaults.
        detectHardware();

        checkAndSetDefaultValue(prefs, "shopId", "11");
        // The device label is written once. Generic and unmatched devices keep a label derived
        // from Build.MODEL, and known hardware gets a fixed label from the lookup.
        if (!prefs.contains("deviceId")) {
            String s = Build.MODEL;
            // Models longer than 20 characters are cut to the first 19. Example: a 25-character
            // model becomes 19 characters, while one of exactly 20 is kept whole.
            if (s.length() > 20) {
                s = s.substring(0, 19);
            }

            // Arguments follow the getStringByHardware() signature. The model-derived s is the
            // defaultValue, used for HARDWARE_GENERIC and for every id of 101 or more.
            s = getStringByHardware(s, "IDT 800", "AnyPos 100", "SUNMI V1", "SUNMI T1", "SUNMI", "P2000", "Zonerich",
                    "ZKC", "ZKC H5501", "iMachine", "iMachine A15", "Touch T1", "ACLAS", "TIANYU P30", "Telpo",
                    "Senraise", "ZCS Z108", "PAX", "Obtatec");

            prefs.edit().putString("deviceId", s).apply();
        }
        // One-time migration of the storage path. Below API 23 (M) a stored path that differs from
        // the external storage root turns the user-path flag on. Otherwise the flag is set to
        // false and the stored path cleared, so getStoragePath() falls back to the root.
        if (!prefs.contains("isUserStoragePath")) {
            String s = prefs.getString("storagePath", "");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !s.equals(Environment.getExternalStorageDirectory() + "/")) {
                prefs.edit().putBoolean("isUserStoragePath", true).apply();
            } else {
                prefs.edit().putBoolean("isUserStoragePath", false).apply();
                prefs.edit().putString("storagePath", "").apply();
            }
        }
        if (IS_CZ) {
            // In the Czech state a bundled raw keystore resource is copied to external storage
            // when no file of that name exists there. The stream is closed afterwards and a close
            // failure is ignored.
            File certFile = new File(Environment.getExternalStorageDirectory() + "/EET2-certifikat-test.p12");
            if (!certFile.exists()){
                InputStream is = ctx.getResources().openRawResource(R.raw.keystore);
                Utils.createFileFromInputStream(is, certFile.getAbsolutePath());
                try {
                    is.close();
                } catch(Exception e){}
            }
            // The same resource is also stored Base64 without line breaks in "certData", together
            // with its file name in "certName", but only when no certificate data is stored yet.
            if (!prefs.contains("certData")){
                InputStream is = ctx.getResources().openRawResource(R.raw.keystore);
                byte[] bytes = Utils.convertStreamToByteArray(is);
                String data = Base64.encodeToString(bytes, Base64.NO_WRAP);
                try {
                    is.close();
                } catch(Exception e){}
                prefs.edit().putString("certData", data).apply();
                prefs.edit().putString("certName", "EET2-certifikat-test.p12").apply();
            }
        }
        // The password default depends on the state: Czech installs get a fixed value and all
        // others an empty string.
        checkAndSetDefaultValue(prefs, "certPassword", IS_CZ ? "aaaa1111" : "");
        checkAndSetDefaultValue(prefs, "simplifiedMode", false);

        // Migrates older boolean terminal flags into cardTerminalType and removes each flag, so
        // every migration runs at most once. If several flags exist, the last one checked wins:
        // isSumUp gives 2, then isNexo 1, then isSoftpay 3.
        if (prefs.contains("isSumUp")) {
            prefs.edit().putString("cardTerminalType", "2").apply();
            prefs.edit().remove("isSumUp").apply();
        }
        if (prefs.contains("isNexo")) {
            prefs.edit().putString("cardTerminalType", "1").apply();
            prefs.edit().remove("isNexo").apply();
        }
        if (prefs.contains("isSoftpay")) {
            prefs.edit().putString("cardTerminalType", "3").apply();
            prefs.edit().remove("isSoftpay").apply();
        }

        checkAndSetDefaultValue(prefs, "nextReceiptNumber", "1");
        checkAndSetDefaultValue(prefs, "receiptNumberResetInterval", "0");
        checkAndSetDefaultValue(prefs, "shopName", EkasaUtils.getString(ctx, R.string.Our_company));
        checkAndSetDefaultValue(prefs, "receiptFooter", EkasaUtils.getString(ctx, R.string.Thanks_for_your_visit));
        checkAndSetDefaultValue(prefs, "mailReceipts", false);
        checkAndSetDefaultValue(prefs, "qr", false);
        checkAndSetDefaultValue(prefs, "qrString", "");
        checkAndSetDefaultValue(prefs, "nextNoregReceiptNumber", "1");
        checkAndSetDefaultValue(prefs, "textNonVatPayer", EkasaUtils.getString(ctx, R.string.Not_VAT_payer));
        // Presence of "isInnerPrinter" marks settings already initialized, so the built-in printer
        // choice is made once from hardware.
        if (!prefs.contains("isInnerPrinter")) {
            int hw = getHardware();
            // Hardware ids treated as having a built-in printer. The literals 7 and 17 equal
            // HARDWARE_ZKC_OLDMODELS and HARDWARE_Z108. Ids not listed, including generic and all
            // 101+ models, get false.
            boolean isInnerPrinter = hw == Configuration.HARDWARE_WINTEC_ANYPOS100 ||
                    hw == Configuration.HARDWARE_WINTEC_IDT800 ||
                    hw == Configuration.HARDWARE_P2000 ||
                    hw == 7 ||
                    hw == Configuration.HARDWARE_IMACHINE_A5 ||
                    hw == Configuration.HARDWARE_TC ||
                    hw == Configuration.HARDWARE_ZONERICH ||
                    hw == Configuration.HARDWARE_ACLAS ||
                    hw == Configuration.HARDWARE_TIANYU ||
                    hw == Configuration.HARDWARE_TELPO ||
                    hw == Configuration.HARDWARE_SENRAISE ||
                    hw == 17 || // Z108
                    hw == Configuration.HARDWARE_PAX ||
                    hw == Configuration.HARDWARE_OBTATEC;

            // For these four ids the built-in printer is enabled only when no Bluetooth printer
            // address is stored yet, so an existing Bluetooth setup is kept.
            if (hw == Configuration.HARDWARE_SUNMI_V1 ||
                    hw == Configuration.HARDWARE_SUNMI_T1 ||
                    hw == Configuration.HARDWARE_SUNMI ||
                    hw == Configuration.HARDWARE_ZKC_5501
            ) {
                isInnerPrinter = Configuration.getBtPrinter(ctx).isEmpty(); // vstavanu tlacaren zapni, ak este nie je nastavena BT tlacaren
            }
            prefs.edit().putBoolean("isInnerPrinter", isInnerPrinter).apply();
            // Settings that pass through this first-time branch get receiptsPrinter "1".
            checkAndSetDefaultValue(prefs, "receiptsPrinter", "1");
        }
        // Reached with receiptsPrinter still missing only when "isInnerPrinter" already existed,
        // so older installs without that key get "6" rather than "1".
        checkAndSetDefaultValue(prefs, "receiptsPrinter", "6");
        checkAndSetDefaultValue(prefs, "chduPrinterBaudRate", "38400");
        checkAndSetDefaultValue(prefs, "isPrintManager", false);
        // Example: hardware 1 gives "42", and ids 2, 4, 11 and 19 give "48". Every other id, and
        // any id of 101 or more, gets "32".
        checkAndSetDefaultValue(prefs, "lineLength", getStringByHardware("32", "42", "48", "32", "48", "32", "32", "32", "32", "32", "32", "48", "32", "32", "32", "32", "32", "32", "32", "48"));
        // Only hardware id 1 defaults to narrow font; every other id gets false.
        checkAndSetDefaultValue(prefs, "narrowFont", getBooleanByHardware(false, true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false));
        // Defaults to true for generic and out-of-range ids and for ids 3 to 8. Ids 1, 2 and 9 to
        // 19 get false.
        checkAndSetDefaultValue(prefs, "removeDiacritics", getBooleanByHardware(true, false, false, true, true, true, true, false, true, true, false, false, false, false, false, false, false, false, false, false));
        // The true entries fall on ids 2, 4, 11 and 19, the same ids that get a 48-character line
        // above.
        checkAndSetDefaultValue(prefs, "cutPaper", getBooleanByHardware(false, false, true, false, true, false, false, false, false, false, false, true, false, false, false, false, false, false, false, true));
        // Ids 7, 8, 9 and 13 get "0", ids 14 and 15 get "10", and the rest "32". The narrow height
        // on the next line uses the same table, so both start equal.
        checkAndSetDefaultValue(prefs, "lineHeightNormal", getStringByHardware("32", "32", "32", "32", "32", "32", "32", "0", "0", "0", "32", "32", "32", "0", "10", "10", "32", "32", "32", "32"));
        checkAndSetDefaultValue(prefs, "lineHeightNarrow", getStringByHardware("32", "32", "32", "32", "32", "32", "32", "0", "0", "0", "32", "32", "32", "0", "10", "10", "32", "32", "32", "32"));
        checkAndSetDefaultValue(prefs, "pdfFontSize", "8");
        checkAndSetDefaultValue(prefs, "ticketText", DEFAULT_TEXT_TICKET);

        // Replaces the placeholder words in the static map with localized strings before seeding.
        // The static field itself is overwritten, so later calls find no TABLE or BACKGROUND
        // tokens to replace.
        DEFAULT_TABLES_MAP = DEFAULT_TABLES_MAP.replace("TABLE", ctx.getString(R.string.Table)).replace("BACKGROUND", ctx.getString(R.string.Background));
        checkAndSetDefaultValue(prefs, "tablesMap", DEFAULT_TABLES_MAP);

        // Connection defaults for an external cash device are seeded here so that its getters,
        // which fall back to null, normally find a value.
        checkAndSetDefaultValue(prefs, "cashmaticHost", "192.168.0.99:50301");
        checkAndSetDefaultValue(prefs, "cashmaticUser", "cashmatic");
        checkAndSetDefaultValue(prefs, "cashmaticPassword", "admin");
        checkAndSetDefaultValue(prefs, "saveReports", false);
        checkAndSetDefaultValue(prefs, "saveReceipts", false);
        // Takes the first account of type "com.google" from AccountManager, if any exists. With no
        // such account the key stays absent, and the check runs again on every init().
        if (!prefs.contains("gmailAccount")) {
            AccountManager mn = AccountManager.get(ctx);
            Account[] mAcctArr = mn.getAccountsByType("com.google");
            if (mAcctArr.length > 0) {
                String s = mAcctArr[0].name;
                prefs.edit().putString("gmailAccount", s).apply();
            }
        }
        checkAndSetDefaultValue(prefs, "gmailReportsSave", false);
        checkAndSetDefaultValue(prefs, "gmailReceiptsSave", false);
        checkAndSetDefaultValue(prefs, "gmailReportsTo", "");
        checkAndSetDefaultValue(prefs, "gmailReceiptsTo", "");
        // Seeded after STATE is final, so Hungarian installs start taxable and all others not.
        // Existing values are kept.
        checkAndSetDefaultValue(prefs, "isTaxable", STATE == STATE_HU);
        // Rate list, default rate and takeaway rate each depend on STATE, and any state not named
        // falls to the last option. For Slovakia getVatsAsString() ignores the stored list anyway.
        checkAndSetDefaultValue(prefs, "vats", STATE == STATE_SK ? "23 19 5 0" : STATE == STATE_CZ ? "21 12 0" : STATE == STATE_HU ? "27 18 5 0" : "19 10 0");
        checkAndSetDefaultValue(prefs, "defaultTax", STATE == STATE_SK ? "23" : STATE == STATE_CZ ? "21" : STATE == STATE_HU ? "27" : "19");
        checkAndSetDefaultValue(prefs, "takeawayTax", STATE == STATE_SK ? "19" : STATE == STATE_CZ ? "21" : STATE == STATE_HU ? "27" : "10");


        long d = 0;
        try {
            // Parsed with the default locale and time zone, so the stored millisecond value
            // depends on the device zone. A parse failure leaves 0, and the value is stored as a
            // Long.
            d = (new SimpleDateFormat("d.M.yyyy", Locale.getDefault())).parse("1.10.2019").getTime();
        } catch (Exception e) {}
        checkAndSetDefaultValue(prefs, "vatKoefChangeDate", d);

        checkAndSetDefaultValue(prefs, "zeroEnabled", true);
        checkAndSetDefaultValue(prefs, "zeroItemEnabled", true);
        checkAndSetDefaultValue(prefs, "mergeItems", true);
        checkAndSetDefaultValue(prefs, "maxReceiptItems", "0");
        checkAndSetDefaultValue(prefs, "isNameEditable", true);
        checkAndSetDefaultValue(prefs, "isPriceEditable", true);
        checkAndSetDefaultValue(prefs, "isAmountEditable", true);
        checkAndSetDefaultValue(prefs, "vatEditable", true);
        checkAndSetDefaultValue(prefs, "showLineSum", false);
        checkAndSetDefaultValue(prefs, "noregEnabled", true);
        checkAndSetDefaultValue(prefs, "dicEnabled", true);
        checkAndSetDefaultValue(prefs, "timeEnabled", true);
        checkAndSetDefaultValue(prefs, "numberEnabled", true);
        checkAndSetDefaultValue(prefs, "regByCard", "-1");
        checkAndSetDefaultValue(prefs, "warelistType", "0");
        checkAndSetDefaultValue(prefs, "wareCategoriesSortOrder", "0");
        checkAndSetDefaultValue(prefs, "wareItemsSortOrder", "0");
        // The column count default comes from GuiHelper.getDefaulNumColumns(ctx) at first seeding,
        // so it reflects the device that ran init() first.
        checkAndSetDefaultValue(prefs, "wareNumColumns", String.valueOf(GuiHelper.getDefaulNumColumns(ctx)));
        checkAndSetDefaultValue(prefs, "wareNumRows", "0");
        checkAndSetDefaultValue(prefs, "buttonsTextSize", "14");
        checkAndSetDefaultValue(prefs, "cardTerminalType", "0");
        // Slovak installs default to one secondary currency code and all others to another.
        // isAdditionalCurrency() and getExchangeRate() ignore these for Slovakia.
        checkAndSetDefaultValue(prefs, "additionalCurrency", IS_SK ? "CZK" : "EUR");
        // The rate default depends on the IS_* flags, so Hungarian and Czech installs get their
        // own values and all others share the third.
        checkAndSetDefaultValue(prefs, "exchangeRate", IS_HU ? "380" : IS_CZ ? "25.5" : "0.04");
        checkAndSetDefaultValue(prefs, "additionalCurrencyRounding", "1");
        checkAndSetDefaultValue(prefs, "timeout", "3");
        checkAndSetDefaultValue(prefs, "pin", "");
        checkAndSetDefaultValue(prefs, "pinOperator", "");
        checkAndSetDefaultValue(prefs, "licenseAutoCheck", true);
        checkAndSetDefaultValue(prefs, "keyboardHidden", true);

        checkAndSetDefaultValue(prefs, "apiUrl", "http://192.168.1.1:8080/ekasa/v1");
        checkAndSetDefaultValue(prefs, "apiUrlPlu", "http://192.168.1.1:8080/terminal/export/receipts");
        checkAndSetDefaultValue(prefs, "apiDataFormat", "xml");
        // The identifier is a random number from Utils.rnd(999) plus one, formatted with %d in the
        // default locale, and fixed once seeded.
        checkAndSetDefaultValue(prefs, "terminalId", String.format(Locale.getDefault(), "%d", Utils.rnd(999) + 1));
        checkAndSetDefaultValue(prefs, "urlWaresPosexpert", "http://192.168.1.1:5002/api/StockItems");
        checkAndSetDefaultValue(prefs, "nexoUrl", "");
        checkAndSetDefaultValue(prefs, "isPrintLastAsIcon", true);
        checkAndSetDefaultValue(prefs, "isCodeReaderSuffixCr", false);
        checkAndSetDefaultValue(prefs, "openReceiptDefaultName", ctx.getString(R.string.Account_num_));
        checkAndSetDefaultValue(prefs, "storeId", "01");
        checkAndSetDefaultValue(prefs, "isCalcUserButtonVisible", true);
        // Seeds all fifteen per-button keys read by getCalcUserButon(), matching the fifteen
        // entries that getCalcUserButtons() pads to.
        checkAndSetDefaultValue(prefs, "calcUserButton0", "0");
        checkAndSetDefaultValue(prefs, "calcUserButton1", "0");
        checkAndSetDefaultValue(prefs, "calcUserButton2", "0");
        checkAndSetDefaultValue(prefs, "calcUserButton3", "0");
        checkAndSetDefaultValue(prefs, "calcUserButton4", "0");
        checkAndSetDefaultValue(prefs, "calcUserButton5", "0");
        checkAndSetDefaultValue(prefs, "calcUserButton6", "0");
        checkAndSetDefaultValue(prefs, "calcUserButton7", "0");
        checkAndSetDefaultValue(prefs, "calcUserButton8", "0");
        checkAndSetDefaultValue(prefs, "calcUserButton9", "0");
        checkAndSetDefaultValue(prefs, "calcUserButton10", "0");
        checkAndSetDefaultValue(prefs, "calcUserButton11", "0");
        checkAndSetDefaultValue(prefs, "calcUserButton12", "0");
        checkAndSetDefaultValue(prefs, "calcUserButton13", "0");
        checkAndSetDefaultValue(prefs, "calcUserButton14", "0");
        checkAndSetDefaultValue(prefs, "isSellers", false);
        checkAndSetDefaultValue(prefs, "ordersPrinter", "0");
        checkAndSetDefaultValue(prefs, "ordersPrinter2", "0");
        checkAndSetDefaultValue(prefs, "ordersCopyPrinter", "0");
        checkAndSetDefaultValue(prefs, "ordersCopyPrinter2", "0");
        checkAndSetDefaultValue(prefs, "labelsPrinter", "0");
        checkAndSetDefaultValue(prefs, "labelsPrinter2", "0");
        checkAndSetDefaultValue(prefs, "ordersLineLength", "21");
        checkAndSetDefaultValue(prefs, "isOrdersLargeFont", true);
        checkAndSetDefaultValue(prefs, "isOrdersNarrowFont", true);
        checkAndSetDefaultValue(prefs, "ordersFooter", "\n\n\n\n");
        checkAndSetDefaultValue(prefs, "issuesPrinter", "1");
        checkAndSetDefaultValue(prefs, "issuesLineLength", "32");
        checkAndSetDefaultValue(prefs, "isIssuesNarrowFont", false);
        checkAndSetDefaultValue(prefs, "labelTemplate", LABEL_TEMPLATE);
        // Cash rounding mode by state: Slovakia "1", Czech "2", Hungary "3", others "0". The value
        // is parsed later by getCashRounding().
        checkAndSetDefaultValue(prefs, "cashRounding", STATE == STATE_SK ? "1" : (STATE == STATE_CZ) ? "2" : (STATE == STATE_HU) ? "3" : "0");

        String pinAdmin = Configuration.getPinAdministrator(ctx);
        // When no administrator PIN is set, protected actions default to "0". Otherwise they
        // default to "1", and the operator flag gives "2" when an operator PIN exists. Example:
        // admin PIN "1234" with no operator PIN makes settings "1" and reports "0".
        String defaultValueForAll = pinAdmin.isEmpty() ? "0" : "1";
        String defaultValueForOwner = Configuration.getPinOperator(ctx).isEmpty() ? "0" : "2";
        checkAndSetDefaultValue(prefs, "pinTypeForSettings", defaultValueForAll);
        checkAndSetDefaultValue(prefs, "pinTypeForChdu", defaultValueForAll);
        checkAndSetDefaultValue(prefs, "pinTypeForEditWares", defaultValueForAll);
        checkAndSetDefaultValue(prefs, "pinTypeForEditCalcButtons", defaultValueForAll);
        checkAndSetDefaultValue(prefs, "pinTypeForEditTables", defaultValueForAll);
        checkAndSetDefaultValue(prefs, "pinTypeForDeleteReceipt", defaultValueForAll);
        // Viewing reports and reversing receipts use the operator-based default. Copy, menu and
        // app protection below always start at "0".
        checkAndSetDefaultValue(prefs, "pinTypeForViewReports", defaultValueForOwner);
        checkAndSetDefaultValue(prefs, "pinTypeForStornoReceipt", defaultValueForOwner);
        checkAndSetDefaultValue(prefs, "pinTypeForPrintCopy", "0");
        checkAndSetDefaultValue(prefs, "pinTypeForMenu", "0");
        checkAndSetDefaultValue(prefs, "pinTypeForApp", "0");
        checkAndSetDefaultValue(prefs, "isCustomerDisplayEnabled", false);
        checkAndSetDefaultValue(prefs, "qrText", "Platba dokladu $ID.");

        // The installation id is kept through States rather than these preferences, so it is
        // created once per States store.
        if (States.getString(ctx, "installationId") == null) {
            // Two random ints are formatted as uppercase hex, each zero-padded to 8 digits, giving
            // 16 characters. Example: 255 and 4096 give 000000FF00001000.
            States.putString(ctx, "installationId", String.format("%08X%08X", Utils.rnd(Integer.MAX_VALUE), Utils.rnd(Integer.MAX_VALUE)));
        }
        // Unlike the seeded defaults, these Czech writes run on every init(), so a user-changed
        // rate list is reset each start.
        if (IS_CZ) {
            // The password is reset only when the stored certificate data begins with a fixed
            // Base64 prefix, so user-supplied certificates keep their own password.
            if (prefs.getString("certData", "").startsWith("MIIWAQIBAz")) {
                prefs.edit().putString("certPassword", "aaaa1111").apply();
            }
            prefs.edit().putString("vats", "21 12 0").apply();
        }
        // The following keys are used by the getters and setters for receipt UI state, such as
        // isWareVisible, isNoReg, isPrint, getDiscount and getReportType.
        checkAndSetDefaultValue(prefs, "comment", "");
        checkAndSetDefaultValue(prefs, "isWareVisible", true);
        checkAndSetDefaultValue(prefs, "isEur", false);
        checkAndSetDefaultValue(prefs, "isNoReg", true);
        checkAndSetDefaultValue(prefs, "isPrint", true);
        checkAndSetDefaultValue(prefs, "discount", "10");
        checkAndSetDefaultValue(prefs, "reportType", 0);
        // sprav co treba len raz po prvom spusteni aplikacie:
        boolean initialized = prefs.getBoolean("initialized", false);
        if (!initialized) {
            // The flag is written before the sample data is inserted, so the sample set is added
            // at most once, even if the insert below fails.
            prefs.edit().putBoolean("initialized", true).apply();
            List<Item> items = new ArrayList<>();

            // vat and pricemult are overridden per state. pricemult divides the base prices: Czech
            // keeps them, and Slovakia and the default case divide by 25. Hungary divides by
            // 1/20f, which multiplies by 20. Example: 17 becomes 0.68 in Slovakia and 340 in
            // Hungary.
            double vat = 20;
            double pricemult = 1;

            switch (STATE) {
                case STATE_CZ:
                    vat = 21;
                    pricemult = 1;
                    break;
                case STATE_SK:
                    vat = 23;
                    pricemult = 25;
                    break;
                case STATE_HU:
                    vat = 27;
                    // 1 / 20f is float arithmetic widened to double, so pricemult is about 0.05
                    // rather than 0 from integer division.
                    pricemult = 1 / 20f;
                    break;
                default:
                    pricemult = 25;
                    vat = 19;
            }

            // These ids link the sample tree. Rows with first argument 2 give their own id as the
            // third argument, and rows with first argument 1 name their parent id as the second.
            // Drinks sits under the top level (0) and Alcoholic under Drinks.
            long MAIN_CATEGORIES = 0;
            long MAIN_DRINKS = 1;
            long MAIN_ALK = 2;

            items.add(new Item(2, MAIN_CATEGORIES, MAIN_DRINKS, ctx.getString(R.string.Drinks), 0, 0, BLUE));
            items.add(new Item(2, MAIN_DRINKS, MAIN_ALK, ctx.getString(R.string.Alcoholic), 0, 0, PURPLE));
            // Prices for top-level wares are rounded to two decimals with DataHelper.round(). All
            // of them use the state's single vat.
            items.add(new Item(1, MAIN_CATEGORIES, 0, ctx.getString(R.string.Ice_small), DataHelper.round(17 / pricemult, 2), vat, RED));
            items.add(new Item(1, MAIN_CATEGORIES, 0, ctx.getString(R.string.Ice_big), DataHelper.round(22 / pricemult, 2), vat, RED));
            items.add(new Item(1, MAIN_CATEGORIES, 0, ctx.getString(R.string.Ice_maxi), DataHelper.round(35 / pricemult, 2), vat, RED));
            items.add(new Item(1, MAIN_CATEGORIES, 0, ctx.getString(R.string.Ice_baby), DataHelper.round(9 / pricemult, 2), vat, RED));
            items.add(new Item(1, MAIN_CATEGORIES, 0, ctx.getString(R.string.Ice_giant), DataHelper.round(49 / pricemult, 2), vat, RED));
            items.add(new Item(1, MAIN_CATEGORIES, 0, ctx.getString(R.string.Ice_crushed), DataHelper.round(29 / pricemult, 2), vat, RED));
            items.add(new Item(1, MAIN_CATEGORIES, 0, ctx.getString(R.string.Thermobox), DataHelper.round(5 / pricemult, 2), vat, AMBER));
            items.add(new Item(1, MAIN_CATEGORIES, 0, ctx.getString(R.string.Waffle), DataHelper.round(5 / pricemult, 2), vat, AMBER));
            items.add(new Item(1, MAIN_CATEGORIES, 0, ctx.getString(R.string.Cone), DataHelper.round(1 / pricemult, 2), vat, AMBER));
            items.add(new Item(1, MAIN_CATEGORIES, 0, ctx.getString(R.string.Stick), DataHelper.round(1 / pricemult, 2), vat, AMBER));
            items.add(new Item(1, MAIN_CATEGORIES, 0, ctx.getString(R.string.Spoon), DataHelper.round(1 / pricemult, 2), vat, AMBER));
            // The drink prices are rounded to two decimals too, for example 48 / 25 = 1.92.
            items.add(new Item(1, MAIN_DRINKS, 0, ctx.getString(R.string.Ice_coffee), DataHelper.round(48 / pricemult, 2), vat, LIGHT_GREEN));
            items.add(new Item(1, MAIN_DRINKS, 0, ctx.getString(R.string.Ice_tea), DataHelper.round(38 / pricemult, 2), vat, LIGHT_GREEN));
            items.add(new Item(1, MAIN_DRINKS, 0, ctx.getString(R.string.Juice), DataHelper.round(38 / pricemult, 2), vat, LIGHT_GREEN));
            items.add(new Item(1, MAIN_DRINKS, 0, ctx.getString(R.string.Tap_watter), DataHelper.round(5 / pricemult, 2), vat, LIGHT_BLUE));
            items.add(new Item(1, MAIN_ALK, 0, ctx.getString(R.string.Beer_10), DataHelper.round(15 / pricemult, 2), vat, BROWN));
            items.add(new Item(1, MAIN_ALK, 0, ctx.getString(R.string.Beer_12), DataHelper.round(16 / pricemult, 2), vat, BROWN));
            items.add(new Item(1, MAIN_ALK, 0, ctx.getString(R.string.Rum), DataHelper.round(99 / pricemult, 2), vat, ORANGE));
            // All sample categories and wares are inserted in one call on a new EetDb instance,
            // after the list is complete.
            EetDb db = new EetDb();
            db.insertListItems(ctx, items);
        }
    }
}
