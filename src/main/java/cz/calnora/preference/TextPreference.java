package cz.calnora.preference;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * Viceradkovy text (napr. obsah QR kodu na uctence).
 */
public class TextPreference extends EditTextPreference {

    public TextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
