/*
 * The cash register's identity (the eKasa identity XML) as the QR payment reads it.
 */
package sk.meldelor.qrpay_lib.ekasa;

public class IdentityData extends sk.meldelor.ekasa.datamessages.IdentityData {

    public IdentityData(String xml) throws Exception {
        super(xml);
    }
}
