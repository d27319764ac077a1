/*
 * Preference that shows which license features are active and refreshes the license from the
 * server when clicked. The constructor builds a styled summary from the stored license string, and
 * onBindView applies it on every bind. A click starts LicenseTask, which downloads the license,
 * stores it under this preference's key, and rebuilds the summary in the background. The task then
 * shows the server message in a dialog on the UI thread. The summary field is shared between the
 * background work and the UI thread, and onPostExecute reads it only after doInBackground has
 * finished.
 */
package cz.calnora.preference;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.os.AsyncTask;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;

import cz.calnora.DialogFragmentOk;
import cz.calnora.DialogFragmentProgress;
import cz.calnora.Utils;
import cz.calnora.eet.babisjevul.Configuration;
import cz.calnora.eet.babisjevul.EkasaLicense;
import cz.calnora.eet.babisjevul.ElioLicense;
import cz.calnora.eet.babisjevul.R;
import cz.calnora.eet.babisjevul.States;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

import sk.meldelor.ekasa.datamessages.IdentityData;

public class EkasaLicensePreference extends Preference {
    /**
     * Bit mask of licensed features, filled in by createSummary.
     */
    private int licenseLevel;
    private CharSequence summary;
    /**
     * Milliseconds parsed from the license's allowedUpdate date; 0 when it is absent or cannot be
     * parsed.
     */
    private long allowedUpdate;

