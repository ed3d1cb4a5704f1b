/*
 * Holds a service reply from requestService. ReplyParser fills these fields by element name and
 * leaves the rest null.
 */
package server;

/**
 * A service as the licence server sends it. Its fields are filled as the reply is parsed.
 */
public class Service2 {
    String serviceId;
    String serviceName;
    String serviceKey;

    public String getServiceId() {
        return serviceId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getServiceKey() {
        return serviceKey;
    }
}
