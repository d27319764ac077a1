/*
 * Checks storage access for the preference screens: both reading and writing external storage must
 * be granted for the check to pass.
 */
package cz.calnora.preference;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

class PreferenceHelper {

    /**
     * Pokud chybi pravo cteni nebo zapisu uloziste, zazada o nej a vrati false.
     */
    static boolean isStoragePermissionsGranted(Activity activity, int requestCode) {
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                // On the first missing permission it requests both at once. The answer arrives
                // later in the activity's onRequestPermissionsResult under requestCode, so a
                // caller that got false continues from there.
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return false;
            }
        }
        return true;
    }
}
