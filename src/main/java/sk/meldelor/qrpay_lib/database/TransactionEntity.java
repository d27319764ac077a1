/*
 * One QR payment: its amount, the payment data shown as QR, the creditor, the confirmation that
 * came for it or the error that ended it, and when it began and ended.
 */
package sk.meldelor.qrpay_lib.database;

public class TransactionEntity {
    public long id;
    public long createdAt;
    public long doneAt;
    public long amountInCents;
    public boolean confirmationRequired;
    public String version;
    public String iban;
    public String transactionId;
    public String qrData;
    public String confirmationData;
    public String creditorName;
    public String dic;
    public String message;
    public String errorText;
    public int status;

    public TransactionEntity() {
    }

    public TransactionEntity(long createdAt, long doneAt, long amountInCents, boolean confirmationRequired, String version,
                             String iban, String transactionId, String qrData, String confirmationData, String creditorName,
                             String dic, String message, String errorText, int status) {
        this.createdAt = createdAt;
        this.doneAt = doneAt;
        this.amountInCents = amountInCents;
        this.confirmationRequired = confirmationRequired;
        this.version = version;
        this.iban = iban;
        this.transactionId = transactionId;
        this.qrData = qrData;
        this.confirmationData = confirmationData;
        this.creditorName = creditorName;
        this.dic = dic;
        this.message = message;
        this.errorText = errorText;
        this.status = status;
    }
}
