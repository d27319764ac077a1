/*
 * Shows the app's settings screens and reacts when stored preferences change. The activity lists
 * headers from a resource, and each header opens GeneralPreferenceFragment with a "settings"
 * argument that picks which preference XML to load. Both the activity and the fragment listen on
 * the default SharedPreferences. A change to certain keys marks that a restart is needed, which is
 * reported through the activity's result intent. Other keys reset the license level, and
 * certificate keys copy the certificate's EIC into "dic". After loading its XML, the fragment
 * hides, disables or renames entries by the country flags in Configuration.
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cz.calnora.EetUtil;
import cz.calnora.preference.AccountPreference;
import cz.calnora.preference.ImagePreference;
import cz.calnora.preference.StoragePathPreference;
import cz.calnora.preference.TextPreference;

import java.security.KeyStore;
import java.util.List;

public class ActivitySettings extends AppCompatPreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Intent extra and saved-state key holding the restart flag, so the flag outlives activity
	 * recreation.
	 */
	private static final String KEY_RESTART_NEEDED = "IS_RESTART_NEEDED";


	/**
	 * Masks out the screen size bits of the layout, so both LARGE and XLARGE screens count as
	 * large.
	 */
	private static boolean isLargeTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout
				& android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK)
				>= android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupActionBar();
		// Listens for the whole life of the activity, until onDestroy, so changes made in any
		// fragment reach onSharedPreferenceChanged below.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

		// After recreation the intent extra may be lost, so the flag is restored and the result is
		// set again.
		if (savedInstanceState != null && savedInstanceState.getBoolean(KEY_RESTART_NEEDED, false)) {
			setRestartNeeded();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Copies the flag from the intent, where setRestartNeeded keeps it, into the saved state.
		outState.putBoolean(KEY_RESTART_NEEDED, getIntent().getBooleanExtra(KEY_RESTART_NEEDED, false));
	}

	private void setRestartNeeded() {
		// Keeps the flag in the activity's own intent and returns that intent as the result, so
		// the caller sees the extra with RESULT_OK.
		getIntent().putExtra(KEY_RESTART_NEEDED, true);
		setResult(RESULT_OK, getIntent());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sets up the action bar, if available.
	 */
	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Show the Up button in the action bar.
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onIsMultiPane() {
		// Two panes only on large or extra-large screens, as isLargeTablet decides.
		return isLargeTablet(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBuildHeaders(List<PreferenceActivity.Header> target) {
		loadHeadersFromResource(R.xml.pref_headers, target);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Keys that change how the main screens are built or how devices are used only set the
		// restart flag; nothing is applied here.
		switch (key){
			case "isPrintTicket":
			case "isTaxable":
			case "excludeTax":
			case "bluetoothPrinter":
			case "usbPrinter":
			case "isInnerPrinter":
			case "isNameEditable":
			case "isPriceEditable":
			case "isAmountEditable":
			case "showLineSum":
			case "vatEditable":
			case "isVatVisible":
			case "zeroEnabled":
			case "zeroPriceEnabled":
			case "isCodeSupported":
			case "warelistType":
			case "wareCategoriesSortOrder":
			case "wareItemsSortOrder":
			case "wareNumColumns":
			case "wareNumRows":
			case "noregEnabled":
			case "isNoregAsIcon":
			case "keyboardHidden":
			case "isOpenReceiptsEnabled":
			case "isTables":
			case "keyEnterText":
			case "buttonsTextSize":
			case "isPrintLastAsIcon":
			case "isCameraAsReader":
			case "isFindWareEnabled":
			case "saveReports":
			case "gmailReportsSave":
			case "gmailReportsTo":
			case "gmailReceiptsSave":
			case "gmailReceiptsTo":
			case "licenseAutoCheck":
			case "isSam4sSendViaUsb":
			case "btSam4s":
			case "isCustomerDisplayEnabled":
			case "chduDeviceId":
			case "bluetoothCommtax2":
			case "usbCommtax2":
			case "usbScale":
			case "isSellers":
			case "isSellersAutoLogout":
			case "pin":
			case "cardTerminalType":
			case "isLockCardTerminal":
				setRestartNeeded();
				break;

			// Only a production certificate fills "dic"; a test certificate leaves it as typed.
			// Writing "dic" fires this listener again under the key "dic", which resets the
			// license level a second time.
			case "certData": // fill in DIC from a production certificate
			case "certPassword":
				// A missing certificate or wrong password throws; it is ignored, and the license
				// level is still reset below.
				try {
					KeyStore keyStore = ReceiptHelper.loadCertificate(this);
					if (!EetUtil.isTestCertificate(keyStore)) {
						String eic = EetUtil.getEic(keyStore);
						PreferenceManager.getDefaultSharedPreferences(this).edit().putString("dic", eic).apply();
					}
				} catch (Exception e) {
				}
				DataHelper.resetLicenseLevel();
				break;

			// Identity and license fields decide the license, so a change forces it to be worked
			// out again.
			case "licenseCode":
			case "ekasaLicense":
			case "chduLabel":
			case "xmlIdentity":
			case "ico":
			case "dic":
			case "corporation":
				DataHelper.resetLicenseLevel();
				break;

			case "timeout":
			default:
				break;

		}
	}


	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Only these two fragment classes may be started from a header.
		return PreferenceFragment.class.getName().equals(fragmentName)
				|| GeneralPreferenceFragment.class.getName().equals(fragmentName);
	}

	/**
	 * Shows the preference screen selected by the "settings" argument.
	 */
	public static class GeneralPreferenceFragment extends PreferenceFragment implements
			SharedPreferences.OnSharedPreferenceChangeListener {

		/**
		 * These constants serve both as permission request codes and as activity request codes.
		 * Nothing here opens a picker after permission is granted; the user must click again.
		 */
		private static final int PICK_IMAGE = 1;
		private static final int CHOOSE_ACCOUNT = 2;
		private static final int GET_ACCOUNTS = 3;
		private static final int CHOOSE_PATH = 4;


		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// The listener recreates the activity when certificate files change, so this onCreate
			// runs again and re-checks the "dic" entry.
			PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);

			int xmlId = -1;

			// Each value maps to one preference XML; the same remove and disable list below then
			// runs against whichever screen was loaded.
			String settings = getArguments().getString("settings");
			switch (settings){
				case "prefs_environment":
					xmlId = R.xml.pref_environment;
					break;
				case "prefs_automation":
					xmlId = R.xml.pref_automation;
					break;
				case "prefs_printing":
					xmlId = R.xml.pref_printing;
					break;
				case "prefs_eet":
					xmlId = R.xml.pref_eet;
					break;
				case "prefs_ekasa":
					xmlId = R.xml.pref_ekasa;
					break;
				case "prefs_receipt":
					xmlId = R.xml.pref_receipt;
					break;
				case "prefs_vats":
					xmlId = R.xml.pref_vats;
					break;
			}

			addPreferencesFromResource(xmlId);

			if (xmlId == R.xml.pref_receipt) {
				// Only the receipt screen has the logo, QR and IBAN entries, so their listeners
				// are set only here.
				ImagePreference logoCust = (ImagePreference) findPreference("receiptLogo");
				if (logoCust != null)
					logoCust.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE)
									!= PackageManager.PERMISSION_GRANTED) {
								ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, PICK_IMAGE);

							} else {

								// Tries the external image store first, then the internal one, and
								// shows a toast if neither picker can be started.
								try {
									Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
									startActivityForResult(intent, PICK_IMAGE);
								} catch (Exception e) {
									try {
										Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
										startActivityForResult(intent, PICK_IMAGE);
									} catch (Exception e2) {
										Toast.makeText(getActivity(), "Nebyl nalezen správce obrázků.", Toast.LENGTH_LONG).show();
									}
								}
							}
							return true;
						}
					});

				findPreference("createBankQrCode").setOnPreferenceClickListener(preference -> {
					TextPreference qrString = (TextPreference) findPreference("qrString");
					// Strips all spaces and upper-cases the IBAN; for example "cz12 3456" becomes
					// "CZ123456". $AMOUNT and $ID stay as placeholders in the stored text.
					qrString.setText("SPD*1.0*ACC:"
										+ Configuration.getIban(getActivity()).replaceAll("\\s+", "").toUpperCase()
										+ "*AM:$AMOUNT*CC:CZK*X-VS:$ID*PT:IP*MSG:Doklad $ID*");
					// The summary is cleared so it no longer shows the old value.
					qrString.setSummary("");
					return true;
				});
			} else if (xmlId == R.xml.pref_automation) {
				AccountPreference accounts = (AccountPreference) findPreference("gmailAccount");
				if (accounts != null)
					accounts.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.GET_ACCOUNTS)
									!= PackageManager.PERMISSION_GRANTED) {
								ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.GET_ACCOUNTS}, GET_ACCOUNTS);
							} else {
								// The picked account comes back in onActivityResult under
								// CHOOSE_ACCOUNT.
								Intent intent = accounts.createAccountIntent();
								startActivityForResult(intent, CHOOSE_ACCOUNT);
							}
							return true;
						}
					});

				StoragePathPreference dest = (StoragePathPreference) findPreference("storagePath");
				if (dest != null)
					dest.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
									!= PackageManager.PERMISSION_GRANTED) {
								ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, CHOOSE_PATH);
							} else {
								// Asks the user for a directory tree; the grant is made persistent
								// in onActivityResult.
								Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
								intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								startActivityForResult(intent, CHOOSE_PATH);
							}
							return true;
						}
					});
			}

			// The helpers swallow every failure, so keys absent from the current screen are
			// skipped.
			remove("chduPrinterBaudRate");
			remove("pinTypeForChdu");
			remove("categoryTaxameter");
			// If ElioLicense supplies a production DIC, the "dic" entry is hidden.
			if (!ElioLicense.getProductionDicByElio(getActivity()).isEmpty()) {
				remove("dic");
			}
			disable("nextReceiptNumber");
			remove("vatKoefChangeDate");
			disable("saveReceiptsData");
			disable("gmailAccount");
			disable("gmailReportsSave");
			disable("gmailReceiptsSave");
			disable("gmailReportsTo");
			disable("gmailReceiptsTo");
			disable("pref_exportGmail");
			disable("pref_importGmail");
			disable("all_exportGmail");
			disable("all_importGmail");
			remove("categoryLicense", "license");
			remove("categoryLicense", "licenseAutoCheck");
			remove("categoryLicense", "chduLabel");
			remove("categoryLicense"); // without its entries only the heading would show

			// DIC of a production certificate is fixed
			try {
				KeyStore keyStore = ReceiptHelper.loadCertificate(getActivity());
				if (!EetUtil.isTestCertificate(keyStore)) {
					String eic = EetUtil.getEic(keyStore);
					PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("dic", eic).apply();
					disable("dic");
				}
			} catch (Exception e) {
			}

			if (!Configuration.IS_CZ) {
				remove("specialTaxMode");
				remove("excludeTax");
				remove("simplifiedMode");
				remove("timeEnabled");
				remove("numberEnabled");
				remove("isOwnNoregNumbering");
				remove("nextNoregReceiptNumber");
				remove("noregReceiptNumberFormat");
			}
			if (!Configuration.IS_HU) {
				remove("categorySam4s");
			}
			// For HU, card registration is dropped, and the payment ticket option is relabelled
			// with the employee card string.
			if (Configuration.IS_HU) {
				remove("shopId");
				remove("categoryPayment", "regByCard");
				rename("categoryPayment", "isPaymentTicket", R.string.By_employee_card);
			}
			if (!Configuration.IS_CZ) {
				remove("iban");
				remove("createBankQrCode");
			}
			remove("vatInfo2024");
			remove("vatInfo2025");
			remove("categoryQrPayment", "qrVersion");
			remove("categoryQrPayment", "qrConfirmationRequired");
			if (Configuration.IS_CZ) {
				disable("vats");
			}
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);

			// A null data means the user cancelled, and each branch is then skipped.
			if (requestCode == CHOOSE_ACCOUNT && data != null) {
				AccountPreference account = (AccountPreference) findPreference("gmailAccount");
				account.setValue(data.getStringExtra("authAccount"));

			} else if (requestCode == PICK_IMAGE && data != null) {

				ImagePreference logoCust = (ImagePreference) findPreference("receiptLogo");

				// Passes the picked image URI to the preference, which builds the bitmap.
				logoCust.createBitmapInTask(data.getData());

			} else if (requestCode == CHOOSE_PATH && data != null) {

				StoragePathPreference dest = (StoragePathPreference) findPreference("storagePath");

				// keep access to the chosen directory across restarts
				Uri uri = data.getData();
				dest.setValue(uri);

				// Keeps only the read and write grant bits from the returned intent, as
				// takePersistableUriPermission accepts only those.
				final int takeFlags = data.getFlags()
						& (Intent.FLAG_GRANT_READ_URI_PERMISSION
						| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

				// Without this, access to the tree would end when the app process ends.
				getActivity().getContentResolver().takePersistableUriPermission(uri, takeFlags);
			}
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// The null check skips the case where the fragment is already detached. Recreating
			// rebuilds the screen, so the fixed DIC and its disabled state reflect the new
			// certificate.
			if ((key.equals("certData") || key.equals("certPassword") || key.equals("identityChduFile") || key.equals("authChduFile"))
					&& getActivity() != null)
				getActivity().recreate();
		}

		/**
		 * Returns the preference found in the category, or null if the category or key is missing.
		 * The removal uses the fragment-wide lookup of the key.
		 */
		private Preference remove(String category, String key) {
			Preference lp = null;
			try {
				lp = ((PreferenceCategory) findPreference(category)).findPreference(key);
				((PreferenceCategory) findPreference(category)).removePreference(
						findPreference(key));
			} catch (Exception e) {
			}

			return lp;
		}

		private void remove(String key) {
			try {
				// Removes only direct children of the screen; entries nested in a category need
				// the two-argument form.
				getPreferenceScreen().removePreference(findPreference(key));
			} catch (Exception e){
			}
		}

		private void disable(String category, String key) {
			try {
				((PreferenceCategory) findPreference(category)).findPreference(key).setEnabled(false);
			} catch (Exception e) {
			}
		}

		private void disable(String key) {
			try {
				// Disabling keeps the entry visible and its stored value unchanged, unlike remove.
				getPreferenceScreen().findPreference(key).setEnabled(false);
			} catch (Exception e) {
			}
		}

		private void rename(String category, String key, int title) {
			try {
				((PreferenceCategory) findPreference(category)).findPreference(key).setTitle(title);
			} catch (Exception e) {
			}
		}

	}
}
