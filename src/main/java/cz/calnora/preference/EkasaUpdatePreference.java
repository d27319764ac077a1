/*
 * Preference that compares the installed app version with the latest version named in the license,
 * and can download and install that version. The constructor and LicenseTask both call
 * createSummary, which parses the stored license and caches the latest version, its date, URL,
 * allowedUpdate and the license level in fields. Clicking first checks storage permission, then
 * LicenseTask reloads the license and calls showDialog. showDialog reads those fields to offer a
 * Download button, which leads to downloadAndInstall and then install.
 */
package cz.calnora.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.TabStopSpan;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.FileProvider;

import cz.calnora.DialogFragmentProgress;
import cz.calnora.SoapCommunicator;
import cz.calnora.Utils;
import cz.calnora.eet.babisjevul.Configuration;
import cz.calnora.eet.babisjevul.EkasaLicense;
import cz.calnora.eet.babisjevul.ElioLicense;
import cz.calnora.eet.babisjevul.R;
import cz.calnora.eet.babisjevul.States;
import cz.calnora.eet.babisjevul.TaskLongOperation;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

public class EkasaUpdatePreference extends Preference {
    /**
     * ARGB colour used for the version lines in the summary.
     */
    static final int BLUE = 0xff03A9F4;
    private CharSequence summary;
    private String lastAppVersion;
    /**
     * Release date of the latest version in milliseconds; 0 means unknown and is shown as "?".
     */
    private long lastAppDate;
    /**
     * End of the license's update allowance in milliseconds; 0 when absent or unparsable, which
     * blocks every download in showDialog.
     */
    private long allowedUpdate;
    private String lastAppUrl;
    private int licenseLevel;

    public EkasaUpdatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        try {
            // A failure leaves summary null and the cached fields at their defaults.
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
        // Request code 13 goes to the permission helper; when permission is missing, no request to
        // the server is made.
        if (!PreferenceHelper.isStoragePermissionsGranted((Activity) getContext(), 13)) {
            return;
        }

        super.onClick();

        new LicenseTask().execute();
    }


    /**
     * Must run before showDialog, since it is the only place that fills the fields showDialog
     * reads.
     */
    private CharSequence createSummary() {
        String s = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(getKey(), "");

        String email = Configuration.getEmail(getContext());
        String dic = ElioLicense.getDicByElio(getContext());
        String shopId = Configuration.getIco(getContext());
        String shopUid = Configuration.getCorporation(getContext());
        String cashRegisterUid = Configuration.getLicenseCode(getContext());
        String installationId = States.getString(getContext(), "installationId");
        EkasaLicense.INFO info = new ElioLicense(s, email, dic, shopId, shopUid, cashRegisterUid, installationId).info;

        lastAppDate = 0;
        try {
            // Dates are parsed as "y-M-d", so unpadded month and day values are accepted too.
            lastAppDate = new SimpleDateFormat("y-M-d", Locale.getDefault()).parse(info.appDate).getTime();
        } catch (Exception e) {
        }

        allowedUpdate = 0;
        try {
            allowedUpdate = new SimpleDateFormat("y-M-d", Locale.getDefault()).parse(info.allowedUpdate).getTime();
        } catch (Exception e) {
        }

        lastAppVersion = info.appVersion;
        lastAppUrl = info.appUrl;
        licenseLevel = info.level;
        // The installed version is reported with a fixed millisecond constant as its date, not a
        // date read from the package.
        return createSummaryText(Utils.getAppVersion(getContext()), 1796060782561L,
                lastAppVersion, lastAppDate);
    }


    /**
     * A missing latest version or a zero latest date is shown as "?".
     */
    private CharSequence createSummaryText(String appVersion, long appDate, String lastVersion, long lastDate) {
        StringBuilder sbLevel = new StringBuilder(getContext().getString(R.string.Your_version_X_from_Y,
                appVersion,
                new SimpleDateFormat("d.M.y", Locale.getDefault()).format(appDate))
        ).append("\n").append(
                getContext().getString(R.string.Latest_version_X_from_Y, TextUtils.isEmpty(lastVersion) ? "?" : lastVersion,
                        lastDate > 0 ? new SimpleDateFormat("d.M.y", Locale.getDefault()).format(lastDate) : "?")
        );


        // set tab stop
        int tabStop = (int) (getContext().getResources().getDisplayMetrics().densityDpi / 160f * 132f);

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(getContext().getString(R.string.Click_to_refresh_)).append("\n\n");
        SpannableString spannableString = new SpannableString(sbLevel.toString());
        spannableString.setSpan(new ForegroundColorSpan(BLUE), 0, spannableString.length(), 0);
        // tabStop is 132 dp converted to pixels: a densityDpi of 480 gives 480 / 160 * 132 = 396.
        spannableString.setSpan(new TabStopSpan.Standard(tabStop), 0, spannableString.length(), 0);

        ssb.append(spannableString);
        return ssb;
    }

