/*
 * Keeps the name of a Google account as a preference: the constructor shows the saved name as the
 * summary, createAccountIntent opens the system account chooser limited to Google accounts, and
 * setValue saves the picked name and shows it.
 */
package cz.calnora.preference;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * Ucet Gmail, ze ktereho se posilaji uctenky a uzaverky.
 */
public class AccountPreference extends Preference {

    public AccountPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSummary(getPersistedString(""));
    }

    public Intent createAccountIntent() {
        return AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null);
    }

    public void setValue(String account) {
        persistString(account);
        setSummary(account);
    }
}
