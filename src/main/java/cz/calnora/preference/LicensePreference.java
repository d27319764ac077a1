/*
 * Shows the stored licence state as a preference summary and refreshes it from the licence server
 * on click. createSummary combines the licence string persisted under this preference's key with
 * the EIC from the loaded certificate, and renders four tab-aligned lines. A click runs
 * LicenseTask, which locks orientation and shows a progress dialog. It then loads and persists the
 * licence in the background and rebuilds the cached summary. Finally it removes the dialog,
 * reports any error and unlocks orientation.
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
import android.text.style.ForegroundColorSpan;
import android.text.style.TabStopSpan;
import android.util.AttributeSet;
import android.view.View;

import cz.calnora.DialogFragmentOk;
import cz.calnora.DialogFragmentProgress;
import cz.calnora.EetUtil;
import cz.calnora.Utils;
import cz.calnora.eet.babisjevul.License;
import cz.calnora.eet.babisjevul.ReceiptHelper;

public class LicensePreference extends Preference {

    private CharSequence summary;

    public LicensePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        try {
            summary = createSummary();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onBindView(View view) {
        setSummary(summary);
        super.onBindView(view);
    }

    @Override
    protected void onClick() {
        super.onClick();

        // kliknuti
        new LicenseTask().execute();


    }

    private CharSequence createSummary() {

        SpannableStringBuilder span = new SpannableStringBuilder();
        String licenseString = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(getKey(), "");

        String eic = null;

        try {
            // A missing or unreadable certificate is only logged; License is then built with a
            // null EIC.
            eic = EetUtil.getEic(ReceiptHelper.loadCertificate(getContext()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        License license = new License(licenseString, eic);
        String infoStr = "Licence je aktivní\t: " + license.info.activeFromAsString + "\n" +
                "Technická podpora\t: " + license.info.supportToAsString + "\n" +
                "Prémiové funkce  \t: " + license.info.premiumToAsString + "\n" +
                "Poslední ověření \t: " + license.info.lastCheckAsString;

        // Tabulator nastaven na pevnou hodnotu 132 dp
        int tabStopDpi = (int) (132f * (getContext().getResources().getDisplayMetrics().densityDpi / 160f));

        // The tab stop is in pixels: 132 dp at 320 dpi gives 132*2 = 264 px.
        SpannableString spanStr = new SpannableString(infoStr);
        spanStr.setSpan(new ForegroundColorSpan(0xff03a9f4), 0, spanStr.length(), 0);
        spanStr.setSpan(new TabStopSpan.Standard(tabStopDpi), 0, spanStr.length(), 0);

        span.append(spanStr);
        return span;

    }


    /**
     * A new instance is created on every click, since an AsyncTask can execute only once.
     */
    private class LicenseTask extends AsyncTask<String, Integer, Integer> {

        private static final String TAG_FRAGMENT = "dialogProgress";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Orientation stays locked until onPostExecute, so the activity is not recreated while
            // the task and dialog rely on it.
            Utils.lockScreenOrientation((Activity) getContext());

            final FragmentManager fm = ((Activity) getContext()).getFragmentManager();
            final DialogFragmentProgress dlg = DialogFragmentProgress.newInstance("Probíhá komunikace s licenseserver.example...");
            dlg.show(fm, TAG_FRAGMENT);

        }

        @Override
        protected Integer doInBackground(String... params) {

            try {
                String licenseString = License.loadLicense(getContext());
                // The licence is persisted first so that createSummary reads the new value; the
                // summary is rebuilt here off the UI thread and only pushed to the view in
                // onPostExecute.
                persistString(licenseString);
                summary = createSummary();
                return 0;

            } catch (Exception e) {
                // Result codes: 0 for success, 9 when the error message mentions PKCS12, and 1 for
                // anything else.
                return e.getMessage().contains("PKCS12") ? 9 : 1;
            }

        }

        @Override
        protected void onPostExecute(Integer result) {
            setSummary(summary);

            final FragmentManager fm = ((Activity) getContext()).getFragmentManager();
            final DialogFragmentProgress dlg = (DialogFragmentProgress) fm.findFragmentByTag(TAG_FRAGMENT);
            // commitAllowingStateLoss lets the removal go through even after the activity state
            // has been saved.
            fm.beginTransaction().remove(dlg).commitAllowingStateLoss();

            if (result != 0) {
                try {
                    final DialogFragmentOk dlgOk;
                    // Code 9 selects the certificate error dialog; any other non-zero code selects
                    // the communication error dialog.
                    if (result == 9)
                        dlgOk = DialogFragmentOk.newInstance("Chyba certifikátu", "Nastala chyba u kontroly certifikátu." + " Licenci nelze ověřit");
                    else
                        dlgOk = DialogFragmentOk.newInstance("Chyba komunikace", "Nastala chyba u komunikace s licenseserver.example." + " Licenci nelze ověřit");

                    dlgOk.show(fm, "dialogOk");
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // Reached for every result, which releases the lock taken in onPreExecute.
            Utils.unlockScreenOrientation((Activity) getContext());

        }

    }

}
