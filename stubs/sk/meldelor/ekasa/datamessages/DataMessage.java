/*
 * Stand-in for the eKasa library's data message (outside code, not available here): one document
 * for eKasa and its control codes, and the Slovak VAT rates that the app compares item rates with,
 * 23 % and 19 % from 2025, 20 % and 10 % before.
 */
package sk.meldelor.ekasa.datamessages;

import java.util.Calendar;
import java.util.Locale;

public class DataMessage {
    private static final boolean YEAR_2025_PLUS = Calendar.getInstance().get(Calendar.YEAR) >= 2025;

    public static double vatRateBasic = YEAR_2025_PLUS ? 23 : 20;
    public static double vatRateReduced = YEAR_2025_PLUS ? 19 : 10;

    public String dic;
    public String cashRegisterCode;
    public String receiptType;
    public String receiptNumberPrefix = "";
    public long receiptNumber;
    public long issueDate;
    public double amount;
    public double taxBaseBasic;
    public double taxBaseReduced;
    public double basicVatAmount;
    public double reducedVatAmount;
    public double taxFreeAmount;
    public String invoiceNumber;
    public String paragonNumber;
    public String customerId;
    public String customerIdType;
    public String location;
    public String okp;
    public String pkp;

    public String getReceiptType() {
        return receiptType;
    }

    public String getAmount() {
        return String.format(Locale.US, "%.2f", amount);
    }

    public String getReceiptNumber() {
        return receiptNumberPrefix + receiptNumber;
    }

    public String getOkp() {
        return okp;
    }

    public String getPkp() {
        return pkp;
    }
}
