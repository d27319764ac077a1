/*
 * Static helpers shared across the library. They size QR codes for the screen and render them to
 * bitmaps, turn bitmaps into PNG data URIs for HTML receipts, and parse and format dates. They
 * also toggle fullscreen, compute MD5 hex digests, give random ints, sleep, and check whether
 * packages are installed. Every date method builds its own SimpleDateFormat, since that class is
 * not thread-safe. The formatters use the device time zone, while the parser reads UTC.
 */
package sk.meldelor.qrpay_lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class Utils {

    private static Random rnd = new Random();

    /**
     * The size is 75% of the shorter screen side, with a floor of 256. A 1080x1920 screen gives
     * 810, and a 320x480 screen gives 240, which is raised to 256.
     */
    public static int calculateQrSize(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        // Veľkosť QR kódu: 75% menšej strany obrazovky
        int qrSize = (int) (Math.min(screenHeight, screenWidth) * 0.75f);

        // Minimálna veľkosť
        int minSize = 256;

        int result = Math.max(minSize, qrSize);
        return result;
    }

    /**
     * The dimensions are read back from the matrix rather than taken from width and height. Set
     * modules become opaque black and the rest opaque white, stored row-major.
     */
    public static Bitmap encodeAsBitmap(String contentToEncode, int width, int height) throws WriterException {
        BitMatrix result = new MultiFormatWriter().encode(contentToEncode,
                BarcodeFormat.QR_CODE, width, height, null);
        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Enabling sets the immersive sticky flag set. Disabling keeps only LAYOUT_STABLE and clears
     * all the other flags.
     */
    public static void enableFullScreen(Activity view, boolean enabled) {
        View decorView = view.getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        if(enabled) decorView.setSystemUiVisibility(uiOptions);
        else decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    public static String md5(String in) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.update(in.getBytes("UTF-8"));
        byte[] messageDigest = digest.digest();
        // Signum 1 makes the digest a positive number. %032x pads leading zeros, so the result is
        // always 32 hex characters.
        BigInteger number = new BigInteger(1, messageDigest);
        return String.format("%032x", number);
    }

    public static int rnd(int max) {
        // A max of zero throws ArithmeticException from the modulo.
        return Math.abs(rnd.nextInt()) % max;
    }

    /**
     * An interrupt ends the wait early, and the caller is not told.
     */
    public static void sleep(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Parsing is strict: the input needs exactly the milliseconds and a literal Z, and
     * out-of-range fields are rejected. Failures are rethrown as IllegalArgumentException carrying
     * the input.
     */
    public static long parseIsoDateToMillis(String dateStr) {
        // Formát ISO8601 s milisekundami a zónou 'Z' (UTC)
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
        sdf.setLenient(false);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date date = sdf.parse(dateStr);
            return date.getTime(); // vráti čas ako epoch millis
        } catch (ParseException e) {
            e.printStackTrace();
            throw new IllegalArgumentException("Chyba při parsování datumu: " + dateStr, e);
        }
    }

    public static String getDateAsString(long milis) {
        SimpleDateFormat sdf = new SimpleDateFormat("d.M.yyyy", Locale.getDefault());
        return sdf.format(new Date(milis));
    }

    public static String getDatetimeAsString(long milis) {
        SimpleDateFormat sdf = new SimpleDateFormat("d.M.yyyy H:mm:ss", Locale.getDefault());
        return sdf.format(new Date(milis));
    }

    /**
     * Gives a 12-digit year-to-minute stamp. The 10 variant below drops the century, giving 10
     * digits.
     */
    public static String getTimestampAsString(long milis) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm", Locale.getDefault());
        return sdf.format(new Date(milis));
    }

    public static String getTimestampAsString10(long milis) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmm", Locale.getDefault());
        return sdf.format(new Date(milis));
    }

    public static String bmpToPngDataUri(Bitmap bmp) {
        // A null bitmap gives null, which makes composeReceiptHtml leave out the image.
        if (bmp == null) return null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] bytes = baos.toByteArray();
        // NO_WRAP keeps the base64 on one line, so the URI stays unbroken inside the src
        // attribute.
        return "data:image/png;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        // Any exception, such as a package not being found, yields false.
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isEkasaInstalled(Context context) {
        // Returns true if either of the two fixed packages is installed. The second is checked
        // only when the first is absent.
        return isPackageInstalled(context, "sk.meldelor.ekasa.elio") ||
                isPackageInstalled(context, "cz.meldelor.eet.elio");
    }

}
