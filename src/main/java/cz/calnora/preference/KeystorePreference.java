/*
 * Shows a preference that imports a PKCS12 keystore file picked in a file dialog and summarises
 * the certificate inside it. A click checks storage permission and opens the dialog.
 * onFileSelected stores the whole file Base64-encoded under this preference's key, and its bare
 * file name under the key named by keyCertName. createSummary then loads the keystore with the
 * password stored under keyCertPass and builds a coloured, tab-aligned summary whose fields depend
 * on the Configuration country flags. The result is cached in summary and applied in onBindView,
 * so it is rebuilt only at construction and after a new file is picked.
 */
package cz.calnora.preference;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.TabStopSpan;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.View;

import cz.calnora.DialogFragmentSelectFile;
import cz.calnora.Utils;
import cz.calnora.eet.babisjevul.Configuration;
import cz.calnora.eet.babisjevul.R;
import cz.calnora.eet.babisjevul.RmsHungary;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Locale;

import javax.security.auth.x500.X500Principal;

public class KeystorePreference extends Preference implements DialogFragmentSelectFile.OnFileSelectedListener {

	private static final String TAG_FRAGMENT = "dialogSelectFile";

	private static final String MOBILECITYNS = "http://calnora.cz";

	/**
	 * Both come from custom XML attributes and are used as SharedPreferences keys, not values: one
	 * names the entry holding the file name, the other the entry holding the keystore password.
	 */
	private String keyCertName;

	private String keyCertPass;

	private String mask = "*.p12";

	public KeystorePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		keyCertName = attrs.getAttributeValue(MOBILECITYNS, "keyCertName");
		keyCertPass = attrs.getAttributeValue(MOBILECITYNS, "keyCertPass");

