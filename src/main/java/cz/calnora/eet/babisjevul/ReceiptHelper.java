/*
 * Receipt work shared by the sender, the printers and the reports: numbering, amounts and VAT,
 * the EET message data, the certificate and printing by the settings.
 */
package cz.calnora.eet.babisjevul;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Base64;

import cz.calnora.AndroidPrinter;
import cz.calnora.DeviceSenraise;
import cz.calnora.DeviceTc;
import cz.calnora.DeviceTelpo;
import cz.calnora.DeviceTianyu;
import cz.calnora.EetData;
import cz.calnora.EpsonPrinter;
import cz.calnora.Utils;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class ReceiptHelper {
    public static final String CUT_PAPER = "<CUT_PAPER/>";
    public static final String OPEN_DRAWER = "<OPEN_DRAWER/>";


    /**
     * Prepocita ceny slev: radek typu 1 je procento z predchoziho radku, radek typu 2 procento ze
     * zbozi bez navazujici slevy. Slevy na polozku (1, 4) maji sazbu predchoziho radku.
     */
    public static void recalculateDiscountAll(Context ctx, List<Item> items) {
        double sumWithoutVat = 0;
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            Item prevItem = i > 0 ? items.get(i - 1) : null;
            if (ItemsActivity.isDiscountOnItem(item) && prevItem != null) {
                item.vat = prevItem.vat;
            }
            if (item.type == 1 && prevItem != null) {
                item.price = Math.round(prevItem.price * prevItem.amount * item.discountPercent) / 100.0;
            }
            if (item.type == 0 && (i == items.size() - 1 || items.get(i + 1).type != 1)) {
                sumWithoutVat += DataHelper.multiply(item.price, item.amount, 2);
            }
        }
        for (Item item : items) {
            if (item.type == 2) {
                item.price = item.discountPercent / 100.0 * sumWithoutVat;
            }
        }
    }

    /**
     * Soucet (zaokrouhleny, CZ a HU), zaokrouhleni a zaklady a dane podle sazeb: vats[1] zakladni,
     * vats[2] a vats[3] snizene; ostatni, zvlastni rezim a neplatce DPH jdou do castky osvobozene.
     */
    public static void createAmountAndVats(Receipt receipt, boolean isTaxable, double[] vats) {
        double itemsSum = Receipt.getSumByItems(receipt.getItems());
        receipt.createSum();
        receipt.setRounding(DataHelper.round(receipt.getSum() - itemsSum, 2));

        int rates = (vats.length - 1) / 2;
        double taxFree = receipt.getRounding();
        receipt.setTaxBaseBasic(0);
        receipt.setBasicVatAmount(0);
        receipt.setTaxBaseReduced(0);
        receipt.setReducedVatAmount(0);
        receipt.setTaxBaseReduced2(0);
        receipt.setReducedVatAmount2(0);
        for (VatInfo info : getTaxInfos(receipt.getUsedVats(), receipt, false)) {
            if (!isTaxable || info.vat == 0 || info.vat >= Receipt.SPECIAL_VAT) {
                taxFree += info.sum;
            } else if (rates >= 1 && info.vat == vats[1]) {
                receipt.setTaxBaseBasic(info.base);
                receipt.setBasicVatAmount(info.tax);
            } else if (rates >= 2 && info.vat == vats[2]) {
                receipt.setTaxBaseReduced(info.base);
                receipt.setReducedVatAmount(info.tax);
            } else if (rates >= 3 && info.vat == vats[3]) {
                receipt.setTaxBaseReduced2(info.base);
                receipt.setReducedVatAmount2(info.tax);
            } else {
                taxFree += info.sum;
            }
        }
        receipt.setTaxFreeAmount(DataHelper.round(taxFree, 2));
    }

    private static boolean isOwnNumbering(Context ctx, boolean isNoreg) {
        return isNoreg && Configuration.isOwnNoregNumbering(ctx);
    }

    /**
     * Zacatek obdobi, po kterem se cislovani nuluje: 1 den, 2 mesic, 3 rok; 0 nikdy.
     */
    private static long getPeriodStart(int interval, long now) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (interval >= 2) {
            c.set(Calendar.DAY_OF_MONTH, 1);
        }
        if (interval >= 3) {
            c.set(Calendar.MONTH, Calendar.JANUARY);
        }
        return c.getTimeInMillis();
    }

    /**
     * Cislo pristi uctenky podle formatu (String.format s cislem, napr. "2025/%05d"), bez posunu.
     * Po uplynuti obdobi z nastaveni zacina cislovani znovu od 1.
     */
    public static String geFormatedReceiptNumber(Context ctx, boolean isNoreg) {
        boolean own = isOwnNumbering(ctx, isNoreg);
        int interval = Configuration.getReceiptNumberResetInterval(ctx);
        long now = System.currentTimeMillis();
        if (!own && interval > 0 && Configuration.getLastReceiptNumberReset(ctx) < getPeriodStart(interval, now)) {
            Configuration.setNextReceiptNumber(ctx, "1");
            Configuration.setLastReceiptNumberReset(ctx, now);
        }
        String number = own ? Configuration.getNextNoregReceiptNumber(ctx) : Configuration.getNextReceiptNumber(ctx);
        String format = own ? Configuration.getNoregReceiptNumberFormat(ctx) : Configuration.getReceiptNumberFormat(ctx);
        return format.isEmpty() ? number : String.format(Locale.US, format, Long.parseLong(number));
    }

    public static void updateReceiptNumber(Context ctx, boolean isNoreg) {
        if (isOwnNumbering(ctx, isNoreg)) {
            Configuration.setNextNoregReceiptNumber(ctx, String.valueOf(Long.parseLong(Configuration.getNextNoregReceiptNumber(ctx)) + 1));
        } else {
            Configuration.setNextReceiptNumber(ctx, String.valueOf(Long.parseLong(Configuration.getNextReceiptNumber(ctx)) + 1));
        }
    }

    public static String getAndUpdateReceiptNumber(Context ctx, boolean isNoreg) {
        String number = geFormatedReceiptNumber(ctx, isNoreg);
        updateReceiptNumber(ctx, isNoreg);
        return number;
    }

    /**
     * Certifikat PKCS#12 z nastaveni (certData v Base64, certPassword). Chyba ma v textu "PKCS12",
     * podle toho ji LicensePreference hlasi jako chybu certifikatu.
     */
    public static KeyStore loadCertificate(Context ctx) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try {
            ks.load(new ByteArrayInputStream(Base64.decode(Configuration.getCertData(ctx), Base64.DEFAULT)),
                    Configuration.getCertPassword(ctx).toCharArray());
        } catch (Exception e) {
            throw new Exception("PKCS12: " + e.getMessage(), e);
        }
        return ks;
    }

    public static EetData createEetConfig(Context ctx, Receipt receipt, KeyStore ks, String prvniZaslani) {
        EetData data = new EetData();
        data.uuid = UUID.randomUUID().toString();
        data.prvniZaslani = Boolean.parseBoolean(prvniZaslani);
        data.dic = receipt.getDic();
        data.idProvoz = receipt.getShopId();
        data.idPokl = receipt.getDeviceId();
        data.poradCis = receipt.getNumber();
        data.datTrzby = new Date(receipt.getDatetime());
        data.celkTrzba = receipt.getSum();
        data.zaklNepodlDph = receipt.getTaxFreeAmount();
        data.zaklDan1 = receipt.getTaxBaseBasic();
        data.dan1 = receipt.getBasicVatAmount();
        data.zaklDan2 = receipt.getTaxBaseReduced();
        data.dan2 = receipt.getReducedVatAmount();
        data.zaklDan3 = receipt.getTaxBaseReduced2();
        data.dan3 = receipt.getReducedVatAmount2();
        data.rezim = receipt.isSimplifiedMode() ? 1 : 0;
        data.keyStore = ks;
        data.password = Configuration.getCertPassword(ctx);
        return data;
    }

    /**
     * Neodeslanou zpravu uschova v ulozisti; uctenka zustava v databazi s PKP k dodatecnemu
     * odeslani.
     */
    public static void saveFailedReceipt(Context ctx, String data) {
        Utils.saveFile(ctx, Configuration.getStoragePath(ctx, true), "failed_" + Utils.getFileTimestamp(System.currentTimeMillis()),
                Configuration.IS_HU ? Utils.MIME_JSON : Utils.MIME_XML, data);
    }

    public static String getReceiptPrintByConfig(Context ctx, Receipt receipt) {
        boolean isTaxable = Configuration.isTaxable(ctx);
        return receipt.getPrint(ctx, Configuration.getLineLength(ctx), Configuration.getShopName(ctx), isTaxable,
                isTaxable ? "" : Configuration.getTextNonVatPayer(ctx), isTaxable && Configuration.isExcludeTax(ctx),
                Configuration.isDicEnabled(ctx), Configuration.isTimeEnabled(ctx), Configuration.isNumberEnabled(ctx),
                Configuration.isPrintReceivedAmount(ctx), Configuration.getReceiptFooter(ctx));
    }

    /**
     * Vytiskne uctenku na tiskarnach z nastaveni, PDF uctenky pres tiskovou sluzbu Androidu.
     */
    public static void printReceipt(Context ctx, Receipt receipt, String text, String pdfPath) {
        if (Configuration.isPrintManager(ctx) && pdfPath != null) {
            Activity activity = (Activity) ctx;
            activity.runOnUiThread(() -> new AndroidPrinter().printDocument(activity, pdfPath, ctx.getString(R.string.EET_receipt),
                    "uctenka_" + Utils.getFileTimestamp(receipt.getDatetime()) + ".pdf"));
        }
        printViaEpson(ctx, text, false, getQrDataByLicense(ctx, false, receipt));
    }

    /**
     * Tiskovy seznam z textu uctenky: logo z nastaveni, radky textu, QR kod a oriznuti papiru.
     */
    public static void printViaEpson(Context ctx, String text, boolean isCopy, String qrData) {
        List<Object> list = new ArrayList<>();
        byte[] logo = Base64.decode(Configuration.getLogo(ctx), Base64.DEFAULT);
        if (logo.length > 0) {
            list.add(BitmapFactory.decodeByteArray(logo, 0, logo.length));
        }
        for (String line : text.split("\n", -1)) {
            list.add(line + "\n");
        }
        if (qrData != null) {
            list.add("QR: " + qrData);
        }
        if (Configuration.isCutPaper(ctx)) {
            list.add(CUT_PAPER);
        }
        printViaEpson(ctx, list, isCopy);
    }

    /**
     * Jeden tiskovy seznam pro vsechny tiskarny: vestavenou tiskarnu zarizeni (isInnerPrinter) a
     * tiskarny ESC/POS z nastaveni. Seznam drzi texty se znackami {s}{w}{h}{l}{c}, "QR: " a data,
     * Bitmap a znacky oriznuti a zasuvky; kopie ma nad textem KOPIE.
     */
    public static void printViaEpson(Context ctx, List<Object> list, boolean isCopy) {
        List<Object> objects = new ArrayList<>();
        if (isCopy) {
            objects.add("{c}" + ctx.getString(R.string.Copy).toUpperCase() + "\n");
        }
        for (Object o : list) {
            boolean isText = o instanceof String && !((String) o).startsWith("QR: ");
            objects.add(isText && Configuration.isRemoveDiacritics(ctx) ? EpsonPrinter.removeDiacritics((String) o) : o);
        }
        if (Configuration.isInnerPrinter(ctx)) {
            List<Object> inner = new ArrayList<>(objects);
            inner.remove(CUT_PAPER); // vestavene tiskarny znacky neznaji
            inner.remove(OPEN_DRAWER);
            int width = Configuration.getLineLength(ctx);
            switch (Configuration.getHardware()) {
                case Configuration.HARDWARE_TC:
                    DeviceTc.getInstance().printObjects(ctx, width, inner);
                    break;
                case Configuration.HARDWARE_TIANYU:
                    DeviceTianyu.getInstance().init(ctx);
                    DeviceTianyu.getInstance().printObjects(ctx, width, inner);
                    break;
                case Configuration.HARDWARE_TELPO:
                    DeviceTelpo.getInstance().printObjects(ctx, width, inner);
                    break;
                case Configuration.HARDWARE_SENRAISE:
                    DeviceSenraise.getInstance().printObjects(ctx, inner);
                    break;
            }
        }
        EpsonPrinter.sendToConfiguredEpsonPrinters(ctx, EpsonPrinter.createData(objects));
    }

    /**
     * Obsah QR kodu na uctence podle nastaveni (qrString, napr. QR platba s $AMOUNT a $ID); bez
     * nastaveni zadny.
     */
    public static String getQrDataByLicense(Context ctx, boolean isCopy, Receipt receipt) {
        String qr = Configuration.getQrString(ctx);
        if (qr.isEmpty()) {
            return null;
        }
        return qr.replace("$AMOUNT", DataHelper.formatNumber(receipt.getSum(), 2)).replace("$ID", String.valueOf(receipt.getNumber()));
    }

    /**
     * Posle text uctenky mailem z uctu v nastaveni na adresu v nastaveni.
     */
    public static void gmailReceipt(Context ctx, String subject, String text) {
        Utils.sendTo(ctx, Configuration.getGmailReceiptsTo(ctx), subject, text, null);
    }

    /**
     * Rekapitulace DPH: pro kazdou sazbu zaklad, dan a soucet; zaklad se pocita ze souctu s DPH.
     * Ve zvlastnim rezimu (sazba 100 a vic) se dan nevycisluje. Vsichni volajici davaji
     * areItemsWithoutVat false.
     */
    public static List<VatInfo> getTaxInfos(double[] usedVats, Receipt receipt, boolean areItemsWithoutVat) {
        List<VatInfo> infos = new ArrayList<>();
        for (double vat : usedVats) {
            VatInfo info = new VatInfo();
            info.vat = vat;
            info.sum = DataHelper.round(receipt.getSumForTax(vat), 2);
            if (vat >= Receipt.SPECIAL_VAT) {
                info.base = info.sum;
            } else {
                info.base = cz.calnora.EetUtil.calculatePriceWithoutTax(info.sum, vat);
            }
            info.tax = DataHelper.round(info.sum - info.base, 2);
            infos.add(info);
        }
        return infos;
    }
}
