/*
 * Holds a device reply that ReplyParser fills by reflection, each element matching a field name
 * regardless of case. Fields with no element keep null or 0.
 */
package response;

/**
 * The licence server's reply to a device inquiry or validation: the device id it knows the device
 * by, with its revision, alias and the id added for the device's other app, or an error code whose
 * low 16 bits name the error. Its fields are filled as the reply is parsed.
 */
public class DeviceInfo {
    int errorCode;
    String deviceId;
    String revision;
    String alias;
    String addedDeviceId;

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * True for any non-zero code, so a reply without an errorcode element counts as success.
     */
    public boolean hasError() {
        return errorCode != 0;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getRevision() {
        return revision;
    }

    public String getAlias() {
        return alias;
    }

    public String getAddedDeviceId() {
        return addedDeviceId;
    }
}
