/*
 * Builds and ties together the licence parts of one service id. The constructor creates them in
 * order and hands this context to the licence and content stores, so those stores can reach the
 * device manager, the policy store and each other through its public fields. It also keeps content
 * info for each content id.
 */
package service;

import java.util.HashMap;
import java.util.Map;

import app.license.ContentRegistry;
import app.license.DeviceManager;
import app.license.DeviceManagerFactory;
import app.license.LicenseManager;
import app.license.PolicyStore;
import content.ContentInfo;

/**
 * The licence code of one service, as its parts reach each other: the service's device manager,
 * its policy, licence and content stores, and the content info of the capsules opened for it.
 */
public class AppContext {
    public final DeviceManager deviceManager;
    public final PolicyStore policyStore;
    public final LicenseManager licenseStore;
    public final ContentRegistry contentStore;
    private final String serviceId;
    /**
     * A second setContentInfo for the same id replaces the first, and getContentInfo gives null
     * for an id never set.
     */
    private final Map<String, ContentInfo> contentInfos = new HashMap<String, ContentInfo>();

    public AppContext(String serviceId) {
        this.serviceId = serviceId;
        // The factory built for this service id decides which device manager the service gets.
        deviceManager = new DeviceManagerFactory(serviceId).createDeviceManager();
        policyStore = new PolicyStore(serviceId);
        licenseStore = new LicenseManager();
        licenseStore.setContext(this);
        contentStore = new ContentRegistry();
        contentStore.setService(this);
    }

    public String getServiceId() {
        return serviceId;
    }

    public ContentInfo getContentInfo(String contentId) {
        return contentInfos.get(contentId);
    }

    public void setContentInfo(String contentId, ContentInfo contentInfo) {
        contentInfos.put(contentId, contentInfo);
    }
}
