/*
 * Builds its own AppContext and LicenseService for one service id and sends every licence step of
 * a capsule through them. getFileInfo yields the service key, and setContent records the content's
 * flags together with the capsule's service info and name. The password, licence-request,
 * licence-check and licence-info calls then read that recorded state. setContent must run before
 * requestPassword and requestLicense, because serviceInfo and contentName stay null until it does.
 * close ends every licence the manager started.
 */
package session;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import app.license.ui.LicenseCallback;
import app.license.ui.LicenseDialogs;
import app.license.ui.LicenseListener;
import app.license.ui.PasswordVerifier;
import flags.ContentInfo;
import flags.FileInfoFlags;
import jp.co.ralbedor.android.vallerex.capsule.CapsuleServiceInfo;
import jp.co.ralbedor.android.vallerex.crypto.CryptoJni;
import jp.co.ralbedor.android.vallerex.license.licenseFolder.CypherFile;
import jp.co.ralbedor.android.vallerex.license.model.Service;
import server.License2;
import server.LicenseServerClient;
import server.Service2;
import service.AppContext;
import service.LicenseService;
import storage.FileType;
import vallerex.core.ValleRexException;
import vallerex.support.MessageBundle;
import vallerex.support.TextUtils2;

/**
 * The licence side of one capsule of a service: what CapsuleContent asks for once the capsule has
 * passed the access-code check. It joins the capsule to the service's licence code: the service
 * key, the password and licence dialogs (LicenseDialogs), the licences the content store holds and
 * the licence manager that starts and ends their use.
 */
public class CapsuleSession {
    private final String serviceId;
    private final AppContext context;
    private final LicenseService licenseService;
    private CapsuleServiceInfo serviceInfo;
    private String contentName;

    /**
     * serverInfo is the licence server the capsule names (its service info string 4): the
     * session reaches the licence server at the address of its setting instead
     * (LicenseServerClient).
     */
    public CapsuleSession(String serviceId, String serverInfo) {
        this.serviceId = serviceId;
        // The context is made from the service id alone, and the licence service built next takes
        // its manager from this same context.
        context = new AppContext(serviceId);
        licenseService = new LicenseService(context);
    }

    /**
     * The service key an online capsule's file info is read with: from the service file, else
     * from the licence server, whose service is then kept.
     */
    public byte[] getFileInfo() throws ValleRexException {
        Service service = new Service();
        service.setServiceId(serviceId);
        CypherFile file = new CypherFile(FileType.SERVICE_FILE);
        file.setDataSource(service);
        // A missing file short-circuits before readFile; a file that exists but does not read also
        // falls through to the server request.
        if (!file.isExist() || !file.readFile()) {
            // Sixteen fresh random bytes go with each request, made anew on every call.
            Service2 item = LicenseServerClient.getInstance().requestService(serviceId,
                    new CryptoJni().createCryptoRandomBytes(16));
            // A null reply, or one without a service key, raises 508 before anything is written,
            // so no service file is saved from it.
            if (item == null || item.getServiceKey() == null) {
                throw new ValleRexException(508, MessageBundle.getMessage("LI_COMM_INVALID_SERVER_RESPONSE"));
            }
            service = new Service(item);
            // The file is reset and given the server's service before saving, so once the save
            // succeeds a later call reads the key from the file and skips the server.
            file.setNewFile();
            file.setDataSource(service);
            file.saveFile();
        }
        // The service key is held as hex text and is returned as bytes.
        return TextUtils2.fromHex(service.getServiceKey());
    }

    /**
     * An offline capsule's content comes without file info flags: it asks for no licence.
     */
    public void setContent(String contentId, CapsuleServiceInfo serviceInfo, ContentInfo footer,
            FileInfoFlags fileInfoFlags, int separatorLength, int licenseLength, String contentName) {
        this.serviceInfo = serviceInfo;
        this.contentName = contentName;
        // content.ContentInfo here is the content package's class, not the flags.ContentInfo
        // footer type; null flags become FileInfoFlags(0), so the content info always has flags.
        context.setContentInfo(contentId, new content.ContentInfo(
                fileInfoFlags != null ? fileInfoFlags : new FileInfoFlags(0)));
    }

    public void requestPassword(String contentId, PasswordVerifier verifier, Activity activity) {
        LicenseDialogs.launchPasswordDialog(serviceInfo, context.getContentInfo(contentId), verifier, activity);
    }

    public boolean hasLicense(String contentId, List<String> policies) throws ValleRexException {
        // This is the same store call as getLicense, but with false as the last argument and no
        // exception, so it gives a plain yes or no.
        return context.contentStore.acquireLicense(contentId, policies, false);
    }

    /**
     * Asks the licence server for a licence of each policy, with the credentials the user gives;
     * saved credentials are kept per service.
     */
    public void requestLicense(String contentId, List<String> policies, LicenseCallback callback,
            Activity activity) {
        // One License2 per policy id, all for the same content; an empty policy list gives an
        // empty request list.
        List<License2> licenses = new ArrayList<License2>();
        for (String policyId : policies) {
            licenses.add(new License2(contentId, policyId));
        }
        // The outcome reaches callback rather than a return value; the dialogs are given the
        // licence service and the request list to act on.
        LicenseDialogs.authenticate(serviceInfo, context.getContentInfo(contentId), contentId, licenses, callback,
                licenseService, activity, contentName, serviceId);
    }

    /**
     * The content key of the licence that passes its check; 1229 when the content holds none.
     */
    public byte[] getLicense(String contentId, List<String> policies) throws ValleRexException {
        // getContentKeyBytes takes no content id, so it relies on this acquireLicense call having
        // just run on the same store.
        if (!context.contentStore.acquireLicense(contentId, policies, true)) {
            throw new ValleRexException(1229, MessageBundle.getMessage("LI_AUTH_ERROR_NOT_FOUND"));
        }
        return context.contentStore.getContentKeyBytes();
    }

    public void loadLicenseInfo(String contentId, LicenseListener listener, Activity activity) {
        // Only when the manager cannot start the flow does the listener hear onNotFound from here.
        if (!licenseService.manager.startLicenseFlow(contentId, listener, activity)) {
            listener.onNotFound();
        }
    }

    /**
     * Ends the use of the licences the session started.
     */
    public void close() {
        licenseService.manager.endAll();
    }
}
