/*
 * Helpers that depend on the state the register works in: its currency, its labels and the Slovak
 * VAT change of 2025; and the Slovak eKasa work: amounts by the Slovak rates, item types, the
 * document for eKasa and the CHDU (its folder holds the identity and authentication files).
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sk.meldelor.ekasa.EkasaException;
import sk.meldelor.ekasa.datamessages.DataMessage;
import sk.meldelor.ekasa.datamessages.IdentityData;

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

    /**
     * Suma s vyrovnanim poukazov a zaklady a dane podla slovenskych sadzieb.
     */
    public static void createAmountsAndVats(Receipt receipt) {
        receipt.setSum(Receipt.getSumByItems(receipt.getItems(), receipt));
        double taxFree = 0;
        receipt.setTaxBaseBasic(0);
        receipt.setBasicVatAmount(0);
        receipt.setTaxBaseReduced(0);
        receipt.setReducedVatAmount(0);
        for (VatInfo info : ReceiptHelper.getTaxInfos(receipt.getUsedVats(), receipt, false)) {
            if (info.vat == DataMessage.vatRateBasic) {
                receipt.setTaxBaseBasic(info.base);
                receipt.setBasicVatAmount(info.tax);
            } else if (info.vat == DataMessage.vatRateReduced) {
                receipt.setTaxBaseReduced(info.base);
                receipt.setReducedVatAmount(info.tax);
            } else {
                taxFree += info.sum;
            }
        }
        receipt.setTaxFreeAmount(DataHelper.round(taxFree, 2));
    }

    /**
     * Typ polozky pre eKasu: zadany typ, inak Z pre zlavu a K pre kladnu polozku.
     */
    public static String determineItemType(Item item) {
        if (!TextUtils.isEmpty(item.itemType)) {
            return item.itemType;
        }
        return item.type == 0 ? "K" : "Z";
    }

    public static void receiptToDataMessage(Receipt receipt, DataMessage dm) {
        dm.dic = receipt.getDic();
        dm.cashRegisterCode = receipt.getDeviceId();
        dm.receiptType = receipt.getType() == 16 ? "VK" : receipt.getType() == 17 ? "VY" : receipt.getType() == 18 ? "ND"
                : receipt.getType() == 19 ? "UF" : receipt.getType() == 32 ? "LOCATION" : "PD";
        dm.invoiceNumber = receipt.getInvoiceNumber();
        dm.paragonNumber = receipt.getParagonNumber();
        dm.customerId = receipt.getCustomerId();
        dm.customerIdType = receipt.getCustomerIdType();
        dm.location = receipt.getLocation();
        String number = receipt.getNumber() == null ? "" : receipt.getNumber();
        Matcher m = Pattern.compile("(\\d*)$").matcher(number);
        String digits = m.find() ? m.group(1) : "";
        dm.receiptNumberPrefix = number.substring(0, number.length() - digits.length());
        dm.receiptNumber = digits.isEmpty() ? 0 : Long.parseLong(digits);
        dm.issueDate = receipt.getDatetime();
        dm.amount = receipt.getSum();
        dm.taxBaseBasic = receipt.getTaxBaseBasic();
        dm.basicVatAmount = receipt.getBasicVatAmount();
        dm.taxBaseReduced = receipt.getTaxBaseReduced();
        dm.reducedVatAmount = receipt.getReducedVatAmount();
        dm.taxFreeAmount = receipt.getTaxFreeAmount();
    }

    /**
     * Adresa eKasy; system property ekasa.url ju nahradi, napr. eKasu na tomto pocitaci.
     */
    public static String getUrlByIdentity(IdentityData identity) {
        return System.getProperty("ekasa.url", "https://ekasa.financnasprava.sk/ekasa/v1/receipt");
    }

    /**
     * Caka, kym je CHDU pripojene (jeho identifikacne udaje citatelne), najviac timeoutMs.
     */
    public static void checkOrInitUsbOrSerialChdu(Context ctx, int timeoutMs) throws EkasaException {
        File identity = new File(Configuration.getChduIdentityFileName(ctx));
        long end = System.currentTimeMillis() + timeoutMs;
        while (!identity.canRead()) {
            if (System.currentTimeMillis() > end) {
                throw new EkasaException("CHDÚ nie je pripojené.");
            }
            cz.calnora.Utils.sleep(100);
        }
        try { // identita pripojeneho CHDU, podle ni dialog zvlastnich dokladu overuje ICO
            PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                    .putString("xmlIdentity", new String(Files.readAllBytes(identity.toPath()), StandardCharsets.UTF_8)).apply();
        } catch (IOException e) {
            throw new EkasaException("CHDÚ nie je pripojené.");
        }
    }

    /**
     * Pripojene CHDU patri inej pokladnici, nez s ktorou pokladna pracovala (chduDeviceId).
     */
    public static boolean isChduSerialNumberChanged(Context ctx) {
        String deviceId = Configuration.getChduDeviceId(ctx);
        try {
            String xml = new String(Files.readAllBytes(new File(Configuration.getChduIdentityFileName(ctx)).toPath()), StandardCharsets.UTF_8);
            return !deviceId.isEmpty() && !deviceId.equals(new IdentityData(xml).getCashRegisterCode());
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Typ PINu pro akci: 2 tisk kopie, 7 storno; 0 bez PINu.
     */
    public static int getPinType(Context ctx, int action) {
        switch (action) {
            case 2:
                return Configuration.getPinTypeForPrintCopy(ctx);
            case 7:
                return Configuration.getPinTypeForStornoReceipt(ctx);
            default:
                return 0;
        }
    }

    /**
     * Tlac textov zoznamu na tlaciarni pokladnice.
     */
    public static void printViaChdu(Context ctx, List<Object> list) {
        StringBuilder text = new StringBuilder();
        for (Object o : list) {
            text.append(o).append('\n');
        }
        ReceiptHelper.printViaEpson(ctx, text.toString(), false, null);
    }

    /**
     * Tlac dokladu na tlaciarni pokladnice.
     */
    public static void printReceiptViaChdu(Context ctx, Receipt receipt, boolean isCopy) {
        String text = ReceiptHelper.getReceiptPrintByConfig(ctx, receipt);
        if (!Configuration.IS_SK) { // doklad bez eKasy: kopia ako z prehliadaca dokladov (KOPIE)
            ReceiptHelper.printViaEpson(ctx, text, isCopy, ReceiptHelper.getQrDataByLicense(ctx, isCopy, receipt));
            return;
        }
        text += // udaje eKasy pod dokladom: OKP a ID odoslaneho dokladu
                "OKP " + receipt.getOkp() + "\n" + (receipt.getReceiptId() != null ? "ID  " + receipt.getReceiptId() + "\n" : "");
        ReceiptHelper.printReceipt(ctx, receipt, isCopy ? "{c}KÓPIA\n" + text : text, null);
    }
}
