/*
 * Robolectric tests of the settings screen as it is opened from the main screen's menu.
 * `openSettings`, `openScreen`, `tap` and `waitFor` drive the header list, the preference screens
 * and the dialogs the way taps would. `openSettings` also stores the launch intent in
 * `settingsIntent`, which later steps reuse to build fresh settings activities and to hand a
 * result back to the main screen. The tests cover the headers and the restart result, the
 * certificate import, a refused licence refresh, and the logo and storage-folder pickers.
 */
package cz.calnora.eet.babisjevul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import standin.LicenseServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application ctx = RuntimeEnvironment.getApplication();
    private ActivityController<ActivityMain> main;
    private Intent settingsIntent;

    @Before
    public void setUp() {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("state", Configuration.STATE_CZ).apply();
        // The certificate test reads a .p12 file from external storage, so both storage
        // permissions are granted up front.
        Shadows.shadowOf(ctx).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = Robolectric.buildActivity(ActivityMain.class).setup();
    }

    /** The settings as the main screen's menu opens them. */
    private ActivityController<ActivitySettings> openSettings() {
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        settingsIntent = Shadows.shadowOf(main.get()).getNextStartedActivity();
        return Robolectric.buildActivity(ActivitySettings.class, settingsIntent).setup();
    }

    /** Opens the screen of the header at position, as a tap on the header list does. */
    private static PreferenceFragment openScreen(ActivitySettings settings, int position) {
        PreferenceActivity.Header header = (PreferenceActivity.Header) settings.getListAdapter().getItem(position);
        settings.onHeaderClick(header, position);
        // Idling commits the fragment transaction that the header click queued; without it no
        // PreferenceFragment is found and null is returned.
        ShadowLooper.idleMainLooper();
        for (Fragment fragment : settings.getFragmentManager().getFragments()) {
            if (fragment instanceof PreferenceFragment) {
                return (PreferenceFragment) fragment;
            }
        }
        return null;
    }

    /** Taps the row of the preference in the screen's list. */
    private static void tap(PreferenceFragment screen, String key) {
        ListView list = screen.getView().findViewById(android.R.id.list);
        Preference preference = screen.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError(key);
    }

    /**
     * Polls up to 200 × 50 ms = 10 s, idling each time so that posted background results can add
     * the fragment. On timeout it returns silently, and the caller's lookup of the tag then fails.
     */
    private static void waitFor(Activity activity, String tag) throws Exception {
        for (int i = 0; i < 200 && activity.getFragmentManager().findFragmentByTag(tag) == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void eachScreenOpensFromTheMenuAndAScreenSettingRebuildsTheMainScreen() {
        assertEquals(View.GONE, ActivityMainTest.field(main.get(), 0, R.id.editText_itemTax).getVisibility());
        ActivitySettings settings = openSettings().get();
        // Seven headers, one per key in the array below, in the same order.
        assertEquals(7, settings.getListAdapter().getCount());
        String[] keys = {"cardTerminalType", "apiUrl", "netPrinter", "certData", "identityChduFile", "qrString", "vats"};
        for (int i = 0; i < keys.length; i++) {
            // Each header is opened in a new settings activity, so the screens opened earlier do
            // not leave fragments behind; the key found proves which screen came up.
            assertNotNull(keys[i], openScreen(Robolectric.buildActivity(ActivitySettings.class, settingsIntent).setup().get(), i).findPreference(keys[i]));
        }

        PreferenceFragment screen = openScreen(settings, 0);
        tap(screen, "timeout"); // a dialog only: nothing changes, no restart
        // No result has been set yet, so the main screen would not be rebuilt.
        assertNull(Shadows.shadowOf(settings).getResultIntent());
        tap(screen, "isVatVisible");
        // The tax field was hidden before this, and one tap turns the VAT setting on.
        assertTrue(Configuration.isVatVisible(ctx));
        Intent result = Shadows.shadowOf(settings).getResultIntent();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(settings).getResultCode());

        assertTrue(result.getBooleanExtra("IS_RESTART_NEEDED", false));
        // Hands the settings result back to the main screen as if the settings had closed; the
        // restart flag makes it rebuild, which shows the tax field.
        Shadows.shadowOf(main.get()).receiveResult(settingsIntent, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, ActivityMainTest.field(main.get(), 0, R.id.editText_itemTax).getVisibility());
    }

    @Test
    public void importedProductionCertificateSetsItsDicAndHidesIt() throws Exception {
        // The password is stored before the import, so the certificate in the file can be opened.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("certPassword", "heslo1234").apply();
        // Copies the test certificate to external storage, where the file dialog below lists it.
        Files.copy(getClass().getResourceAsStream("/cz.p12"), new File(Environment.getExternalStorageDirectory(), "cz.p12").toPath());
        ActivityController<ActivitySettings> settings = openSettings();
        PreferenceFragment screen = openScreen(settings.get(), 3);
        assertNotNull(screen.findPreference("dic"));

        tap(screen, "certData");
        // The file chooser is the latest dialog, and its row named "cz.p12" is clicked.
        ListView files = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < files.getCount(); i++) {
            if (files.getItemAtPosition(i).equals("cz.p12")) {
                files.performItemClick(null, i, i);
            }
        }
        ShadowLooper.idleMainLooper();

        assertEquals("cz.p12", PreferenceManager.getDefaultSharedPreferences(ctx).getString("certName", ""));
        // The DIC now comes from the imported certificate.
        assertEquals("CZ12345678", Configuration.getDic(ctx));
        screen = openScreen(settings.get(), 3); // the settings were rebuilt for the new certificate
        assertNull(screen.findPreference("dic"));
        String summary = screen.findPreference("certData").getSummary().toString();
        assertTrue(summary, summary.startsWith("cz.p12") && summary.contains("EIČ      \tCZ12345678"));
    }

    @Test
    public void licenceRefreshShowsTheRefusalAndTheLevelStaysZero() throws Exception {
        LicenseServer server = new LicenseServer();
        System.setProperty("license.url", server.getUrl());
        try {
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("licenseCode", "K-1").apply();
            ActivitySettings settings = openSettings().get();
            PreferenceFragment screen = openScreen(settings, 4);
            assertNull(screen.findPreference("categoryLicense")); // its entries are always removed
            // The licence entries are the last group on the screen, and the update entry is the
            // last one in that group.
            PreferenceGroup licence = (PreferenceGroup) screen.getPreferenceScreen().getPreference(screen.getPreferenceScreen().getPreferenceCount() - 1);
            Preference update = licence.getPreference(licence.getPreferenceCount() - 1);
            // The view is built as a list would build it, before the summary is read.
            update.getView(null, null);
            // Version "1.0" with an empty second argument is the text the summary must contain.
            assertTrue(update.getSummary().toString(), update.getSummary().toString().contains(ctx.getString(R.string.Your_version_X_from_Y, "1.0", "")));
            tap(screen, "ekasaLicense");
            // The refusal dialog arrives asynchronously, so the test waits for its tag before
            // reading its message.
            waitFor(settings, "dialogOk");

            String message = ((DialogFragment) settings.getFragmentManager().findFragmentByTag("dialogOk")).getArguments().getString("message");
            assertTrue(message, message.startsWith("Licence refused") && message.contains("K-1"));
            assertTrue(Configuration.getEkasaLicense(ctx).contains("\"licenseLevel\":0"));
            assertEquals(0, DataHelper.getLicenseLevel(ctx));
        } finally {
            System.clearProperty("license.url");
            server.stop();
        }
        // a reply whose checksum does not match its level counts for nothing
        assertEquals(0, new ElioLicense("{\"licenseLevel\":16384,\"checkSum\":\"0123456789abcdef0123456789abcdef\"}",
                "", "", "", "", "K-1", "").info.level);
    }

    @Test
    public void receiptLogoAndStoragePathAreChosen() throws Exception {
        ActivitySettings settings = openSettings().get();
        PreferenceFragment screen = openScreen(settings, 5);
        tap(screen, "receiptLogo");
        assertEquals(Intent.ACTION_PICK, Shadows.shadowOf(settings).getNextStartedActivity().getAction());
        // A 4:1 image of 800 × 200 is served from a content URI as if picked from the gallery; the
        // summary below expects it stored at 384 × 96, which keeps the same 4:1 ratio.
        Bitmap image = Bitmap.createBitmap(800, 200, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/1");
        Shadows.shadowOf(ctx.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        // Request code 1 is the one that this test answers for the logo pick.
        screen.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(uri));
        // Polls up to 100 × 50 ms = 5 s until the logo has been saved, idling so that posted work
        // runs.
        for (int i = 0; i < 100 && Configuration.getLogo(ctx).isEmpty(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("384 × 96 px", screen.findPreference("receiptLogo").getSummary());

        screen = openScreen(settings, 1);
        tap(screen, "storagePath");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, Shadows.shadowOf(settings).getNextStartedActivity().getAction());
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AUctenky");
        // Request code 4 answers the folder pick, with read and write grant flags on the tree URI.
        screen.onActivityResult(4, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        // The stored storage path is the tree URI string exactly as it was picked.
        assertEquals(tree.toString(), Configuration.getStoragePath(ctx, false));
    }
}
