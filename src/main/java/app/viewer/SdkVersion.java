/*
 * isAfterApi34 is true only on API 35 and later, strictly above 34.
 */
package app.viewer;

import android.os.Build;

public abstract class SdkVersion {
    public static boolean isAfterApi34() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }
}
