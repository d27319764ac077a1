/*
 * Holds one sales receipt: seller and register identity, fiscal codes, per-rate tax figures, a
 * payment split over seven paidBy slots and the list of Items. It converts to and from JSON,
 * keeping datetime in milliseconds in memory but in whole seconds in JSON. createSum and
 * getSumByItems derive the total from the items, including voucher handling. getPrint turns the
 * receipt into fixed-width text for raw printing through the static append helpers, which all
 * write into one shared StringBuffer. items must be set, by setItems or by JSON parsing, before
 * any total, tax or print method runs, because they iterate it without a null check.
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.primitives.Doubles;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

import sk.meldelor.ekasa.datamessages.DataMessage;
import sk.meldelor.ekasa.datamessages.MessageUtils;

/**
 * Trida reprezentujici uctenku.
 */
public class Receipt {
    /**
     * Offset added to an item's VAT when the item is in special tax mode, so those items form
     * their own group in getUsedVats and getSumForTax. For example, a 20 rate in special mode
     * becomes 120. The tax recap in getPrint treats any value of 100 or more as this mode and
     * subtracts 100 again for display.
     */
    public static final double SPECIAL_VAT = 100;
    private long id;
    private String number; // cislo uctenky
    private double sum; // celkova castka
    private double receivedAmount; //zaplaceno
    private double rounding;

    /**
     * Milliseconds since the epoch in memory. JSON stores seconds, so any sub-second part is
     * dropped on a round trip.
     */
    private long datetime; // datum+cas vystaveni
    /**
     * Written to JSON as a normalized string through MessageUtils. It is read back from that
     * string, or as a plain long when the string does not parse.
     */
    private long issueDate;

    private String bkp; // bezpecnostni kod poplatnika (BKP)
    private String okp; // overovaci kod poplatnika (OKP)
    private String pkp; // podpisovy kod poplatnika (PKP)
    private String dic; //DIC of seller
    private String shopId;
    private String deviceId;
    private boolean isSimplifiedMode;
    /**
     * Only the accessors touch this field; it is neither written to nor read from JSON here.
     */
    private int sendingCount;

    private String customerId;
    private String customerIdType;

    /**
     * This field and the other tax bases and VAT amounts below are not part of the JSON form built
     * or parsed in this class, so they are lost on a JSON round trip.
     */
    private double taxBaseBasic; // základna základní sazby
    private double taxBaseReduced; // základna snížené sazby
    private double taxBaseReduced2; // základna snížené sazby
    private double basicVatAmount; // částka daně základní sazby
    private double reducedVatAmount; // částka daně snížené sazby
    private double reducedVatAmount2; // částka daně snížené sazby
    private double taxFreeAmount; // částka osvobozená od daně

    private String fik;
    private String receiptId;


    private String name;
    private String comment;
    private String footer;
    private String note;
    private int printStatus;
    private String status; // stav

    private boolean isAdditionalCurrency;
    /**
     * getPrint divides sum by this value to print the total in the additional currency. For
     * example, sum 100 and rate 25 give 4 before the configured rounding is applied.
     */
    private double exchangeRate; // podil mezi EUR a jinou menou

    /**
     * Stays null until setItems or JSON parsing assigns it. When it is set from JSON it is a fresh
     * ArrayList, and getSumByItems may append balancing voucher items to it.
     */
    private List<Item> items; // polozky

    private boolean isCanceled;
    private String stornoNumber;

    /**
     * Amounts per payment method. getPrint labels slot 0 cash, 1 card, 2 ticket (employee card
     * under IS_HU), 3 voucher, 4 transfer, 5 room loan and 6 other. Slots missing from JSON come
     * back as NaN, which is why the checks test isNaN as well as zero.
     */
    private double paidBy0;
    private double paidBy1;
    private double paidBy2;
    private double paidBy3;
    private double paidBy4;
    private double paidBy5;
    private double paidBy6;

    private String invoiceNumber;
    /**
     * Drives printing and loading. 16 and 17 print only a banner and an amount; 17 also forces a
     * negative sum on load. 0 and 64 show the receipt number, 64 adds a sign-off line, and 18
     * prints a fixed banner.
     */
    private int type;
    private String paragonNumber;

    private boolean isHidden;

    private String shop;
    private String company; //Name of the company
    private String icDph;
    private String ico;
    private String location;
    private String email;
    private String storeId;
    private int sellerId;
    private String cashRegisterType;


    public Receipt() {
    }


    /**
     * Any parse failure is only logged. The receipt then keeps default field values, including a
     * null items list.
     */
    public Receipt(String jsonReceipt) {
        try {
            JSONObject jsonObject = new JSONObject(jsonReceipt);
            setReceiptByJson(jsonObject);
        } catch (Exception e) {
            Log.d("", "Chyba: " + e);
        }
    }

