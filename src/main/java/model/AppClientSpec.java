/*
 * Gives a device request the id and subscheme of an AppDefinedDevice.
 */
package model;

import jp.co.ralbedor.android.vallerex.license.model.device.AppDefinedDevice;

/**
 * A device the app defines (scheme APP): its id, and its subscheme as the key of that id.
 */
public class AppClientSpec extends ClientSpec {
    /**
     * Kept with its own type because the base class's device field is private and typed only as
     * LicenseeDevice.
     */
    private final AppDefinedDevice device;

    public AppClientSpec(AppDefinedDevice device) {
        super(device);
        this.device = device;
    }

    public String getAppId() {
        return device.getId();
    }

    public String getAppKey() {
        return device.getSubscheme();
    }
}
