/*
 * Turns a LicenseeDevice into the attributes a device request sends. Each getter asks the wrapped
 * device on every call, and nothing is stored here. Subclasses add their scheme's attributes and
 * must pass their device to this constructor.
 */
package model;

import jp.co.ralbedor.android.vallerex.license.model.device.LicenseeDevice;

/**
 * A device as a device request describes it to the licence server: the app and library it runs,
 * its scheme, and the id, revision and alias the server gave it. The scheme's own attributes come
 * from the subclass for it.
 */
public abstract class ClientSpec {
    private final LicenseeDevice device;

    protected ClientSpec(LicenseeDevice device) {
        this.device = device;
    }

    public String getScheme() {
        return device.getScheme();
    }

    public String getAppName() {
        return device.getAppName();
    }

    /**
     * The version sent here is the device's version name; the version number comes from
     * getAppVerNum below.
     */
    public String getAppVersion() {
        return device.getAppVerName();
    }

    public String getAppVersionNumber() {
        return device.getAppVerNum();
    }

    public String getLibraryName() {
        return device.getLibName();
    }

    public String getLibraryVersion() {
        return device.getLibVersion();
    }

    public String getAlias() {
        return device.getAlias();
    }

    public String getDeviceId() {
        return device.getDeviceId();
    }

    /**
     * Read from the device's getRevision; it belongs with the device id above.
     */
    public String getDeviceRevision() {
        return device.getRevision();
    }
}
