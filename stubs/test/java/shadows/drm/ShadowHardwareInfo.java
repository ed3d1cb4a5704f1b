package shadows.drm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.ralbedor.android.vallerex.license.licenseFolder.HardwareInfo;
import jp.co.ralbedor.android.vallerex.monitor.MonitorData;

/**
 * Stand-in for the native hardware-info (HIF) file of HardwareInfo, which is made and read with
 * the maker's keys: it can be neither made nor read, so no hardware info is loaded.
 */
@Implements(HardwareInfo.class)
public class ShadowHardwareInfo {
    @Implementation
    protected int createHIFFileJni(String serviceId, String androidIdKey, byte[][] data, MonitorData monitorData) {
        return StandInFile.FAILED;
    }

    @Implementation
    protected int readHIFFileJni(byte[] data, long[] handle, MonitorData monitorData) {
        return StandInFile.FAILED;
    }

    @Implementation
    protected int getHardwareInfoJni(long handle, String[] license) {
        return StandInFile.FAILED;
    }

    @Implementation
    protected void unloadJni(long handle) {
    }
}
