package shadows.drm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.ralbedor.android.vallerex.license.licenseFolder.HardwareUniqueKey;
import jp.co.ralbedor.android.vallerex.monitor.MonitorData;

/**
 * Stand-in for the native hardware unique key (HUK) of HardwareUniqueKey, the key licence tokens
 * are read with, which is made from the maker's keys: it can be neither made nor read, so no key
 * is loaded.
 */
@Implements(HardwareUniqueKey.class)
public class ShadowHardwareUniqueKey {
    @Implementation
    protected int createHUKFileJni(byte[] keyBytes, String devId, int idType, byte[][] newHUKfile, MonitorData data) {
        return StandInFile.FAILED;
    }

    @Implementation
    protected int readHUKFileJni(byte[] keyBytes, byte[] file, String devId, long[] handle, MonitorData data) {
        return StandInFile.FAILED;
    }

    @Implementation
    protected int getUniqueKeyJni(long handle, String devId) {
        return StandInFile.FAILED;
    }

    @Implementation
    protected void unloadJni(long handle) {
    }
}
