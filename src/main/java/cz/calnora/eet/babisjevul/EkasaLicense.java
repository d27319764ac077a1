/*
 * What a licence allows: its level (a bit field) and the version data of the app that the licence
 * server sends with it. The constructor reads the older Slovak licence, bound to the cash register
 * code, the CHDU label and the licence code; a reply whose checksum does not match gives level 0.
 */
package cz.calnora.eet.babisjevul;

import cz.calnora.Utils;

import org.json.JSONObject;

public class EkasaLicense {

    public static class INFO {
        public int level;
        public String appVersion;
        public String appDate;
        public String appUrl;
        public String allowedUpdate;
        public String suspended;
        public long timestamp;
    }

    public INFO info = new INFO();

    public EkasaLicense(String json, String cashRegisterCode, String chduLabel, String licenseCode) {
        try {
            JSONObject obj = new JSONObject(json);
            int licenseLevel = obj.getInt("licenseLevel");
            info.allowedUpdate = obj.optString("allowedUpdate", "");
            if (!Utils.md5(cashRegisterCode + chduLabel + licenseCode + licenseLevel + info.allowedUpdate).equals(obj.getString("checkSum"))) {
                throw new Exception("Checksum failed.");
            }
            info.level = licenseLevel;
        } catch (Exception ex) {
            info.level = 0;
        }
    }
}
