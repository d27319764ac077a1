/*
 * General helpers of the app: random numbers, system properties, streams, files, dialogs, mail and
 * the screen orientation.
 */
package cz.calnora;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.text.Html;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import cz.calnora.eet.babisjevul.Configuration;
import cz.calnora.eet.babisjevul.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers used across the app; the only shared state is lastResult, which saveFile writes
 * and the caller reads afterwards to show the user. rnd, md5 and sleep pass straight through to
 * the qrpay_lib Utils. The rest wrap platform APIs: reflection for a hidden system property,
 * copying streams, date text with fixed patterns in the device's default time zone, AlertDialog,
 * and ACTION_SEND intents whose file attachments are shared through FileProvider.
 */
public class Utils {

    /**
     * saveFile picks the file extension from these types: JSON gives ".json", XML gives ".xml",
     * and any other value, including null, gives ".txt".
     */
    public static final String MIME_TXT = "text/plain";
    public static final String MIME_JSON = "application/json";
    public static final String MIME_XML = "text/xml";

    /**
     * Zprava o vysledku posledniho saveFile pro uzivatele.
     */
    public static String lastResult;

    /**
     * Delegates to the helper of the same name in qrpay_lib, so both parts of the app draw from
     * one source.
     */
    public static int rnd(int max) {
        return sk.meldelor.qrpay_lib.Utils.rnd(max);
    }

