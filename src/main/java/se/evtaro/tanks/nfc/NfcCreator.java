/*
 * Decides from the platform version whether NFC support is available and builds the wrapper,
 * returning null where it is not.
 */
package se.evtaro.tanks.nfc;

import android.app.Activity;
import android.os.Build;

public class NfcCreator {
    private static final int override = 10;
    public static boolean isSupported () {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static NfcWrapper createWrapper (Activity activity) {
        // Returns null for any version below Ice Cream Sandwich and also for SDK_INT equal to
        // override.
        if (Build.VERSION.SDK_INT == override || Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return null;
        }
        return new ICS_NfcWrapper(activity);
    }
}
