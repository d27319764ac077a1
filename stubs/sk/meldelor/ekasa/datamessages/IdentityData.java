/*
 * Stand-in for the eKasa library (outside code, not available here): the identity data of a cash
 * register as the identity XML of the eKasa portal holds them, one element each.
 */
package sk.meldelor.ekasa.datamessages;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IdentityData {
    private final String xml;

    public IdentityData(String xml) throws Exception {
        this.xml = xml;
        if (get("CashRegisterCode") == null) {
            throw new Exception("Neplatné identifikačné údaje.");
        }
    }

    private String get(String element) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + element + ">([^<]*)</").matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }

    public String getDic() { return get("Dic"); }
    public String getIco() { return get("Ico"); }
    public String getIcDph() { return get("IcDph"); }
    public String getCorporateBodyFullName() { return get("CorporateBodyFullName"); }
    public String getCashRegisterCode() { return get("CashRegisterCode"); }
    public String getCompany() { return get("CorporateBodyFullName"); }
    public String getShop() { return get("OrganizationUnitName"); }
    public String getCashRegisterType() { return get("CashRegisterType"); }
}
