/*
 * Builds the plain XML body of a service request: a reqbody root with an authid element and a
 * serviceinfo element. toXml calls getServiceInfo, so a subclass that overrides that method
 * replaces the serviceinfo content and keeps the envelope.
 */
package protocol;

import vallerex.support.TextUtils2;

/**
 * The body of a licence server request, before it is encrypted. This base is the body of a
 * service request, which names only the service; the licence and device requests extend it.
 */
public class RequestBody {
    private String serverName;

    /**
     * The service the request is for, as the licence server knows it (its service id).
     */
    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    /**
     * With no server name set, serverName is null and is passed to xmlElement as it is.
     */
    public String getServiceInfo() {
        return TextUtils2.xmlElement("serviceid", serverName);
    }

    public String toXml() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><reqbody>" + TextUtils2.xmlElement("authid", "YOUR_AUTH_ID")
                + TextUtils2.xmlElement("serviceinfo", getServiceInfo()) + "</reqbody>";
    }
}
