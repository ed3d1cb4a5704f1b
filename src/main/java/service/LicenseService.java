/*
 * Puts the user's credentials into every licence request and sends the requests through the
 * licence manager. It then saves the policies and contents of the reply, and restores and saves
 * the content. Only if the content store then accepts a licence for the content are the reply's
 * items handed to the manager for confirmation. The AppContext supplies both the manager (its
 * licenseStore) and the policy and content stores, so all of these steps work on that one
 * context's state.
 */
package service;

import java.util.Iterator;
import java.util.List;

import app.license.LicenseManager;
import response.LicenseInfo;
import server.License2;
import vallerex.core.ValleRexException;

/**
 * Gets a content's licence from the licence server for the licence dialogs, with the credentials
 * the user gives; manager, the service's licence manager, confirms it with the user.
 */
public class LicenseService {
    public final LicenseManager manager;
    private final AppContext context;

    public LicenseService(AppContext context) {
        this.context = context;
        manager = context.licenseStore;
    }

    /**
     * Asks for the licences (License2 items of the content, one per policy) with the licence id,
     * or the user id and password, and keeps the policies, content and licence the server issues.
     * True when the content then holds a licence that passes its check; the licence's
     * confirmation is then ready for manager.runDialog.
     */
    public boolean checkLicense(String contentId, String licenseId, List licenses, String userId, String password)
            throws ValleRexException {
        // Every item gets the same three credentials, overwriting any it held; an empty list sets
        // nothing and is passed on as it is.
        for (Iterator it = licenses.iterator(); it.hasNext();) {
            License2 item = (License2) it.next();
            item.setLicenseId(licenseId);
            item.setUserId(userId);
            item.setPassword(password);
        }
        LicenseInfo reply = manager.requestLicenses(licenses, false);
        context.policyStore.savePolicies(reply.getPolicies());
        context.contentStore.addMissingContents(reply.getContents());
        manager.restoreLicense(contentId);
        context.contentStore.saveContent(contentId);
        // The policies and contents are saved before this check, so they stay stored even when the
        // method returns false.
        if (!context.contentStore.acquireLicense(contentId, null, true)) {
            return false;
        }
        manager.confirmLicense(reply.getItems(), contentId, null);
        return true;
    }
}
