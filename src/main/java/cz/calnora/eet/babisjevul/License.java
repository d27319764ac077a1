/*
 * Builds license details from a JSON license record and fetches that record from a license server.
 * The constructor checks an MD5 checksum over the tax ID and the dates, then turns the
 * second-based dates into milliseconds and display strings. If anything fails, it falls back to
 * zeros. The static loaders send the DIC taken from the stored certificate and can save the raw
 * reply into default shared preferences.
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;
import android.preference.PreferenceManager;

import cz.calnora.EetUtil;
import cz.calnora.SoapCommunicator;
import cz.calnora.Utils;

import org.json.JSONObject;

public class License {
	/**
	 * Holds the parsed times in milliseconds, each paired with a display string that is ready to
	 * show.
	 */
	public static class INFO {
		public long activeFrom;
		public long supportTo;
		public long premiumTo;
		public long lastCheck;

		public String activeFromAsString;
		public String supportToAsString;
		public String premiumToAsString;
		public String lastCheckAsString;
	}

	public INFO info = new INFO();

	/**
	 * Any parse error, missing key or checksum mismatch is handled by the catch below, so a
	 * License is always created.
	 */
	public License(String licenseRequestString, String certificateDIC) {


		try {
			JSONObject licenseJson = new JSONObject(licenseRequestString);
			long activeFrom = licenseJson.getLong("activeFrom");
			long supportTo = licenseJson.getLong("supportTo");
			long premiumTo = licenseJson.getLong("premiumTo");
			long lastCheck = licenseJson.getLong("lastCheck");

			String checkSum = licenseJson.getString("checkSum");

			// The checksum order is DIC, activeFrom, premiumTo, supportTo, which is not field
			// order, and lastCheck is not covered. For example, "CZ1" with 100, 300 and 200 gives
			// md5("CZ1100300200").
			if (!Utils.md5(certificateDIC + activeFrom + premiumTo + supportTo).equals(checkSum))
				throw new Exception("Checksum failed.");

			// The JSON holds seconds, and these are scaled to milliseconds here; for example, 5
			// becomes 5000.
			this.info.activeFrom = 1000 * activeFrom;
			this.info.supportTo = 1000 * supportTo;
			this.info.premiumTo = 1000 * premiumTo;
			this.info.lastCheck = 1000 * lastCheck;

			// A zero value gets fixed text instead of a formatted date.
			this.info.activeFromAsString = this.info.activeFrom == 0 ? "ano" : "od " + Utils.getDateAsString(this.info.activeFrom);
			this.info.supportToAsString = this.info.supportTo == 0 ? "ne" : "do " + Utils.getDateAsString(this.info.supportTo);
			this.info.premiumToAsString = this.info.premiumTo == 0 ? "ne" : "do " + Utils.getDateAsString(this.info.premiumTo);
			this.info.lastCheckAsString = Utils.getDatetimeAsStringWithoutSeconds(this.info.lastCheck);

		} catch (Exception e) {
			this.info.activeFrom = 0;
			this.info.premiumTo = 0;
			this.info.supportTo = 0;
			this.info.lastCheck = 0;

			this.info.activeFromAsString = "ano";
			this.info.supportToAsString = " ne";
			this.info.premiumToAsString = " ne";
			this.info.lastCheckAsString = "  ?";
		}
	}

	/**
	 * Returns the server reply only if it parses as JSON; otherwise it throws. The base URL can be
	 * overridden with the "license.url" system property.
	 */
	public static String loadLicense(Context ctx) throws Exception {
		JSONObject requestData = new JSONObject();
		requestData.put("dic", EetUtil.getEic(ReceiptHelper.loadCertificate(ctx)));

		SoapCommunicator soap = new SoapCommunicator();
		String response = soap.https(System.getProperty("license.url", "https://license.example") + "/eet/check_license.php", requestData.toString(), 15);
		new JSONObject(response); // test, jestli je platne json. V opacnem pripade zde dojde k vyhozeni vyjimky.

		return response;
	}

	/**
	 * On failure the error is only printed and the stored "license" value is left unchanged.
	 */
	public static void loadAndSaveLicenseInThread(final Context ctx) {
		Thread t = new Thread() {
			public void run() {

				try {
					String response = loadLicense(ctx);
					PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("license", response).apply();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		t.start();
	}
}