    public EkasaLicensePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        try {
            // A failure here leaves summary null, so the preference shows no summary until a
            // refresh succeeds.
            summary = createSummaryElio();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onBindView(View view) {
        // Reapplies the cached summary on each bind, because the background task only replaces the
        // field.
        setSummary(summary);
        super.onBindView(view);
    }

    @Override
    protected void onClick() {
        super.onClick();

        new LicenseTask().execute();
    }


    /**
     * Builds an EkasaLicense from the stored string and identity values, then records licenseLevel
     * and allowedUpdate as a side effect before formatting the summary.
     */
    private CharSequence createSummary() {
        String s = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(getKey(), "");
        String chduLabel = null;
        String licenseCode = null;
        String cashRegisterCode = null;
        try {
            // If the identity XML or the configuration lookups fail, the trace is logged and the
            // remaining values stay null, but the license is still built.
            String xmlIdentity = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("xmlIdentity", "");
            cashRegisterCode = new IdentityData(xmlIdentity).getCashRegisterCode();
            chduLabel = Configuration.getChduLabel(getContext());
            licenseCode = Configuration.getLicenseCode(getContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        EkasaLicense license = new EkasaLicense(s, cashRegisterCode, chduLabel, licenseCode);

        // Reset first so a date that fails to parse leaves 0 rather than the previous value.
        allowedUpdate = 0;
        try {
            allowedUpdate = new SimpleDateFormat("y-M-d", Locale.getDefault()).parse(license.info.allowedUpdate).getTime();
        } catch (Exception e) {
        }

        licenseLevel = license.info.level;
        return createSummaryText(licenseLevel);
    }

    /**
     * Collects the shop and installation identifiers, builds an ElioLicense from the stored
     * string, and formats only its level; unlike createSummary, it does not touch the fields.
     */
    private CharSequence createSummaryElio() {
        String s = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(getKey(), "");

        String email = Configuration.getEmail(getContext());
        String dic = ElioLicense.getDicByElio(getContext());
        String shopId = Configuration.getIco(getContext());
        String shopUid = Configuration.getCorporation(getContext());
        String cashRegisterUid = Configuration.getLicenseCode(getContext());
        String installationId = States.getString(getContext(), "installationId");
        EkasaLicense.INFO info = new ElioLicense(s, email, dic, shopId, shopUid, cashRegisterUid, installationId).info;

        return createSummaryText(info.level);
    }


    /**
     * Entry i of the label array belongs to bit 1 << (i-1), so index 1 is bit 1 and index 15 is
     * bit 0x4000.
     */
    private CharSequence createSummaryText(int licenseLevel) {
        String s[] = {
                getContext().getString(R.string.None),    // 0
                getContext().getString(R.string.Basic),    // 1
                "SumUp",                    // 2
                "REST API",                    // 3
                "Premium",                    // 4
                "Backoffice",                    // 5
                "",                            // 6
                "",                            // 7
                "",                            // 8
                "CommTax2",                    // 9
                "",                            // 10
                "No online check",            // 11
                "",                            // 12
                "CHDÚ Swissbit",            // 13
                "Internal CHDÚ",            // 14
                "BT+USB printer"            // 15
        };

        StringBuilder sb = new StringBuilder();

        // A bare level of 2 is widened to 3, so it lists as "Basic, SumUp" rather than "SumUp"
        // alone.
        if (licenseLevel == 2) licenseLevel = 3;

        if (licenseLevel == 0) {
            sb.append(s[0]);
        } else {
            // Example: level 0x25 gives "Basic" from bit 1 and "REST API" from bit 4 with n =
            // (0x20 >> 4) + 1 = 3, so "(max. 3 clients)" follows it. Bit 0x20 maps to an empty
            // label at index 6 and is skipped.
            for (int i = 1, bit = 1; i < 16; i++, bit <<= 1) {
                if ((licenseLevel & bit) > 0 && !s[i].isEmpty()) {
                    // The separator is added only after the first label, so the list never begins
                    // with a comma.
                    sb.append(sb.length() == 0 ? "" : ", ").append(s[i]);

                    if (bit == 4) {
                        // bits 4-6 hold the number of clients minus one
                        int n = ((licenseLevel & 0x70) >> 4) + 1;
                        sb.append(" (max. ")
                                .append(n)
                                .append(" ")
                                .append(n == 1 ? "client" : "clients")
                                .append(")");
                    }
                }
            }
        }

        // Wraps the feature list as "<Active license>: <list>." for display.
        StringBuilder sbLevel = new StringBuilder(getContext().getString(R.string.Active_license) + ": " + sb + ".");

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(getContext().getString(R.string.Click_to_refresh_)).append("\n\n");
        SpannableString spannableString = new SpannableString(sbLevel.toString());
        // Only the license line is coloured; the "click to refresh" prefix keeps the default text
        // colour.
        spannableString.setSpan(new ForegroundColorSpan(0xff03A9F4), 0, spannableString.length(), 0);
        ssb.append(spannableString);
        return ssb;
    }


    /**
     * The progress dialog is shown under TAG_FRAGMENT, and onPostExecute finds it by that same tag
     * to remove it.
     */
    private class LicenseTask extends AsyncTask<String, Integer, String> {
        final static String TAG_FRAGMENT = "dialogProgress";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The orientation stays locked while the request runs and is unlocked again at the end
            // of onPostExecute.
            Utils.lockScreenOrientation((Activity) getContext());
            FragmentManager fm = ((Activity) getContext()).getFragmentManager();
            DialogFragmentProgress progress = DialogFragmentProgress.newInstance(getContext().getString(R.string.Communication_with_meldelor));
            progress.show(fm, TAG_FRAGMENT);
        }

        @Override
        protected String doInBackground(String... strings) {
            String result;
            try {
                String license = ElioLicense.loadLicense(getContext());
                // The license is persisted before the summary is rebuilt, because
                // createSummaryElio reads it back from shared preferences under this key.
                persistString(license);
                summary = createSummaryElio();
                // JSONObject.getString throws when the key is missing, so a response without
                // "message" ends in the catch branch.
                result = new JSONObject(license).getString("message");

                // The notice is appended only for a nonzero level whose allowedUpdate lies before
                // the fixed millisecond constant that EkasaUpdatePreference also passes as the app
                // date.
                if (licenseLevel > 0 && allowedUpdate < 1796060782561L) {
                    result += " " + getContext().getString(R.string.Version_not_allowed, new SimpleDateFormat("d.M.y", Locale.getDefault()).format(allowedUpdate));
                }
                // A missing "suspended" key also throws here, which replaces the whole result,
                // message included, with the failure text.
                String suspended = new JSONObject(license).getString("suspended");
                if (!TextUtils.isEmpty(suspended)) {
                    result += " " + suspended;
                }
            } catch (Exception e) {
                result = getContext().getString(R.string.License_check_failed) + "\n\n" + e.getMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Applies the summary rebuilt in doInBackground; setSummary is called on the UI thread
            // here.
            setSummary(summary);

            FragmentManager fm = ((Activity) getContext()).getFragmentManager();
            DialogFragmentProgress f = (DialogFragmentProgress) fm.findFragmentByTag(TAG_FRAGMENT);
            // commitAllowingStateLoss lets the removal go through even after the activity has
            // saved its state.
            fm.beginTransaction().remove(f).commitAllowingStateLoss();
            try {
                DialogFragmentOk.newInstance(getContext().getString(R.string.License), result)
                        .show(fm, "dialogOk");
            } catch (Exception e) {
                e.printStackTrace();
            }
            Utils.unlockScreenOrientation((Activity) getContext());
        }
    }
}
