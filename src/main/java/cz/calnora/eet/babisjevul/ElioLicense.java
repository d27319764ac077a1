/*
 * Fetches a licence from a remote server as JSON, stores the raw response in the default shared
 * preferences, and validates a stored response by recomputing an MD5 checksum over the
 * installation's identifying values. The constructor fills an EkasaLicense.INFO and drops the
 * level to 0 when parsing fails or the checksum differs. loadLicense builds the request, taking
 * the DIČ from a production certificate when one can be loaded.
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;
import android.preference.PreferenceManager;

import cz.calnora.EetUtil;
import cz.calnora.SoapCommunicator;
import cz.calnora.Utils;

import org.json.JSONObject;

public class ElioLicense {

    public EkasaLicense.INFO info = new EkasaLicense.INFO();

    /**
     * The checksum input joins the arguments with the received level and allowedUpdate, with no
     * separators, so the arguments must equal the values sent by loadLicense. Fields read before
     * the check keep their values even when the level is reset.
     */
    public ElioLicense(String elioResponse, String dic, String ico, String corporation, String licenseCode, String installationId, String appVersion) {
        int licenseLevel;
        String checkSum;
        String localChecksum;
        try {
            JSONObject obj = new JSONObject(elioResponse);
            licenseLevel = obj.getInt("licenseLevel");
            checkSum = obj.getString("checkSum");

            info.appVersion = obj.optString("appVersion");
            info.appDate = obj.optString("appDate");
            info.appUrl = obj.optString("appUrl");
            info.allowedUpdate = obj.optString("allowedUpdate", "");

            // The server sends seconds and the field holds milliseconds: 1700 becomes 1700000, and
            // a missing value gives 0.
            info.timestamp = 1000 * obj.optLong("timestamp");
            info.suspended = obj.optString("suspended");

            localChecksum = Utils.md5(dic + ico + corporation + licenseCode + installationId + appVersion + licenseLevel + info.allowedUpdate);
            if (!localChecksum.equals(checkSum)) {
                throw new Exception("Checksum failed.");
            }

            info.level = licenseLevel;

        } catch (Exception ex) {
            info.level = 0;
        }
    }

    public static String loadLicense(final Context context) throws Exception {
        // The "license.url" system property overrides the default host. The path follows the
        // region flags, with IS_HU tested before IS_CZ.
        String server = System.getProperty("license.url", "https://license-server.example");
        String url = Configuration.IS_HU ? server + "/hu/check_license.php" :
                Configuration.IS_CZ ? server + "/cz/check_license.php" :
                        server + "/eu/check_license.php";
        String dic = Configuration.IS_HU ? Configuration.getDic(context) : ElioLicense.getDicByElio(context);
        String content = new JSONObject()
                .put("email", Configuration.getEmail(context))
                .put("dic", dic)
                .put("ico", Configuration.getIco(context))
                .put("corporation", Configuration.getCorporation(context))
                .put("licenseCode", Configuration.getLicenseCode(context))
                .put("installationId", States.getString(context, "installationId"))
                .put("version", Utils.getAppVersion(context))
                .toString();
        SoapCommunicator communicator = new SoapCommunicator();
        String response = communicator.https(url, content, 60);
        // Parsed only so that a non-JSON reply throws here, which means loadAndSaveLicense never
        // stores it.
        new JSONObject(response);      //  test success response json format
        return response;
    }

    /**
     * Failures are only logged, so the previously stored licence and level remain in effect.
     */
    public static void loadAndSaveLicense(final Context context) {
        try {
            String elioLicense = ElioLicense.loadLicense(context);
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("ekasaLicense", elioLicense).apply();
            DataHelper.resetLicenseLevel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getDicByElio(final Context context) {
        String prouductionDicByElio = getProductionDicByElio(context);
        return prouductionDicByElio.isEmpty() ? Configuration.getDic(context) : prouductionDicByElio;
    }

    /**
     * Returns an empty string for a test certificate or when loading fails, which makes
     * getDicByElio fall back to the configured DIČ.
     */
    public static String getProductionDicByElio(final Context context) {
        try {
            if (EetUtil.isTestCertificate(ReceiptHelper.loadCertificate(context))) {
                return "";
            }
            else {
                return EetUtil.getEic(ReceiptHelper.loadCertificate(context));
            }
        } catch (Exception e) {
            return "";
        }
    }

    public static String getIkpByElio(final Context context) {
        return Configuration.getIkp(context);
    }
}
