/*
 * Values of the installation that are kept apart from the settings, so that resetting or
 * importing the settings leaves them alone (installationId).
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;

public class States {

    private static final String NAME = "states";

    public static String getString(Context ctx, String key) {
        return ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void putString(Context ctx, String key, String value) {
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
