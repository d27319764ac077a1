/*
 * Stand-in for the camera code scanner (a device): instead of reading the camera it gives back
 * the text that a scan of the code gives, taken from the system property scanner.code, as the
 * extra "code". Without that property the scan is cancelled.
 */
package cz.calnora.eet.babisjevul;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ActivityBarcodeScanner extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String code = System.getProperty("scanner.code");
        if (code != null) {
            setResult(RESULT_OK, new Intent().putExtra("code", code));
        }
        finish();
    }
}
