/*
 * Preference for the directory where files are saved. The summary starts as the path from
 * Configuration.getStoragePath, and setValue stores the chosen directory URI as text and shows it.
 */
package cz.calnora.preference;

import android.content.Context;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import cz.calnora.eet.babisjevul.Configuration;

/**
 * Adresar pro ukladane soubory; zvoleny adresar se pouzije misto korene uloziste.
 */
public class StoragePathPreference extends Preference {

    public StoragePathPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSummary(Configuration.getStoragePath(context, false));
    }

    public void setValue(Uri uri) {
        persistString(uri.toString());
        // Also records under isUserStoragePath, in the default shared preferences, that the user
        // picked a directory.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("isUserStoragePath", true).apply();
        setSummary(uri.toString());
    }
}
