package session;

import android.app.Activity;

import java.util.List;

import app.error.ErrorMessages;
import app.license.ui.LicenseCallback;
import app.license.ui.LicenseListener;
import app.license.ui.PasswordVerifier;
import flags.ContentInfo;
import flags.FileInfoFlags;
import jp.co.ralbedor.android.vallerex.capsule.CapsuleServiceInfo;
import vallerex.core.ValleRexException;

/**
 * The licence side of one capsule of a service: what CapsuleContent asks for once the capsule has
 * passed the access-code check. File info, passwords and licences come by way of the activated
 * library and its licence server; without an activation none is to be had, so each step refuses
 * with the access-code error (556).
 */
public class CapsuleSession {
    private final String serviceId;
    private final String serverInfo;
    private String contentId;
    private CapsuleServiceInfo serviceInfo;
    private ContentInfo footer;
    private FileInfoFlags fileInfoFlags;
    private int separatorLength;
    private int licenseLength;
    private String contentName;

    public CapsuleSession(String serviceId, String serverInfo) {
        this.serviceId = serviceId;
        this.serverInfo = serverInfo;
    }

    private static ValleRexException refusal() {
        return new ValleRexException(556, ErrorMessages.errorMessage(556));
    }

    public byte[] getFileInfo() throws ValleRexException {
        throw refusal();
    }

    public void setContent(String contentId, CapsuleServiceInfo serviceInfo, ContentInfo footer,
            FileInfoFlags fileInfoFlags, int separatorLength, int licenseLength, String contentName) {
        this.contentId = contentId;
        this.serviceInfo = serviceInfo;
        this.footer = footer;
        this.fileInfoFlags = fileInfoFlags;
        this.separatorLength = separatorLength;
        this.licenseLength = licenseLength;
        this.contentName = contentName;
    }

    public void requestPassword(String contentId, PasswordVerifier verifier, Activity activity) {
        verifier.onCancel();
    }

    public boolean hasLicense(String contentId, List<String> policies) throws ValleRexException {
        return false;
    }

    public void requestLicense(String contentId, List<String> policies, LicenseCallback callback,
            Activity activity) {
        callback.onError(556, ErrorMessages.errorMessage(556));
    }

    public byte[] getLicense(String contentId, List<String> policies) throws ValleRexException {
        throw refusal();
    }

    public void loadLicenseInfo(String contentId, LicenseListener listener, Activity activity) {
        listener.onNotFound();
    }

    public void close() {
    }
}
