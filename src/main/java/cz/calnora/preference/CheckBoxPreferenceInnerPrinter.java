package cz.calnora.preference;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import cz.calnora.eet.babisjevul.Configuration;
import cz.calnora.eet.babisjevul.DataHelper;

public class CheckBoxPreferenceInnerPrinter extends CheckBoxPreference {
    public CheckBoxPreferenceInnerPrinter(Context context, AttributeSet attrs) {
        super(context, attrs);
        int hardware = Configuration.getHardware();
        int licenseLevel = DataHelper.getLicenseLevel(context);
        boolean enabled = (licenseLevel & 0x4000) > 0;

        switch (hardware) {
            case 1:
            case 2:
                setSummary("Wintec");
                break;
            case 3:
            case 4:
            case 5:
                setSummary("Sunmi");
                break;
            case 6:
                setSummary("P2000");
                break;
            case 7:
            case 8:
                setSummary("ZKC");
                break;
            case 9:
                setSummary("Zonerich");
                break;
            case 10:
            case 11:
                setSummary("iMachine");
                break;
            case 103:
                setSummary("iMachine");
                break;
            case 12:
                setSummary("TC");
                break;
            case 13:
                setSummary("ACLAS");
                break;
            case 14:
                setSummary("Tianyu");
                break;
            case 15:
                setSummary("Telpo");
                break;
            case 17:
                setSummary("ZCS");
                break;
            case 18:
                setSummary("PAX");
                break;
            case 19:
                setSummary("Obtatec");
                break;
            default:
                // no internal printer on this hardware
                setEnabled(false);
                return;
        }

        setEnabled(enabled);
    }
}
