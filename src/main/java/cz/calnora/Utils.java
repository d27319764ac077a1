/*
 * General helpers of the app: random numbers, system properties and streams.
 */
package cz.calnora;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

    public static int rnd(int max) {
        return sk.meldelor.qrpay_lib.Utils.rnd(max);
    }

    /**
     * Reads android.os.SystemProperties, which the SDK hides; null when it cannot be read.
     */
    public static String getAndroidOsSystemProperty(String key) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            return (String) c.getMethod("get", String.class).invoke(null, key);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean createFileFromInputStream(InputStream is, String path) {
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
            while ((n = is.read(buffer)) > 0) {
                os.write(buffer, 0, n);
            }
        } catch (Exception e) {
        }
        return os.toByteArray();
    }
}