    /**
     * Reads android.os.SystemProperties, which the SDK hides; null when it cannot be read.
     */
    public static String getAndroidOsSystemProperty(String key) {
        // The SDK does not expose this class, so it is looked up by name and its static get method
        // is invoked with a null receiver; any failure, such as a missing class or method or
        // denied access, ends in the catch and returns null.
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            return (String) c.getMethod("get", String.class).invoke(null, key);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean createFileFromInputStream(InputStream is, String path) {
        // The whole stream is read into memory before anything is written. False means only that
        // the file could not be opened or written. A read error is not reported here, because
        // convertStreamToByteArray swallows it and the bytes read so far are written and true is
        // returned.
        try (OutputStream os = new FileOutputStream(path)) {
            os.write(convertStreamToByteArray(is));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static byte[] convertStreamToByteArray(InputStream is) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int n;
            // The loop stops on -1 (end of stream) or on a read of 0 bytes. An exception also ends
            // it and the bytes gathered so far are returned. The stream is not closed here; the
            // caller keeps it.
            while ((n = is.read(buffer)) > 0) {
                os.write(buffer, 0, n);
            }
        } catch (Exception e) {
        }
        return os.toByteArray();
    }

    public static String md5(String s) throws Exception {
        return sk.meldelor.qrpay_lib.Utils.md5(s);
    }

    public static void sleep(int millis) {
        sk.meldelor.qrpay_lib.Utils.sleep(millis);
    }

    public static String getAppVersion(Context ctx) {
        try {
            // Returns an empty string when the package info cannot be read, so callers can show
            // the result without a null check.
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static void lockScreenOrientation(Activity activity) {
        // LOCKED keeps whatever orientation the screen has now; unlockScreenOrientation hands the
        // choice back to the system.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    public static void unlockScreenOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public static void showDialogOK(Context ctx, String title, String message) {
        new AlertDialog.Builder(ctx).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    public static String stripHtml(String html) {
        // Null gives an empty string. Otherwise the tags are dropped and entities are decoded to
        // plain text.
        return html == null ? "" : Html.fromHtml(html).toString();
    }

    /**
     * Casove razitko do nazvu souboru, napr. 20250315_114147.
     */
    public static String getFileTimestamp(long millis) {
        // Locale.US keeps the digits in ASCII whatever the device language; the time zone is the
        // device default.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(millis));
    }

    public static String getDateAsString(long millis) {
        // Day and month have no leading zeros, so the result varies in length;
        // getDatetimeAsFixedString is the fixed-width form.
        return new SimpleDateFormat("d.M.yyyy", Locale.US).format(new Date(millis));
    }

    public static String getDatetimeAsStringWithoutSeconds(long millis) {
        return new SimpleDateFormat("d.M.yyyy H:mm", Locale.US).format(new Date(millis));
    }

    /**
     * Datum a cas z textu "d.M.yyyy H:mm"; 0 pro text, ktery datum neni.
     */
    public static long getDatetimeAsLong(String datetime) {
        try {
            // Uses the same pattern as getDatetimeAsStringWithoutSeconds, so its output can be
            // read back. SimpleDateFormat is lenient by default, so out-of-range fields roll over
            // rather than fail; only text that does not parse gives 0.
            return new SimpleDateFormat("d.M.yyyy H:mm", Locale.US).parse(datetime).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getDatetimeAsFixedString(long millis) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US).format(new Date(millis));
    }

    /**
     * Ulozi text do souboru name s priponou podle MIME typu, do adresare nebo do stromu content: URI.
     * Vysledek je v lastResult.
     */
    public static void saveFile(Context ctx, String path, String name, String mime, String data) {
        // The extension is added to the name, for example "export" with MIME_XML becomes
        // "export.xml".
        String fileName = name + (MIME_JSON.equals(mime) ? ".json" : MIME_XML.equals(mime) ? ".xml" : ".txt");
        try {
            OutputStream os;
            if (path.startsWith("content:")) {
                // A content: path is a document tree the user granted, and the file is created
                // inside it through the content resolver. A null tree, file or stream fails on use
                // and ends in the catch with an error message.
                DocumentFile dir = DocumentFile.fromTreeUri(ctx, Uri.parse(path));
                os = ctx.getContentResolver().openOutputStream(dir.createFile(mime, fileName).getUri());
            } else {
                // Any other path is taken as a plain directory; an existing file of the same name
                // is overwritten.
                os = new FileOutputStream(new File(path, fileName));
            }
            // Both branches yield a raw stream, and this block closes it whichever branch opened
            // it.
            try (OutputStream out = os) {
                // String.valueOf makes null data write the text "null" instead of failing.
                out.write(String.valueOf(data).getBytes(StandardCharsets.UTF_8));
            }
            // The message joins path and file name the same way for a tree URI as for a directory.
            lastResult = "Uloženo do " + path + "/" + fileName;
        } catch (Exception e) {
            lastResult = "Chyba při ukládání " + fileName + ":\n" + e.getLocalizedMessage();
        }
    }

    /**
     * Sdili text jako PDF (fileName v adresari souboru aplikace) se zpravou msg.
     */
    public static void sharePdf(Activity activity, String title, String msg, String text, String fileName, int fontSize) {
        // The PDF goes into the app's external files directory under the given name, so sharing
        // again with the same name replaces the earlier file.
        String path = activity.getExternalFilesDir(null) + "/" + fileName;
        // The line length comes from the settings and the font size from the caller; the PDF must
        // exist before sendTo builds the attachment URI.
        new PdfCreator().createFile(path, text, false, null, Configuration.getLineLength(activity), fontSize);
        // No recipient is passed, so the user picks one in the chosen app.
        sendTo(activity, null, title, msg, path);
    }

    public static void shareText(Activity activity, String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(MIME_TXT);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, title));
    }

    public static void sendTo(Context ctx, String email, String subject, String text, String attachPath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The type is always PDF, even when no attachment is given.
        intent.setType("application/pdf");
        // A recipient is added only for a non-empty address.
        if (email != null && !email.isEmpty()) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (attachPath != null) {
            // The file is offered as a content URI from the FileProvider whose authority is in
            // resources; the read-permission flag lets the receiving app open it.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ctx,
                    ctx.getString(R.string.file_provider_authority_elio), new File(attachPath)));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        ctx.startActivity(Intent.createChooser(intent, subject));
    }
}