    /**
     * setReceiptByJson catches its own errors, so a malformed object yields a partly filled
     * receipt instead of an exception.
     */
    public Receipt(JSONObject jsonObject) {
        setReceiptByJson(jsonObject);

    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDic() {
        return dic;
    }

    public void setDic(String dic) {
        this.dic = dic;
    }

    public String getBkp() {
        return bkp;
    }

    public void setBkp(String bkp) {
        this.bkp = bkp;
    }

    public String getPkp() {
        return pkp;
    }

    public void setPkp(String pkp) {
        this.pkp = pkp;
    }

    public long getDatetime() {
        return datetime;
    }

    public void setDatetime(long datetime) {
        this.datetime = datetime;
    }

    /**
     * Stamps the receipt with the current system time in milliseconds.
     */
    public void setDatetime() {
        this.datetime = new Date().getTime();
    }

    public String getFik() {
        return fik;
    }

    public void setFik(String fik) {
        this.fik = fik;
    }

    public void setSum(double sum) {
        this.sum = sum;
    }

    public double getSum() {
        return sum;
    }

    public void setReceivedAmount(double receivedAmount) {
        this.receivedAmount = receivedAmount;
    }

    public double getReceivedAmount() {
        return receivedAmount;
    }

    public void setRounding(double rounding) {
        this.rounding = rounding;
    }

    public double getRounding() {
        return rounding;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getStornoNumber() {
        return stornoNumber;
    }

    public void setStornoNumber(String stornoNumber) {
        this.stornoNumber = stornoNumber;
    }

    public boolean isCanceled() {
        return isCanceled;
    }

    public void setCanceled(boolean aCanceled) {
        isCanceled = aCanceled;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

    public List<Item> getItems() {
        return items;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getNote() {

        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getPrintStatus() {
        return printStatus;
    }

    public void setPrintStatus(int printStatus) {
        this.printStatus = printStatus;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isAdditionalCurrency() {
        return isAdditionalCurrency;
    }

    public void setAdditionalCurrency(boolean additionalCurrency) {
        isAdditionalCurrency = additionalCurrency;
    }

    public double getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(double exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public void setPaidBy0(double paidBy0) {
        this.paidBy0 = paidBy0;
    }

    public double getPaidBy0() {
        return paidBy0;
    }

    public void setPaidBy1(double paidBy1) {
        this.paidBy1 = paidBy1;
    }

    public double getPaidBy1() {
        return paidBy1;
    }

    public void setPaidBy2(double paidBy2) {
        this.paidBy2 = paidBy2;
    }

    public double getPaidBy2() {
        return paidBy2;
    }

    public void setPaidBy3(double paidBy3) {
        this.paidBy3 = paidBy3;
    }

    public double getPaidBy3() {
        return paidBy3;
    }

    public void setPaidBy4(double paidBy4) {
        this.paidBy4 = paidBy4;
    }

    public double getPaidBy4() {
        return paidBy4;
    }

    public void setPaidBy5(double paidBy5) {
        this.paidBy5 = paidBy5;
    }

    public double getPaidBy5() {
        return paidBy5;
    }

    public void setPaidBy6(double paidBy6) {
        this.paidBy6 = paidBy6;
    }

    public double getPaidBy6() {
        return paidBy6;
    }

    public String getShopId() {
        return shopId;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public boolean isSimplifiedMode() {
        return isSimplifiedMode;
    }

    public void setSimplifiedMode(boolean simplifiedMode) {
        isSimplifiedMode = simplifiedMode;
    }

    public int getSendingCount() {
        return sendingCount;
    }

    public void setSendingCount(int sendingCount) {
        this.sendingCount = sendingCount;
    }

    public String getOkp() {
        return okp;
    }

    public void setOkp(String okp) {
        this.okp = okp;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(String number) {
        this.invoiceNumber = number;
    }

    public String getParagonNumber() {
        return paragonNumber;
    }

    public void setParagonNumber(String p) {
        this.paragonNumber = p;
    }

    public long getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(long issueDate) {
        this.issueDate = issueDate;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public void setReceiptId(String receiptId) {
        this.receiptId = receiptId;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getCustomerIdType() {
        return customerIdType;
    }

    public void setCustomerIdType(String customerIdType) {
        this.customerIdType = customerIdType;
    }

    public double getBasicVatAmount() {
        return basicVatAmount;
    }

    public void setBasicVatAmount(double basicVatAmount) {
        this.basicVatAmount = basicVatAmount;
    }

    public double getReducedVatAmount() {
        return reducedVatAmount;
    }

    public void setReducedVatAmount(double reducedVatAmount) {
        this.reducedVatAmount = reducedVatAmount;
    }

    public double getReducedVatAmount2() {
        return reducedVatAmount2;
    }

    public void setReducedVatAmount2(double reducedVatAmount2) {
        this.reducedVatAmount2 = reducedVatAmount2;
    }

    public double getTaxBaseBasic() {
        return taxBaseBasic;
    }

    public void setTaxBaseBasic(double taxBaseBasic) {
        this.taxBaseBasic = taxBaseBasic;
    }

    public double getTaxBaseReduced() {
        return taxBaseReduced;
    }

    public void setTaxBaseReduced(double taxBaseReduced) {
        this.taxBaseReduced = taxBaseReduced;
    }

    public double getTaxBaseReduced2() {
        return taxBaseReduced2;
    }

    public void setTaxBaseReduced2(double taxBaseReduced2) {
        this.taxBaseReduced2 = taxBaseReduced2;
    }

    public String getIco() {
        return ico;
    }

    public void setIco(String ico) {
        this.ico = ico;
    }

    public String getIcDph() {
        return icDph;
    }

    /**
     * Set VAT number.
     */
    public void setIcDph(String icDph) {
        this.icDph = icDph;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public double getTaxFreeAmount() {
        return taxFreeAmount;
    }

    public void setTaxFreeAmount(double taxFreeAmount) {
        this.taxFreeAmount = taxFreeAmount;
    }

    public String getEmail() { return email; }

    public void setEmail(String email) { this.email = email; }

    public String getCompany() { return company; }

    public void setCompany(String company) { this.company = company; }

    public String getShop() { return shop; }

    public void setShop(String shop) { this.shop = shop; }

    public String getCashRegisterType() {
        return cashRegisterType;
    }

    public void setCashRegisterType(String cashRegisterType) {
        this.cashRegisterType = cashRegisterType;
    }

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public int getSellerId() {
        return sellerId;
    }

    public void setSellerId(int sellerId) { this.sellerId = sellerId; }

    public boolean isHidden() { return isHidden; }

    public void setHidden(boolean hidden) { isHidden = hidden; }

    public String getFooter() { return footer; }

    public void setFooter(String footer) { this.footer = footer; }


    /**
     * Prepocitej dan u vsech polozek.
     */
    public void checkItemsTaxes(boolean areItemsWithoutVat) {
        // Passes the flag to every Item's computeTax. getPrint calls this with showVatColumns
        // before it reads price_excl_tax, so printed net prices are recomputed first.
        for (Item item : items) {
            item.computeTax(areItemsWithoutVat);
        }
    }

    /**
     * Vypocitej sumu uctenky podle polozek. Pri platbe kartou zaokrouhli na dve desetinna mista, jinak na cele.
     */
    public double createSum() {
        // Overwrites the sum field. The pre-round item total is kept to 2 decimals when any card
        // amount is present and rounded to whole units otherwise. For example, paidBy1 = 5 gives 2
        // decimals, while paidBy1 = 0 or NaN gives 0 decimals. Under IS_HU getSumByItems has
        // already rounded to whole units.
        sum = getSumByItems(items);
        int decimals = (!Double.isNaN(paidBy1) && paidBy1 != 0) ? 2 : 0;
        sum = DataHelper.round(sum, decimals);
        return sum;
    }

    /**
     * Vypocti soucet items
     */
    public static double getSumByItems(List<Item> items) {
        // A null receipt means no balancing items are added; only the total is returned.
        return getSumByItems(items, null);
    }

    /**
     * Vypocti soucet items. Pokud je zadan receipt, prida do nej polozky s nevyuzitou sumou poukazu.
     */
    public static double getSumByItems(List<Item> items, Receipt receipt) {
        // Three rate groups (basic, reduced, any other rate), each split into regular and voucher
        // subtotals; the V variables hold items whose itemType is "VP". Every addition is rounded
        // to 2 decimals so floating error does not build up over many lines.
        double basic = 0;
        double basicV = 0;
        double reduced = 0;
        double reducedV = 0;
        double other = 0;
        double otherV = 0;


        for (Item item : items) {
            // Items whose color starts with "PrintedAnd" add nothing to the total.
            if (item.color != null) {
                if (item.color.startsWith("PrintedAnd")) {
                    continue;
                }
            }

            // Line value is amount times price, produced to 2 decimals by DataHelper.multiply.
            double value = DataHelper.multiply(item.amount, item.price, 2);
            boolean isForVoucher = "VP".equals(item.itemType);
            // Rates are compared by exact double equality. Any item whose vat is neither the basic
            // nor the reduced rate, including 0, falls into the other group.
            if (item.vat == DataMessage.vatRateBasic) {
                if (!isForVoucher) {
                    basic = DataHelper.round(basic + value, 2);
                } else {
                    basicV = DataHelper.round(basicV + value, 2);
                }
            } else if (item.vat == DataMessage.vatRateReduced) {
                if (!isForVoucher) {
                    reduced = DataHelper.round(reduced + value, 2);
                } else {
                    reducedV = DataHelper.round(reducedV + value, 2);
                }
            } else {
                if (!isForVoucher) {
                    other = DataHelper.round(other + value, 2);
                } else {
                    otherV = DataHelper.round(otherV + value, 2);
                }
            }
        }

        // From here on each group total includes its voucher lines; basicV and its siblings keep
        // only the voucher part for the checks below.
        basic = DataHelper.round(basic + basicV, 2);
        reduced = DataHelper.round(reduced + reducedV, 2);
        other = DataHelper.round(other + otherV, 2);

        double sum = basic + reduced + other;
        sum = DataHelper.round(sum, 2);

        // A group is negative only when its vouchers exceed its goods. The negative part is then
        // removed from the sum, so the group adds zero. For example, goods 5.00 and voucher -8.00
        // give basic -3.00, and the sum rises by 3.00. A 3.00 basic-rate item is appended to the
        // receipt. A second call finds that group at 0 and adds nothing more.
        if (basicV < 0 && basic < 0) {
            sum = DataHelper.round(sum - basic, 2);
            if (receipt != null) {
                String name = "Nevyužitá suma poukazu";
                // Appending here is safe even when items is this same list, because the loop over
                // it has already finished.
                receipt.getItems().add(new Item(name, 1, -basic, DataMessage.vatRateBasic));
            }
        }



        if (reducedV < 0 && reduced < 0) {
            sum = DataHelper.round(sum - reduced, 2);
            if (receipt != null) {
                String name = "Nevyužitá suma poukazu";
                receipt.getItems().add(new Item(name, 1, -reduced, DataMessage.vatRateReduced));
            }
        }

        // The balancing item for the other group always uses VAT 0, whatever rates the voucher
        // lines in that group had.
        if (otherV < 0 && other < 0) {
            sum = DataHelper.round(sum - other, 2);
            if (receipt != null) {
                String name = "Nevyužitá suma poukazu";
                receipt.getItems().add(new Item(name, 1, -other, 0));
            }
        }

        // In HUN the sum of items must be rounded to 0 decimal places
        if (Configuration.IS_HU) {
            // Applied last, after voucher balancing, so the returned total is whole even when
            // createSum asks for 2 decimals.
            sum = DataHelper.round(sum, 0);
        }

        return sum;
    }

    public static double[] getUsedVats(List<Item> items) {
        // The TreeSet removes duplicate rates and keeps them in ascending order. For example,
        // rates 20, 10 and 20 in special mode yield [10, 20, 120].
        Set<Double> vats = new TreeSet<>();

        for (Item item : items) {
            double vat = item.vat;
            if (item.isSpecialTaxMode) {
                vat += SPECIAL_VAT;
            }
            vats.add(vat);
        }
        // Guava's Doubles.toArray unboxes the set into a primitive array in the set's iteration
        // order.
        double[] x = Doubles.toArray(vats);
        return x;
    }

    /**
     * Returns set of used VAT values without duplicities. They can be, for example, 20 and 10.
     *
     * @return set of VAT values, sorted ascending
     */
    public double[] getUsedVats() {
        // Uses the same +100 shift for special-mode items as the static version.
        return getUsedVats(items);
    }

    /**
     * Vrat soucet cen zbozi za dane dph. Zohlednuje special dph mode.
     */
    public double getSumForTax(double vat) {
        // The vat argument must use the same +100 convention as getUsedVats. Unlike getSumByItems,
        // this adds every item whatever its color and sums raw price times amount without
        // rounding.
        double sum = 0;

        for (Item item : items) {
            double originalVat = item.vat;
            if (item.isSpecialTaxMode) {
                originalVat += SPECIAL_VAT;
            }
            if (originalVat == vat) {
                sum += item.price * item.amount;
            }
        }
        return sum;
    }

    /**
     * Vrati datum s casem jako retezec
     *
     * @param dateTimeAsMillis datum a cas v ms
     * @return datum a cas jako String
     */
    public static String getDatetimeAsString(long dateTimeAsMillis) {
        // Uses the default Calendar, so fields are in the device's time zone. MONTH is zero-based,
        // hence the +1.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(dateTimeAsMillis));
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int seconds = calendar.get(Calendar.SECOND);

        // Day, month, year and hour have no zero padding; minutes and seconds are padded to two
        // digits.
        return String.format(Locale.getDefault(), "%d.%d.%d %d:%02d:%02d", day, month, year, hour, minute, seconds);
    }

    /**
     * Vrati datum jako retezec
     *
     * @param dateTimeAsMillis datum a cas v ms
     * @return datum jako String
     */
    public static String getDateAsString(long dateTimeAsMillis) {
        // Same field extraction as getDatetimeAsString, with the time of day left out.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(dateTimeAsMillis));
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);

        return String.format(Locale.getDefault(), "%d.%d.%d", day, month, year);
    }


    public JSONObject getReceiptAsJsonObject() {
        JSONObject jsonObject = new JSONObject();

        try {
            // Field names here must match the keys read in setReceiptByJson for a round trip to
            // work.
            jsonObject.put("number", number);
            jsonObject.put("storno_number", stornoNumber);
            jsonObject.put("is_canceled", isCanceled);
            // Integer division truncates to whole seconds; setReceiptByJson multiplies back by
            // 1000.
            jsonObject.put("datetime", datetime / 1000);//java is in millis, we need seconds
            jsonObject.put("sum", sum);
            jsonObject.put("received_amount", receivedAmount);
            jsonObject.put("rounding", rounding);
            // Only non-zero, non-NaN payment slots are written. On reading, the absent ones come
            // back as NaN from optDouble.
            if (!Double.isNaN(paidBy0) && paidBy0 != 0) {
                jsonObject.put("paid_by_0", paidBy0);
            }
            if (!Double.isNaN(paidBy1) && paidBy1 != 0) {
                jsonObject.put("paid_by_1", paidBy1);
            }
            if (!Double.isNaN(paidBy2) && paidBy2 != 0) {
                jsonObject.put("paid_by_2", paidBy2);
            }
            if (!Double.isNaN(paidBy3) && paidBy3 != 0) {
                jsonObject.put("paid_by_3", paidBy3);
            }
            if (!Double.isNaN(paidBy4) && paidBy4 != 0) {
                jsonObject.put("paid_by_4", paidBy4);
            }
            if (!Double.isNaN(paidBy5) && paidBy5 != 0) {
                jsonObject.put("paid_by_5", paidBy5);
            }
            if (!Double.isNaN(paidBy6) && paidBy6 != 0) {
                jsonObject.put("paid_by_6", paidBy6);
            }
            jsonObject.put("ico", ico);
            jsonObject.put("dic", dic);
            jsonObject.put("pkp", pkp);
            jsonObject.put("bkp", bkp);
            jsonObject.put("shop_id", shopId);
            jsonObject.put("device_id", deviceId);
            jsonObject.put("is_simplified_mode", isSimplifiedMode);
            jsonObject.put("name", name);
            jsonObject.put("comment", comment);
            jsonObject.put("note", note);
            jsonObject.put("status", status);
            jsonObject.put("printStatus", printStatus);
            jsonObject.put("type", type);
            jsonObject.put("receipt_id", receiptId);
            jsonObject.put("is_additional_currency", isAdditionalCurrency);
            jsonObject.put("exchange_rate", exchangeRate);
            // Stored as a normalized string; the reader also accepts a raw long under the same
            // key.
            jsonObject.put("issue_date", MessageUtils.getDatetimeAsNormalizedString(issueDate));
            jsonObject.put("footer", footer);
            jsonObject.put("fik", fik);
            jsonObject.put("is_hidden", isHidden);


            // items
            JSONArray jsonItems = new JSONArray();
            // Each Item builds its own JSON object.
            for (Item item : items) {
                jsonItems.put(item.getItemtAsJsonObject());
            }
            jsonObject.put("items", jsonItems);

        } catch (Exception e) {
            Log.d("", "Chyba: " + e);
        }

        return jsonObject;
    }

    public String getReceiptAsJsonString() {
        return getReceiptAsJsonObject().toString();
    }

    /**
     * Nastav atributy receiptu podle jsonObject.
     */
    private void setReceiptByJson(JSONObject jsonObject) {

        try {
            // org.json's optString returns an empty string for missing keys, so these fields
            // become "" rather than null. receipt_id and footer pass an explicit null default
            // instead.
            number = jsonObject.optString("number");
            type = jsonObject.optInt("type");
            stornoNumber = jsonObject.optString("storno_number");
            isCanceled = jsonObject.optBoolean("is_canceled");
            // JSON holds seconds; the in-memory field holds milliseconds.
            long dateTimeInSeconds = jsonObject.optLong("datetime");//in s
            datetime = dateTimeInSeconds * 1000;//JAVA uses millis


            // optDouble yields NaN for missing keys, so sum, rounding and the paidBy slots may be
            // NaN after loading.
            sum = jsonObject.optDouble("sum");
            receivedAmount = jsonObject.optDouble("received_amount");
            rounding = jsonObject.optDouble("rounding");

            // Read only to decide the cash override below; it is not stored on the receipt.
            double paymentMethod = jsonObject.optInt("payment_method");
            paidBy0 = jsonObject.optDouble("paid_by_0");
            paidBy1 = jsonObject.optDouble("paid_by_1");
            paidBy2 = jsonObject.optDouble("paid_by_2");
            paidBy3 = jsonObject.optDouble("paid_by_3");
            paidBy4 = jsonObject.optDouble("paid_by_4");
            paidBy5 = jsonObject.optDouble("paid_by_5");
            paidBy6 = jsonObject.optDouble("paid_by_6");


            ico = jsonObject.optString("ico");
            dic = jsonObject.optString("dic");
            pkp = jsonObject.optString("pkp");
            shopId = jsonObject.optString("shop_id");
            deviceId = jsonObject.optString("device_id");
            isSimplifiedMode = jsonObject.optBoolean("is_simplified_mode");
            name = jsonObject.optString("name");
            comment = jsonObject.optString("comment");
            note = jsonObject.optString("note");
            status = jsonObject.optString("status");
            printStatus = jsonObject.optInt("printStatus");
            receiptId = jsonObject.optString("receipt_id", null);
            isAdditionalCurrency = jsonObject.optBoolean("is_additional_currency");
            exchangeRate = jsonObject.optDouble("exchange_rate");
            // A result of 0 is taken as "not a normalized string", and the key is read again as a
            // long.
            issueDate = MessageUtils.getNormalizedDatetimeAsLong(jsonObject.optString("issue_date"));
            if (issueDate == 0) {//fallback: value stored as long
                issueDate = jsonObject.optLong("issue_date");
            }
            footer = jsonObject.optString("footer", null);


            // Runs before the cash override so that paidBy0 receives the already negated sum. For
            // example, a stored 50 becomes -50, and with payment_method 1 paidBy0 is also -50.
            if (type == 17) {//storno
                if (sum > 0) {
                    sum = -sum;
                }
            }

            // Replaces only slot 0 with the whole sum; the other slots keep whatever JSON
            // supplied.
            if (paymentMethod == 1) {//If paid by cash all is by cash
                paidBy0 = sum;
            }

            bkp = jsonObject.optString("bkp");
            fik = jsonObject.optString("fik");

            isHidden = jsonObject.optBoolean("is_hidden");

            // items
            items = new ArrayList<>();
            // items is already an empty list at this point. A missing "items" key makes
            // getJSONArray throw into the catch below, leaving items empty rather than null. Items
            // parsed before a failing entry are kept.
            JSONArray jsonItems = jsonObject.getJSONArray("items");
            for (int i = 0; i < jsonItems.length(); i++) {
                JSONObject jitem = jsonItems.getJSONObject(i);
                Item item = new Item(jitem);
                items.add(item);
            }


        } catch (Exception e) {
            // Errors are logged and swallowed, so the caller cannot tell a partial parse from a
            // full one.
            Log.d("", "Chyba: " + e);
        }

    }


    // ====================================================================
    //
    //                   PART RESPONSIBLE FOR PRINTING
    //
    // ====================================================================


    /**
     * Vrati uctenku jako text pro textovy RAW tisk.
     *
     * @param context
     * @param width             sirka radku ve znacich
     * @param headerText        text hlavicky
     * @param showVatCodes      tiskni kody DPH a rekapitulaci DPH
     * @param noTaxText         text tisteny misto rekapitulace DPH
     * @param showVatColumns    tiskni ceny bez DPH
     * @param showTaxId         tiskni DIC
     * @param showDateTime      tiskni datum s casem
     * @param showReceiptNumber tiskni cislo uctenky
     * @param lastShowPaid      tiskni zaplaceno a vraceno
     * @param footer            text paticky
     * @return text uctenky
     */
    public String getPrint(Context context, int width, String headerText, boolean showVatCodes, String noTaxText, boolean showVatColumns,
                           boolean showTaxId, boolean showDateTime, boolean showReceiptNumber, boolean lastShowPaid,
                           String footer) {

        // Sections are appended in a fixed order: type banner, header, company, date, numbers,
        // register, item table, totals, payments, comment, tax recap, IDs, codes, footer. Types 16
        // and 17 return early after the amount.
        StringBuffer sb = new StringBuffer();
        String currency = EkasaUtils.getCurrency();

        // HEADER
        switch (type) {
            // Types not listed here print no banner.
            case 64:
                appendCentered(sb, EkasaUtils.getString(context, R.string.ISSUE), width);
                appendLine(sb, width);
                break;
            case 16:
                appendCentered(sb, EkasaUtils.getString(context, R.string.Deposit).toUpperCase(), width);
                appendLine(sb, width);
                break;
            case 17:
                appendCentered(sb, EkasaUtils.getString(context, R.string.Withdraw).toUpperCase(), width);
                appendLine(sb, width);
                break;
            case 18:
                String evidence = "ÉRVÉNYTELEN NYUGTA";
                appendCentered(sb, evidence, width);
                appendLine(sb, width);
                break;
        }


        //HEADER
        if (!headerText.isEmpty()) {
            appendCentered(sb, headerText, width);
            sb.append("\n");
        }

        if (!TextUtils.isEmpty(company)) {
            appendCentered(sb, company, width);
            sb.append("\n");
        }

        //DATE
        if (showDateTime) {
            sb.append(EkasaUtils.getString(context, R.string.Date_and_time, 13)).append(getDatetimeAsString(datetime)).append("\n");
        } else {
            // The literal label is 13 characters, the same count passed to getString for the other
            // labels in this block, so the values start in one column.
            sb.append("Datum        ").append(getDateAsString(datetime)).append("\n");
        }


        //RECEIPT NUMBER
        if ((showReceiptNumber && type == 0) || (showReceiptNumber && type == 64)) {
            sb.append(EkasaUtils.getString(context, R.string.Receipt_number, 13)).append(getNumber()).append("\n");
        }
        //STORNO NUMBER

        if (stornoNumber != null && !stornoNumber.isEmpty()) {
            String text = EkasaUtils.getString(context, R.string.Storno, 13) + stornoNumber + "\n";
            // The storno line goes through appendLongText so a long number wraps at width.
            appendLongText(sb, text, width);
        }

        if(Configuration.IS_CZ) {
            // Only printed when IS_CZ is set.
            sb.append("Provozovna   ").append(shopId).append("\n");
        }
        sb.append(EkasaUtils.getString(context, R.string.Cash_register, 13)).append(deviceId).append("\n");

        // Types 16 and 17 print just the signed amount and the comment. They skip items, payments,
        // tax recap, IDs and the footer parameter.
        if ((type == 16) || (type == 17)) {
            appendLine(sb, width);
            appendRight(sb, width, String.format(Locale.getDefault(), currency + " %.2f", roundPrice(sum)));
            appendLine(sb, width);
            if (comment != null) {
                appendLongText(sb, comment, width);
            }
            return sb.toString();
        }


        sb.append("\n");
        appendLine(sb, width);

        String name = EkasaUtils.getString(context, R.string.Name);
        String price = EkasaUtils.getString(context, R.string.Price);
        String pieces = EkasaUtils.getString(context, R.string.Pieces);
        String amount = EkasaUtils.getString(context, R.string.Amount);

        // The name column width is width minus the name label length minus 22. For example, width
        // 42 with a 4-character label gives "%-16s", followed by 6-, 8- and 8-wide columns.
        int lenDif = ((width - name.length() - 22));
        String header = "%-" + lenDif + "s %6s %8s %8s\n";
        sb.append(String.format(header, name, pieces, price, amount));
        if (showVatColumns) {
            String headDecrip = "bez DPH    s DPH  ";
            // Sub-heading for net and gross price columns, right-aligned under the table header.
            appendRight(sb, width, headDecrip);
        }
        appendLine(sb, width);

        // Must run before the loop, because item.price_excl_tax is read below when showVatColumns
        // is set.
        checkItemsTaxes(showVatColumns);
        double realSum = 0;
        for (Item item : items) {
            String itemName = item.name;
            // "##" in an item name is printed as a line break.
            itemName = itemName.replace("##", "\n");
            double amountItem = item.amount;
            // The unrounded line total is what gets printed. realSum accumulates the total rounded
            // to 2 decimals.
            double ttt = amountItem * item.price;
            String itemSum = Reports.formatLoc(ttt);
            String itemAmount = DataHelper.formatNumberLoc(amountItem, 3);//amount 0,500 kg
            // Amounts are formatted to 3 decimals, and whole quantities drop the ",000" or ".000"
            // tail. So 1,000 prints as 1, while 0,500 stays as it is.
            if (itemAmount.endsWith(",000") || itemAmount.endsWith(".000")) {//convert amount 1,000 kg to 1
                itemAmount = itemAmount.substring(0, itemAmount.length() - 4);
            }

            ttt = DataHelper.round(ttt, 2);
            realSum = realSum + ttt;

            double itemPrice = item.price;
            // Only the unit price switches to the net value; the line total stays gross.
            if (showVatColumns) {
                itemPrice = item.price_excl_tax;
            }
            // appendLongText returns the length of the name's last line, which decides whether the
            // numbers fit beside it.
            int len = appendLongText(sb, itemName, width);


            String text = String.format(Locale.getDefault(), "%s %8s %8s", itemAmount, Reports.formatLoc(itemPrice), itemSum);
            if (showVatCodes) {
                text = text + " " + getVatCode(context, item.vat);
            }
            // The test is strict. For example, width 42, a 20-character last name line and an
            // 18-character text leave 22 > 18, so 4 spaces are padded on the same line. A
            // 25-character last line leaves 17, so the numbers move to a new right-aligned line.
            int nLen = width - len;
            if (nLen > text.length()) {
                appendSpaces(sb, nLen - text.length());
            } else {//print to new line aligned right
                sb.append("\n");
                appendSpaces(sb, width - text.length());
            }
            sb.append(text);

            sb.append("\n");
        }
        appendLine(sb, width);
        // The printed value is sum minus realSum, not the rounding field, which only decides
        // whether the line appears. For example, sum 10.00 and realSum 10.45 print -0.45.
        if (rounding != 0) {
            String roundingLabel = EkasaUtils.getString(context, R.string.Rounding);
            String text = String.format(Locale.getDefault(), roundingLabel + " %6.2f", roundPrice(sum - realSum));
            if (showVatCodes) {
                // Two trailing spaces match the " X" VAT-code suffix on item lines, so the amounts
                // stay in one column.
                text = text + "  ";
            }
            appendRight(sb, width, text);
        }

        String totalLabel = EkasaUtils.getCurrency() + " " + EkasaUtils.getString(context, R.string.TOTAL);
        String products = Reports.formatLoc(sum);
        if (showVatCodes) {
            products = products + "  ";
        }
        String text = String.format(Locale.getDefault(), totalLabel + " %11s", products);
        appendRight(sb, width, text);

        if (isAdditionalCurrency) {
            String addLabel = Configuration.getAdditionalCurrency(context) + " " + EkasaUtils.getString(context, R.string.TOTAL);

            // The sum is converted at exchangeRate and rounded with the configured
            // additional-currency rounding before printing.
            double sumForAdditionalCurr = DialogFragmentPayment.getRounded(Configuration.getAdditionalCurrencyRounding(context), sum / exchangeRate);
            String data = Reports.formatLoc(sumForAdditionalCurr);
            if (showVatCodes) {
                data = data + "  ";
            }
            String adlStr = String.format(Locale.getDefault(), addLabel + " %11s", data);
            appendRight(sb, width, adlStr);
        }
        appendLine(sb, width);

        if (lastShowPaid) {
            // Paid and refunded lines appear only when the customer overpaid. For example,
            // received 100 and sum 87.50 print 100.00 and 12.50.
            if (receivedAmount > sum) {
                String val = Reports.formatLoc(roundPrice(receivedAmount));
                String paidLabel = EkasaUtils.getString(context, R.string.Paid);
                String paid = String.format(Locale.getDefault(), "%8s\n", val);
                String paidLater = paidLabel + " " + paid;
                // The +1 offsets the trailing newline inside paidLater, which takes no print
                // column.
                appendSpaces(sb, width - paidLater.length() + 1);
                sb.append(paidLater);


                String val2 = Reports.formatLoc(roundPrice(receivedAmount - sum));
                String paidLabel2 = EkasaUtils.getString(context, R.string.Refunded);
                String paidL = String.format(Locale.getDefault(), "%8s\n", val2);
                String paidLater2 = paidLabel2 + " " + paidL;
                appendSpaces(sb, width - paidLater2.length() + 1);
                sb.append(paidLater2);
            }
        }



        StringBuilder paidByMoreText = new StringBuilder();

        // The cash line is listed only alongside another method, so a cash-only payment prints no
        // breakdown. NaN slots fail every > 0 test and are skipped.
        if (paidBy0 > 0 && (paidBy1 > 0 || paidBy2 > 0 || paidBy3 > 0 || paidBy4 > 0 || paidBy5 > 0 || paidBy6 > 0)) {
            String payMethodLabel = EkasaUtils.getString(context, R.string.By_cash);
            String payMethod = Reports.formatLoc(paidBy0);
            paidByMoreText.append(payMethodLabel).append(" ").append(payMethod).append(" ").append(currency).append("\n");
        }

        if (paidBy1 > 0) {
            String payMethodLabel = EkasaUtils.getString(context, R.string.By_card);
            String payMethod = Reports.formatLoc(paidBy1);
            paidByMoreText.append(payMethodLabel).append(" ").append(payMethod).append(" ").append(currency).append("\n");
        }

        if (paidBy2 > 0) {
            // Slot 2 gets a different label when IS_HU is set.
            String payMethodLabel = EkasaUtils.getString(context, Configuration.IS_HU ? R.string.By_employee_card : R.string.By_ticket);
            String payMethod2 = Reports.formatLoc(paidBy2);
            paidByMoreText.append(payMethodLabel).append(" ").append(payMethod2).append(" ").append(currency).append("\n");
        }

        if (paidBy3 > 0) {
            String payMethodLabel = EkasaUtils.getString(context, R.string.By_voucher);
            String payMethod = Reports.formatLoc(paidBy3);
            paidByMoreText.append(payMethodLabel).append(" ").append(payMethod).append(" ").append(currency).append("\n");
        }

        if (paidBy4 > 0) {
            String payMethodLabel = EkasaUtils.getString(context, R.string.By_transfer);
            String payMethod = Reports.formatLoc(paidBy4);
            paidByMoreText.append(payMethodLabel).append(" ").append(payMethod).append(" ").append(currency).append("\n");
        }

        if (paidBy5 > 0) {
            String payMethodLabel = EkasaUtils.getString(context, R.string.By_roomloan);
            String payMethod5 = Reports.formatLoc(paidBy5);
            paidByMoreText.append(payMethodLabel).append(" ").append(payMethod5).append(" ").append(currency).append("\n");
        }

        if (paidBy6 > 0) {
            String payMethodLabel = EkasaUtils.getString(context, R.string.By_other);
            String payMethod = Reports.formatLoc(paidBy6);
            paidByMoreText.append(payMethodLabel).append(" ").append(payMethod).append(" ").append(currency).append("\n");
        }

        if (paidByMoreText.length() > 0) {
            sb.append(paidByMoreText).append("\n");
        }



        if (!TextUtils.isEmpty(comment)) {
            appendLongText(sb, comment, width);
            sb.append("\n\n");
        }

        // tax infos
        if (showVatCodes) {
            sb.append(EkasaUtils.getString(context, R.string.Rate____Tax_base____VAT));
            sb.append("\n");

            // Bases and taxes come from ReceiptHelper for each used rate, with special-mode rates
            // already shifted by 100.
            List<VatInfo> taxInfos = ReceiptHelper.getTaxInfos(getUsedVats(), this, false);

            for (VatInfo info : taxInfos) {
                // For a special-mode rate of 100 or more, getVatCode finds no match and returns a
                // space.
                char vatCode2 = getVatCode(context, info.vat);
                // Normal rates print base and tax. Rates of 100 or more are special mode and print
                // the rate minus 100 with only the gross sum; for example, 120 prints as 20%.
                if (info.vat < 100) {
                    sb.append(String.format(Locale.getDefault(), "%c %2.0f%% %8s %8s\n", vatCode2, info.vat,
                            Reports.formatLoc(info.base),
                            Reports.formatLoc(info.tax)));
                } else {
                    sb.append(String.format(Locale.getDefault(), "%c %2.0f%% %8s zvláštní režim\n", vatCode2, info.vat - 100,
                            Reports.formatLoc(info.sum)));

                }

            }
        } else {
            sb.append(noTaxText).append('\n');
        }
        sb.append("\n");

        // The ID number line depends only on ico being non-empty, not on showTaxId.
        if (!TextUtils.isEmpty(ico)) {
            sb.append(EkasaUtils.getString(context, R.string.ID_Number)).append(" ").append(ico).append("\n");
        }

        if (showTaxId && dic != null && !dic.isEmpty()) {
            sb.append(EkasaUtils.getString(context, R.string.TIN, 3)).append(" ").append(dic).append("\n");
        }

        if(Configuration.IS_HU && !TextUtils.isEmpty(receiptId)) {
            sb.append("UID ");
            // Wide paper, or an ID of at most 19 characters, prints the ID in one line. Otherwise
            // it is split after 19 characters, with a 4-space continuation that matches the
            // 4-character "UID " prefix.
            if (width > 42 || receiptId.length() <= 19) {
                sb.append(receiptId);
            } else {
                sb.append(receiptId.substring(0, 19)).append("\n");
                sb.append("    ").append(receiptId.substring(19));//skip 4 spaces of leftIndent
            }
            sb.append("\n");
        }

        // FIK
        if (fik != null && fik.length() > 19) {//19 chars for cash register model 42 wide
            // Every prefix is 4 characters, so the 4-space continuation below stays aligned with
            // the code.
            String cPKP = "ID  ";
            if (Configuration.IS_CZ) {
                cPKP = "POK ";
            } else if (Configuration.IS_HU) {
                cPKP = "RMS ";
            }
            sb.append(cPKP);

            if (width > 42) {
                sb.append(fik);
            } else {
                sb.append(fik.substring(0, 19)).append("\n");
                sb.append("    ").append(fik.substring(19));//skip 4 spaces of leftIndent
            }
            sb.append("\n");
        }

        //Additional text "Prevzal:"
        if (type == 64) {
            // Type 64 gets a signature line after the codes.
            sb.append("\n\nPřevzal: .......................\n\n");
        }

        sb.append("\n");

        // Uses the footer parameter, not the footer field. appendCentered ignores null.
        appendCentered(sb, footer, width);

        sb.append("\n");

        return sb.toString();
    }

    /**
     * Pridej string na radek. Pokud je delsi nez sirka, tak ho vycentruj na vice radku.
     *
     * @param sb
     * @param str
     * @param width
     */
    public static void appendCentered(StringBuffer sb, String str, int width) {
        if (str != null) {
            // The -1 limit keeps empty pieces, so blank lines and a trailing newline in the text
            // still produce empty centered lines.
            String[] strings = str.split("\\n", -1);
            for (String s : strings) {
                // Pieces longer than width are cut at the last space at or before index width. For
                // example, width 10 and "hello big world" give "hello big", then "world". A width
                // of 0 or less disables wrapping.
                while (width > 0 && s.length() > width) {

                    String substring;

                    //Hledam tedy pozici mezery tak, aby prvni cast byla delka dlouha,
                    int posSpace = s.lastIndexOf(' ', width);// hledej zprava (!), tedy vezmu dlouhou mezeru

                    // A space at index 0 does not count, so such a piece is hard-cut at width
                    // instead.
                    if (posSpace > 0) {
                        substring = s.substring(0, posSpace);
                        s = s.substring(posSpace + 1);
                    } else {//pokud nejaka mezera neni....tak odriznu jen delsi
                        substring = s.substring(0, width);
                        s = s.substring(width);
                    }
                    appendCenteredLine(sb, substring.trim(), width);
                }
                appendCenteredLine(sb, s, width);
            }
        }
    }

    /**
     * Pridej string na radek vycentrovany
     *
     * @param sb
     * @param str
     * @param width
     */
    private static void appendCenteredLine(StringBuffer sb, String str, int width) {
        int len = str.length();
        // The string is right-aligned in a field of half the free space plus its own length, which
        // centers it. For example, width 10 and "abc" give a field of 6, so "   abc" is printed. A
        // string longer than width is printed unpadded.
        int spaceCount = (width - len) / 2 + len;
        String padded = String.format("%" + spaceCount + "s\n", str);
        sb.append(padded);
    }

    /**
     * Pridej line podle sirky.
     *
     * @param sb
     * @param width
     */
    public static void appendLine(StringBuffer sb, int width) {
        // Prints a full-width rule of dashes followed by a newline.
        for (int i = 0; i < width; i++) {
            sb.append('-');
        }
        sb.append("\n");
    }

    /**
     * Pridej Spaces podle poctu znaku.
     *
     * @param sb
     * @param count
     */
    public static void appendSpaces(StringBuffer sb, int count) {
        for (int i = 0; i < count; i++) {
            sb.append(' ');
        }
    }


    /**
     * Pridej vpravo.
     *
     * @param sb
     * @param width
     */
    public static void appendRight(StringBuffer sb, int width, String text) {
        // Text longer than width gets no padding, because the loop in appendSpaces does not run
        // for a negative count.
        appendSpaces(sb, width - text.length());
        sb.append(text);
        sb.append("\n");
    }

    /**
     * Pridej dlouhy string, ktery je potreba zalomit podle sirky, prednostne na mezerach.
     *
     * @param sb    retez
     * @param str   text
     * @param width sirka na tisk
     * @return pocet znaku posledniho radku, lze pouzit pro zarovnani vedle rovnou vypsane hodnoty.
     */
    public static int appendLongText(StringBuffer sb, String str, int width) {
        // Wraps at the last space already written to sb. last_breaking_space is an absolute
        // position in sb, so text already in the buffer is unaffected. When the current line
        // reaches width, that space is turned into a newline in place, and the line length becomes
        // the characters written after it. Without any space the line is hard-broken. For example,
        // width 5 and "ab cdef" give "ab\ncdef" and return 4.
        int len_from_last_break = 0;
        int last_breaking_space = -1;
        int last_breaking_space_index = -1;

        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);

            // An embedded newline starts a new line and forgets any earlier space as a break
            // point.
            if (c == '\n') {
                len_from_last_break = 0;
                last_breaking_space_index = -1;
                last_breaking_space = -1;
            } else if (c == ' ') {
                last_breaking_space = sb.length();
                last_breaking_space_index = i;
            }

            if (len_from_last_break == width) {
                if (last_breaking_space_index != -1) {
                    // When the remembered space is the character now being written, it is replaced
                    // by the newline instead of editing the buffer.
                    if (last_breaking_space == sb.length()) {
                        c = '\n';
                    } else {
                        sb.setCharAt(last_breaking_space, '\n');
                    }
                    // The new line length is the number of source characters between the replaced
                    // space and the current one.
                    len_from_last_break = i - last_breaking_space_index - 1;
                    last_breaking_space_index = -1;
                    last_breaking_space = -1;
                } else {
                    sb.append('\n');
                    len_from_last_break = 0;
                }
            }

            sb.append(c);
            len_from_last_break++;
        }
        return len_from_last_break;
    }


    /**
     * Zaokrouhli castku na dve desetinna mista.
     *
     * @param value
     * @return
     */
    private double roundPrice(double value) {
        // Shared 2-decimal rounding for printed money values.
        return DataHelper.round(value, 2);
    }


    /**
     * Vrati vatCode odpovidajici danemu vat.
     *
     * @param context
     * @param vat
     * @return
     */
    private char getVatCode(Context context, double vat) {
        // The code letter comes from the rate's position in the configured list: index 0 is 'A', 1
        // is 'B' and so on. For example, configured rates [20, 10, 0] map 10 to 'B'. Entries of
        // 100 or more are skipped but still use up an index. A rate that matches nothing gets a
        // space, and when a rate repeats, the last match wins.
        char vatCode = ' ';
        double[] vats = Configuration.getVats(context);
        for (int i = 0; i < vats.length; i++) {
            double vatV = vats[i];
            if (vatV < 100) {//test for 100 is for special tax mode
                if (vat == vatV) {//the same
                    vatCode = (char) ('A' + i);
                }
            }
        }
        return vatCode;
    }
}
