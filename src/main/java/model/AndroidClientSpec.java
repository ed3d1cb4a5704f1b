/*
 * Supplies the Android build attributes for a device request. The attributes shared by all schemes
 * come from the AndroidDevice through ClientSpec.
 */
package model;

import android.os.Build;

import jp.co.ralbedor.android.vallerex.license.model.device.AndroidDevice;

/**
 * An Android device (scheme AND): its attributes are the build's.
 */
public class AndroidClientSpec extends ClientSpec {
    public AndroidClientSpec(AndroidDevice device) {
        super(device);
    }

    /**
     * Every getter reads a static field of Build, so all instances report the same values whatever
     * device they wrap.
     */
    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getBrand() {
        return Build.BRAND;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getProduct() {
        return Build.PRODUCT;
    }

    public String getBoard() {
        return Build.BOARD;
    }

    public String getHardware() {
        return Build.HARDWARE;
    }

    public String getFingerprint() {
        return Build.FINGERPRINT;
    }
}
