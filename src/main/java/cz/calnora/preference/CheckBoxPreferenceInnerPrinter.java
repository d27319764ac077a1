/*
 * Checkbox preference for the device's built-in printer that shows the hardware family as its
 * summary and decides whether it can be toggled. It reads the hardware id from Configuration and
 * the license level from DataHelper once, in the constructor. It is enabled only when the hardware
 * is one of the listed models and license bit 0x4000 is set.
 */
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
        // Only bit 0x4000 matters here: a level of 0x4001 enables the checkbox, while 0x0001 or 0
        // leaves it disabled.
        boolean enabled = (licenseLevel & 0x4000) > 0;

        // Several hardware constants share one label, for example all three Sunmi ids show
        // "Sunmi".
        switch (hardware) {
            case Configuration.HARDWARE_WINTEC_IDT800:
            case Configuration.HARDWARE_WINTEC_ANYPOS100:
                setSummary("Wintec");
                break;
            case Configuration.HARDWARE_SUNMI_V1:
            case Configuration.HARDWARE_SUNMI_T1:
            case Configuration.HARDWARE_SUNMI:
                setSummary("Sunmi");
                break;
            case Configuration.HARDWARE_P2000:
                setSummary("P2000");
                break;
            case Configuration.HARDWARE_ZKC_OLDMODELS:
            case Configuration.HARDWARE_ZKC_5501:
                setSummary("ZKC");
                break;
            case Configuration.HARDWARE_ZONERICH:
                setSummary("Zonerich");
                break;
            case Configuration.HARDWARE_IMACHINE_A5:
            case Configuration.HARDWARE_IMACHINE_A15:
                setSummary("iMachine");
                break;
            case Configuration.HARDWARE_IMACHINE_A1:
                setSummary("iMachine");
                break;
            case Configuration.HARDWARE_TC:
                setSummary("TC");
                break;
            case Configuration.HARDWARE_ACLAS:
                setSummary("ACLAS");
                break;
            case Configuration.HARDWARE_TIANYU:
                setSummary("Tianyu");
                break;
            case Configuration.HARDWARE_TELPO:
                setSummary("Telpo");
                break;
            case Configuration.HARDWARE_Z108:
                setSummary("ZCS");
                break;
            case Configuration.HARDWARE_PAX:
                setSummary("PAX");
                break;
            case Configuration.HARDWARE_OBTATEC:
                setSummary("Obtatec");
                break;
            default:
                // no internal printer on this hardware
                setEnabled(false);
                // Returning early skips the license-based setEnabled below, so unlisted hardware
                // stays disabled whatever the license holds.
                return;
        }

        // Reached only for listed hardware, where the license bit alone decides whether the box
        // can be toggled.
        setEnabled(enabled);
    }
}