    /**
     * Compares versions part by part as numbers, so 1.10 is newer than 1.9.
     */
    private static int compareVersions(String version, String other) {
        // Non-digits are stripped from each part and missing parts count as 0, so "1.2" equals
        // "1.2.0" and "1.10b" beats "1.9" because 10 > 9.
        String[] a = version.split("\\."), b = other.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            String x = i < a.length ? a[i].replaceAll("\\D", "") : "";
            String y = i < b.length ? b[i].replaceAll("\\D", "") : "";
            int result = Long.compare(x.isEmpty() ? 0 : Long.parseLong(x), y.isEmpty() ? 0 : Long.parseLong(y));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private void showDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(R.string.App_update)
                .setPositiveButton(R.string.OK, null);

        // Unlicensed users get only the server message, with no version check.
        if (licenseLevel > 0) {

            // split is called on lastAppVersion, so a null value throws here; onPostExecute
            // catches it and no dialog appears.
            int result = compareVersions(Utils.getAppVersion(getContext()), lastAppVersion);

            if (result >= 0) {
                message += " " + getContext().getString(R.string.Your_version_is_latest);
            } else {
                String lastDateStr = new SimpleDateFormat("d.M.y", Locale.getDefault()).format(lastAppDate);
                message += " " + getContext().getString(R.string.New_version_is_available, lastAppVersion, lastDateStr);

                // The update is blocked when the allowance ends on or before the latest release
                // date. With allowedUpdate at 0, this is always the case.
                if (allowedUpdate <= lastAppDate) {
                    String allowedUpdateDateStr = new SimpleDateFormat("d.M.y", Locale.getDefault()).format(allowedUpdate);
                    message += " " + getContext().getString(R.string.Version_not_allowed, allowedUpdateDateStr);
                } else {
                    // Replaces the OK button with Download and adds Cancel, so the user can only
                    // start the download from this branch.
                    builder
                            .setNegativeButton(R.string.Cancel, null)
                            .setPositiveButton(R.string.Download,
                                    (dialog, which) -> downloadAndInstall(lastAppUrl));
                }
            }
        }
        builder.setMessage(message)
                .create()
                .show();
    }

    private void downloadAndInstall(String link) {
        // The file is named after the last path segment of the URL in the public Downloads folder,
        // so a URL ending in app.apk saves Downloads/app.apk.
        String fname = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + Uri.parse(link).getLastPathSegment();
        new TaskLongOperation(getContext(), R.string.App_update) {
            @Override
            protected String doInBackground(String... strings) {
                try {
                    // Download progress is passed to publishProgress, which TaskLongOperation
                    // handles.
                    new SoapCommunicator().download(link, fname, s -> publishProgress(s));
                } catch (Exception e) {
                    return EkasaUpdatePreference.this.getContext().getString(R.string.Error_occured_) + "\n\n" + e.getMessage();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // A null result means the download succeeded; an error string is left for
                // TaskLongOperation to handle and skips installing.
                if (result == null) {
                    install(fname);
                }
            }
        }
                .execute();
    }

    private void install(String fileName) {
        Uri apkUri;
        // From Android N, exposing a file URI to another app throws FileUriExposedException, so a
        // FileProvider content URI is used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            apkUri = FileProvider.getUriForFile(
                    getContext(),
                    getContext().getString(R.string.file_provider_authority_elio),
                    new File(fileName));
        } else {
            apkUri = Uri.fromFile(new File(fileName));
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Grants the installer read access to the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");

        try{
            getContext().startActivity(intent);
        }  catch (Exception e) {
            // A missing installer activity or a rejected URI is reported in a warning dialog
            // instead of crashing.
            Utils.showDialogOK(getContext(), getContext().getString(R.string.Warning), e.getMessage());
        }
    }


    /**
     * Same flow as the license preference's task, except that the result ends in showDialog, which
     * compares versions.
     */
    private class LicenseTask extends AsyncTask<String, Integer, String> {
        final static String TAG_FRAGMENT = "dialogProgress";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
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
                persistString(license);
                // Refreshes the cached version fields before onPostExecute calls showDialog.
                summary = createSummary();
                result = new JSONObject(license).getString("message");
            } catch (Exception e) {
                result = getContext().getString(R.string.License_check_failed) + "\n\n" + e.getMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            setSummary(summary);

            FragmentManager fm = ((Activity) getContext()).getFragmentManager();
            DialogFragmentProgress f = (DialogFragmentProgress) fm.findFragmentByTag(TAG_FRAGMENT);
            fm.beginTransaction().remove(f).commitAllowingStateLoss();
            try {
                // Any exception from showDialog, such as a null version, is only printed, and the
                // orientation is still unlocked below.
                showDialog(result);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Utils.unlockScreenOrientation((Activity) getContext());
        }
    }
}