		try {
			// Any exception leaves summary null, and onBindView then sets that null summary on the
			// row.
			summary = createSummary();
		} catch (Exception e) {
		}
	}

	@Override
	protected void onClick() {
		super.onClick();
		
		// Without granted storage permission the dialog is not opened; the context must be an
		// Activity, or this cast throws ClassCastException.
		if (!PreferenceHelper.isStoragePermissionsGranted((Activity) getContext(), 13))
			return;

		DialogFragmentSelectFile dlg = DialogFragmentSelectFile.newInstance(Environment.getExternalStorageDirectory() + "/", mask, false);
		dlg.setListener(this);
		dlg.show(((Activity) getContext()).getFragmentManager(), TAG_FRAGMENT);
	}

	@Override
	public void onFileSelected(String path) {
		try {
			// The whole file is read and stored as single-line Base64 under this preference's own
			// key, where createSummary later decodes it.
			persistString(Base64.encodeToString(Utils.convertStreamToByteArray(new FileInputStream(path)), android.util.Base64.NO_WRAP));
			// Only the part after the last '/' is kept, so "/sdcard/cert/shop.p12" gives
			// "shop.p12"; it becomes the first line of the summary.
			String fileName = path.substring(path.lastIndexOf('/') + 1);

			PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString(keyCertName, fileName).apply();

			// If anything above throws, the keystore and file name may already be saved while the
			// summary keeps its old text.
			summary = createSummary();
			setSummary(summary);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override 
	protected void onAttachedToActivity() {
		super.onAttachedToActivity();

		// znovu napoj listener na jiz zobrazeny dialog vyberu souboru
		try {
			DialogFragmentSelectFile dialogSelectFile = (DialogFragmentSelectFile) ((Activity)getContext()).getFragmentManager().findFragmentByTag(TAG_FRAGMENT);
			if (dialogSelectFile != null)
				dialogSelectFile.setListener(this);
		} catch (Exception e) {
		}	
	}

	private CharSequence summary;

	@Override
	protected void onBindView(View view) {
		// The cached summary is set before the super call, so the row binds the latest text.
		setSummary(summary);
		super.onBindView(view);
	}

	private CharSequence createSummary() {

		SpannableStringBuilder span = new SpannableStringBuilder();
		span.append(PreferenceManager.getDefaultSharedPreferences(getContext()).getString(keyCertName, ""));

		String desc = "\n\nError: Particular cryptographic algorithm is requested but is not available in the environment.";
		int color = 0xff03a9f4; // modra pro OK

		try {
			// The password is read only when the summary is built, so a changed password shows
			// only after the next rebuild.
			String certPass = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(keyCertPass, "");
			// certName holds the Base64 keystore bytes persisted by onFileSelected, not a name.
			String certName = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(getKey(), "");

			ByteArrayInputStream in = new ByteArrayInputStream(Base64.decode(certName, android.util.Base64.DEFAULT));
			KeyStore ks = KeyStore.getInstance("pkcs12");
			ks.load( in, certPass.toCharArray() );

			// Only the first alias is inspected, even if the keystore holds several entries.
			String alias = ks.aliases().nextElement();

			X509Certificate x509 = (X509Certificate)ks.getCertificate(alias);
			BigInteger serialNumberBigInteger = x509.getSerialNumber();
			Date start = x509.getNotBefore();
			Date end = x509.getNotAfter();

			String subject = x509.getSubjectX500Principal().getName(X500Principal.RFC1779);

			if (Configuration.IS_CZ) {
				String[] sub = subject.split(",");
				String eic = "";

				for (String s : sub) {
					// Detekuj EIC -> pokud je PKCS obsahuje.
					int i = s.indexOf("CN=CZ");
					if (i < 0)
						continue;
					// i+3 skips "CN=", so " CN=CZ12345678" yields "CZ12345678"; the first matching
					// component wins, and eic stays empty when none matches.
					eic = s.substring(i+3).trim();
					break;
				}

				desc = "\n\nČíslo    \t" + formatSerial(serialNumberBigInteger)	+ "\n" +
						"Platnost \t" + Utils.getDateAsString(start.getTime()) + " - " + Utils.getDateAsString(end.getTime()) + "\n" +
						"EIČ      \t" + eic;


			} else if (Configuration.IS_HU) {
				desc = "\n\nSerial   \t" + formatSerial(serialNumberBigInteger)	+ "\n" +
						"Validity \t" + Utils.getDateAsString(start.getTime()) + " - " + Utils.getDateAsString(end.getTime()) + "\n" +
						"Tax No.  \t" + RmsHungary.getProviderTaxNumber(subject)	+  "\n" +
						"Cat. No. \t" + RmsHungary.getProviderCateringNumber(subject)  + "\n" +
						"System ID\t" + RmsHungary.getRmsSystemIdentifier(subject) 	+ "\n" +
						"Version  \t" + RmsHungary.getRmsSystemVersion(subject);

			} else {
				desc = "\n\nSerial   \t" + formatSerial(serialNumberBigInteger)	+ "\n" +
						"Validity \t" + Utils.getDateAsString(start.getTime()) + " - " + Utils.getDateAsString(end.getTime()) + "\n" +
						"CN       \t" + subject;
			}

		} catch (IOException e) {
			desc = "\n\n" + getContext().getString(R.string.CAN_NOT_DISPLAY_CERTIFICATE);
			color = 0xfff44336; // cervena pro chybu
		} catch (KeyStoreException e) {
			desc = "\n\nError: your system does not support keystore PKCS12.";
			color = 0xfff44336; // cervena pro chybu
		} catch (CertificateException e) {
			desc = "\n\nError: Can not access certificate in keystore.";
			color = 0xfff44336; // cervena pro chybu
		} catch (NoSuchAlgorithmException e) {
			// desc keeps its initial algorithm message here; only the colour changes.
			color = 0xfff44336; // cervena pro chybu
		}

		// Tabulator nastaven na pevnou hodnotu 80 dp
		int tabStopDpi = (int) (80f * (getContext().getResources().getDisplayMetrics().densityDpi / 160f));

		// The tab stop is in pixels: 80 dp at 480 dpi gives 80*3 = 240 px, so labels and values
		// line up across rows.
		SpannableString spanStr = new SpannableString(desc);
		spanStr.setSpan(new ForegroundColorSpan(color), 0, spanStr.length(), 0);
		spanStr.setSpan(new TabStopSpan.Standard(tabStopDpi), 0, spanStr.length(), 0);

		// Only the details get the colour and tab spans; the file-name line above keeps default
		// styling.
		span.append(spanStr);
		return span;

	}

	/**
	 * prevede seriak na tvar 1F:FF:00:...
	 * Pokud ma serial vic nez 10 bajtu, rozdeli se na dva radky.
	 */
	private static String formatSerial(BigInteger serial) {
		String serialStr = serial.toString(16).toUpperCase(Locale.ROOT);

		// Padding to an even length keeps every group at two hex digits, so "FFF00" becomes
		// "0FFF00".
		if (serialStr.length() % 2 != 0)
			serialStr = "0" + serialStr;

		// zaobleni dle poctu
		int n = (serialStr.length() / 2);

		// pokud by bylo prilis dlouhe, udelej radek
		if (n > 10) {
			// Over ten bytes, the first line takes the larger half: 11 bytes give n=6, so the
			// first line has 6 bytes and the second has 5.
			n = (n + 1) / 2;
		}

		int n2 = n * 2;

		// The regex adds a colon after each pair except the last, so "1FFF00" becomes "1F:FF:00".
		String two = serialStr.substring(0, n2).replaceAll("(..)(?!$)", "$1:");

		// pokud je jinak dlouhy, udelej dalsi
		if (n2 == serialStr.length()) {
			return two;
		} else {
			String rest = serialStr.substring(n2).replaceAll("(..)(?!$)", "$1:");
			// The second line starts with a tab so it lines up under the value column set by the
			// tab stop span.
			return two + "\n\t" + rest;
		}
	}
}
