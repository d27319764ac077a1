/*
 * The licence of the QR payment: the licence data stored under DataHelper.KEY_LICENSE_DATA (JSON
 * with licenseLevel and checkSum) count only when the checksum matches the company, DIČ, e-mail,
 * cash register code and licence code stored beside them; otherwise the level is 0.
 */
package sk.meldelor.qrpay_lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONObject;

public class License {

    public static int getLicenseLevel(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            JSONObject data = new JSONObject(prefs.getString(DataHelper.KEY_LICENSE_DATA, ""));
            int level = data.getInt("licenseLevel");
            String checkSum = Utils.md5(prefs.getString(DataHelper.KEY_COMPANY, "") + prefs.getString(DataHelper.KEY_DIC, "")
                    + prefs.getString(DataHelper.KEY_EMAIL, "") + prefs.getString(DataHelper.KEY_CASH_REGISTER_CODE, "")
                    + prefs.getString(DataHelper.KEY_LICENSE_CODE, "") + level);
            return checkSum.equals(data.getString("checkSum")) ? level : 0;
        } catch (Exception e) {
            return 0;
        }
    }
}
