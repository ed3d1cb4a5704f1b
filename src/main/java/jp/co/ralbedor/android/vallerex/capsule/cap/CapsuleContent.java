/*
 * Opens a capsule through native code and drives its license flow, reporting each outcome to a
 * single ResultListener. The native capsule is held as a long pointer in capsulePtr. It is either
 * created from a file handle or taken from a package, and in the package case release does not
 * unload it. load runs openCapsule, then prepareContent, then either the offline password path or
 * the online license path, and each step stops at the first nonzero code after notifying the
 * listener. Once loaded, openContentReader hands out one cached ContentReader whose reads this
 * class gates through isEnabled.
 */
package jp.co.ralbedor.android.vallerex.capsule.cap;

import flags.ContentInfo;
import flags.FileInfoFlags;

import session.CapsuleSession;

import app.license.ui.LicenseCallback;
import app.license.ui.LicenseListener;
import app.license.ui.PasswordVerifier;

import results.LicenseInfo;
import results.Result;
import results.ResultListener;

import logging.Logger;

import app.error.ErrorMessages;

import vallerex.core.ValleRexException;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jp.co.ralbedor.android.vallerex.AccessCode;
import jp.co.ralbedor.android.vallerex.ValleRexManager;
import jp.co.ralbedor.android.vallerex.FileHandle;
import jp.co.ralbedor.android.vallerex.capsule.CapsuleServiceInfo;
import jp.co.ralbedor.android.vallerex.capsule.reader.ContentReader;
import jp.co.ralbedor.android.vallerex.capsule.util.CapsuleErrorCode;
import jp.co.ralbedor.android.vallerex.license.model.License;
import jp.co.ralbedor.android.vallerex.monitor.MonitorData;
import jp.co.ralbedor.android.vallerex.monitor.MonitorManager;

public class CapsuleContent implements ContentReader.ContentReaderGate {
    CapsuleServiceInfo serviceInfo;
    ResultListener listener;
    CapsuleSession session;
    String serviceId;
    String contentId;
    boolean fromPackage;
    ContentInfo footer;
    FileInfoFlags fileInfoFlags;
    /**
     * True between a successful openContentReader and releaseContentReader or release; isEnabled
     * answers from it alone.
     */
    boolean contentReaderOpen;
    private Activity activity;
    FileHandle fileHandle;
    ContentReader contentReader;
    /**
     * Native capsule pointer; 0 means none is loaded, and every public reader of it returns early
     * in that case.
     */
    long capsulePtr;
    long contentReaderPtr;

    public CapsuleContent(FileHandle fileHandle) {
        this.fileHandle = fileHandle;
    }

    /**
     * Marks the capsule as owned by the package, so release skips unloadCapsule; fileHandle stays
     * null, and openCapsule relies on the pointer taken here.
     */
    public CapsuleContent(long pkgPtr) {
        fromPackage = true;
        capsulePtr = getCapsulePtrFromPkg(pkgPtr);
    }

    private native long createCapsule(FileHandle fileHandle);
    private native long getCapsulePtrFromPkg(long packageContent);
    private native void unloadCapsule(long capsule);

    private native int loadFileInfo(long capsule, byte[] info);
    private native int loadFooter(long capsule);
    private native int loadContent(long capsule, byte[] license, MonitorData monitorData);
    private native int loadOffline(long capsule, byte[] accessCode, MonitorData monitorData);

    private native long getContentId(long capsule);
    private native long getCommodityId(long capsule);
    private native String getContentName(long capsule);
    private native int getFileInfoFlag(long capsule);
    private native int getFooterFlag(long capsule);
    private native CapsuleServiceInfo getServiceInfo(long capsule);
    private native String getServiceId(long capsule);
    private native String getDataType(long capsule);
    private native int[] getPolicyArray(long capsule);
    private native int getLicenseSeparatorLength(long capsule);
    private native int getLicenseLength(long capsule);

    private native void unloadContentReader(long contentReader);
    private native long getContentReader(long capsule, int streamType, CapsuleErrorCode code);

    /**
     * Picks the offline path from footer flags. If a password is required or allowed, the session
     * prompts and each verify attempt loads with it; otherwise, if no password is allowed, it
     * loads with empty bytes. If none of these flags is set, the listener is not called.
     */
    private void acquireOfflineLicense(final String serviceId) {
        if (footer.requiresPassword() || footer.allowsPassword()) {
            // require password
            session.requestPassword(contentId, new PasswordVerifier() {
                @Override
                public int getAttemptCount() {
                    return 0;
                }

                @Override
                public int verify(String password) {
                    // Returning 10032 lets the prompt retry; any other code has already been
                    // reported to the listener by loadOfflineWithPassword.
                    return loadOfflineWithPassword(password);
                }

                @Override
                public void onCancel() {
                    // Cancelling the prompt reports 10031, the same code this class uses for a
                    // cancelled license request or a missing license.
                    if (listener != null) {
                        listener.onResult(new Result(10031,
                                ErrorMessages.errorMessage(10031)), null);
                    }
                }
            }, activity);
        } else if (footer.allowsNoPassword()) {
            loadOfflineDefault();
        }
    }

    /**
     * Uses a stored license when the session already has one for this content and policy set;
     * otherwise it asks the session to obtain one and continues into loadLicense(true) on success.
     * The acquired flag in the final LicenseInfo therefore tells the two cases apart, and session
     * exceptions become a listener result carrying their own code.
     */
    private void acquireLicense(String serviceId) {
        try {
            ArrayList<String> policyList = getPolicyList();
            if (session.hasLicense(contentId, policyList)) {
                // license has been acquired
                loadLicense(false);
            } else {
                session.requestLicense(contentId, policyList, new LicenseCallback() {
                    @Override
                    public void onSuccess() {
                        loadLicense(true);
                    }

                    @Override
                    public void onCancel() {
                        if (listener != null) listener.onResult(new Result(10031,
                                ErrorMessages.errorMessage(10031)), null);
                    }

                    @Override
                    public void onError(int code, String message) {
                        if (listener != null) listener.onResult(new Result(code, message), null);
                    }
                }, activity);

            }
        } catch (ValleRexException e) {
            if (listener != null) listener.onResult(new Result(e.getErrorCode(), e.getMessage()), null);
        }
    }

    /**
     * Returns 0 when all checks pass, or the first failing code: 557 for a content id mismatch,
     * 558 for a commodity id mismatch, 559 for a restriction refusal. The id checks run only when
     * one of the three footer flags asks for them, while the restriction check runs every time.
     */
    private int checkAccess() {
        String serviceId = getServiceIdUpper();
        // check content_id and commodity_id
        if (footer.requiresIdCheck() || footer.requiresCommodityCheck() || footer.requiresLowerCheck()) {
            if (!AccessCode.getInstance().matchesContentId(serviceId, getContentId(capsulePtr))) {
                return 557;
            }
            if (!AccessCode.getInstance().matchesCommodityId(serviceId, getCommodityId(capsulePtr))) {
                return 558;
            }
        }

        if (!AccessCode.getInstance().checkRestriction(serviceId, footer.getRestriction())) {
            return 559;
        }
        return 0;
    }

    private void loadOfflineDefault() {
        MonitorData monitorData = new MonitorData();
        // Loads with an empty access code; a failure is sent to monitoring with the service id,
        // and the listener gets the result either way, including 0 on success.
        int offlineResult = loadOffline(capsulePtr, "".getBytes(), monitorData);
        if (offlineResult != 0) {
            MonitorData.setCapsualizedFileServiceId(serviceId);
            MonitorManager.sendError(offlineResult, monitorData);
        }
        if (listener != null) listener.onResult(new Result(offlineResult, ErrorMessages.errorMessage(offlineResult)), null);
    }

    private int loadOfflineWithPassword(String password) {
        MonitorData monitorData = new MonitorData();
        final int result = loadOffline(capsulePtr, password.getBytes(), monitorData);
        // 10032: password mismatch, the caller may retry
        if (result != 0 && result != 10032) {
            MonitorData.setCapsualizedFileServiceId(serviceId);
            MonitorManager.sendError(result, monitorData);
        }
        // A mismatch is kept from the listener so the prompt can stay open for another try; any
        // other code, including success, ends the flow here.
        if (result != 10032) {
            if (listener != null) {
                listener.onResult(new Result(result, ErrorMessages.errorMessage(result)), null);
            }
        }
        return result;
    }

    private void loadLicense(final boolean acquired) {
        try {
            // This local contentId is rebuilt from the capsule and shadows the field set in
            // prepareContent.
            String contentId = String.valueOf(getContentId(capsulePtr));
            ArrayList<String> policyList = getPolicyList();
            byte[] license = session.getLicense(contentId, policyList);

            MonitorData monitorData = new MonitorData();
            // A nonzero load code is sent to monitoring, with the file path only for capsules
            // opened from a file handle, and then reported to the listener.
            final int result = loadContent(capsulePtr, license, monitorData);
            if (result != 0) {
                if (fileHandle != null) {
                    monitorData.setFileUrl(fileHandle.getPath());
                }
                MonitorData.setCapsualizedFileServiceId(serviceId);
                MonitorManager.sendError(result, monitorData);
                if (listener != null) listener.onResult(new Result(result, ErrorMessages.errorMessage(result)), null);
                return;
            }
            // License details are looked up only after a successful native load; the listener's
            // success result carries them, with dates built by passing the license values to Date
            // as epoch milliseconds.
            session.loadLicenseInfo(contentId, new LicenseListener() {
                @Override
                public void onNotFound() {
                    if (listener != null) listener.onResult(new Result(10031,
                            ErrorMessages.errorMessage(10031)), null);
                }

                @Override
                public void onLicenseReceived(License license) {
                    if (listener != null) listener.onResult(new Result(0, null),
                            new LicenseInfo.Builder()
                                    .endDate(new Date(license.getEndContractDate()))
                                    .startDate(new Date(license.getStartDate()))
                                    .licensiblePC(license.getLicensiblePC())
                                    .licensibleIssue(license.getLicensibleIssue())
                                    .acquired(acquired)
                                    .build());
                }
            }, activity);
        } catch (ValleRexException e) {
            if (listener != null) listener.onResult(new Result(e.getErrorCode(), e.getMessage()), null);
        }
    }

    /**
     * True only when AccessCode holds a code for the upper-cased service id; openCapsule rejects
     * the capsule with 556 otherwise.
     */
    private static boolean isAccessCodeValid(String serviceId) {
        if (!AccessCode.getInstance().hasAccessCode(serviceId)) {
            return false;
        }
        return true;
    }

    /**
     * Converts the native policy ints to strings, for example {3, 7} becomes ["3", "7"]; this list
     * keys both the stored-license lookup and license requests.
     */
    private ArrayList<String> getPolicyList() {
        ArrayList<String> policyList = new ArrayList<String>();
        int[] policys = getPolicyArray(capsulePtr);
        for (int policy : policys) {
            policyList.add(String.valueOf(policy));
        }
        return policyList;
    }

    /**
     * Upper-cases with the English locale so the id cannot change under locale-specific rules such
     * as the Turkish dotted i.
     */
    private String getServiceIdUpper() {
        return getServiceId(capsulePtr).toUpperCase(Locale.ENGLISH);
    }

    /**
     * Skips when no capsule is loaded. A first call stores the native object itself; later calls
     * merge into the existing object, so an instance given through setServiceInfo is updated in
     * place.
     */
    private void updateServiceInfo() {
        if (capsulePtr == 0L) {
            return;
        }

        CapsuleServiceInfo info = getServiceInfo(capsulePtr);
        // copy serviceInfo
        if (serviceInfo == null) {
            serviceInfo = info;
        } else {
            serviceInfo.updateWith(info);
        }
    }

    /**
     * Returns false after notifying the listener: 10001 when no capsule pointer is available, the
     * native code when the footer fails to load, or 556 when there is no access code for the
     * service. On success the footer, service info and upper-cased serviceId are set for the later
     * steps.
     */
    private boolean openCapsule() {
        if (fromPackage) {
            // Package capsules are not recreated here; the pointer from the constructor is used as
            // it is.
            assert (capsulePtr != 0L);
        } else {
            // create capsule
            if (fileHandle.isValid()) {
                // A capsule opened before, as by readServiceInfo ahead of load, is unloaded first.
                if (capsulePtr != 0L) {
                    unloadCapsule(capsulePtr);
                }
                capsulePtr = createCapsule(fileHandle);
            }
        }
        if (capsulePtr == 0L) {
            if (listener != null) {
                listener.onResult(new Result(10001,
                        ErrorMessages.errorMessage(10001)), null);
            }
            return false;
        }
        int result = loadFooter(capsulePtr);
        if (result != 0) {
            if (listener != null) {
                listener.onResult(new Result(result, ErrorMessages.errorMessage(result)), null);
            }
            return false;
        } else {
            // Footer flags decide later whether the offline or online path runs and which access
            // checks apply.
            footer = new ContentInfo(getFooterFlag(capsulePtr));
            // open service info
            updateServiceInfo();

            // check access code
            serviceId = getServiceIdUpper();
            if (!isAccessCodeValid(serviceId)) {
                if (listener != null) {
                    listener.onResult(new Result(556,
                            ErrorMessages.errorMessage(556)), null);
                }
                return false;
            }
        }
        return true;
    }

    private boolean prepareContent() {
        // The session is built with the service info string under id 4. Online content fails with
        // 10062 when that string is null, while offline content goes on without it.
        session = new CapsuleSession(serviceId, serviceInfo.getInfoStringWithId(4));

        if (!footer.isOffline()) {
            try {
                if (serviceInfo.getInfoStringWithId(4) == null) {
                    if (listener != null) listener.onResult(new Result(10062,
                            ErrorMessages.errorMessage(10062)), null);
                    return false;
                }
                // File info supplied by the session is loaded into the capsule before checkAccess
                // reads ids and flags from it.
                int result = loadFileInfo(capsulePtr, session.getFileInfo());
                if (result != 0) {
                    if (listener != null) listener.onResult(new Result(result, ErrorMessages.errorMessage(result)), null);
                    return false;
                }
            } catch (ValleRexException e) {
                if (listener != null) listener.onResult(new Result(e.getErrorCode(), e.getMessage()), null);
                return false;
            }

            // fileInfoFlags is set only on the online path; for offline content it keeps its
            // earlier value, null on a fresh instance.
            int flag = getFileInfoFlag(capsulePtr);
            fileInfoFlags = new FileInfoFlags(flag);

            int resultCode  = checkAccess();
            if (resultCode != 0) {
                if (listener != null) listener.onResult(new Result(resultCode, ErrorMessages.errorMessage(resultCode)), null);
                return false;
            }
        }

        contentId = String.valueOf(getContentId(capsulePtr));
        String contentName = getContentName(capsulePtr);
        if (contentName != null) {
            contentName = contentName.trim();
        }
        // Separator and license lengths from the capsule go to the session together with the ids,
        // flags and trimmed name.
        int separator = getLicenseSeparatorLength(capsulePtr);
        int licenseLen = getLicenseLength(capsulePtr);
        session.setContent(contentId, serviceInfo, footer, fileInfoFlags, separator, licenseLen, contentName);
        return true;
    }

    @Override
    public boolean isEnabled(int pageIndex) {
        // Reads are allowed only while a reader is open. The pageIndex argument is ignored.
        if (contentReaderOpen) {
            return true;
        } else {
            return false;
        }
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
    /**
     * Releases native resources when the object is collected, even if the superclass finalizer
     * throws; release returns at once when capsulePtr is 0, so an earlier explicit release is not
     * repeated.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            super.finalize();
        } finally {
            this.release();
        }
    }

    public void setServiceInfo(CapsuleServiceInfo serviceInfo) {
        this.serviceInfo = serviceInfo;

    }

    /**
     * Results arrive only through the listener, possibly later through session callbacks, so the
     * caller sets the listener and activity before calling this.
     */
    public void load() {
        boolean opened = openCapsule();
        if (!opened) {
            return;
        }
        boolean prepared = prepareContent();
        if (!prepared) {
            return;
        }
        if (footer.isOffline()) {
            acquireOfflineLicense(serviceId);
        } else {
            acquireLicense(serviceId);
        }
    }

    /**
     * Requires a session, which exists only after prepareContent has run during load.
     */
    public void stop() {
        session.close();
    }

    /**
     * Opens the capsule and reports code 0 without preparing content or licensing; a later load
     * unloads and recreates a file-based capsule.
     */
    public CapsuleServiceInfo readServiceInfo() {
        boolean opened = openCapsule();
        if (!opened) {
            return null;
        }
        if (listener != null) listener.onResult(new Result(0, null), null);
        return serviceInfo;
    }

    public String readContentName() {
        if (capsulePtr == 0L) {
            return null;
        }
        return getContentName(capsulePtr);
    }

    /**
     * Synchronized so concurrent callers share one reader. It returns the cached reader while one
     * is open, and null when no capsule is loaded or the native call sets a nonzero error code.
     */
    public synchronized ContentReader openContentReader() {
        if (capsulePtr == 0) {
            return null;
        }
        if (contentReaderOpen) {
            return contentReader;
        }
        CapsuleErrorCode errcode = new CapsuleErrorCode();
        contentReaderPtr = getContentReader(capsulePtr, ValleRexManager.getStreamType(), errcode);
        if (errcode.getCode() != 0) {
            Logger.error(getClass().getSimpleName(), String.format("getContentReader return ERROR!!!! [%d]",errcode.getCode()));
            return null;
        }
        // The reader gets this object as its gate, so its reads depend on isEnabled.
        contentReader = new ContentReader(contentReaderPtr, 1, this);
        contentReaderOpen = true;
        return contentReader;
    }

    /**
     * Closes the session, unloads the capsule unless it came from a package, and zeroes the
     * pointer so repeated calls return at once.
     */
    public void release() {
        if (capsulePtr == 0) {
            return;
        }
        if (session != null) {
            session.close();
        }
        if (!fromPackage) {
            unloadCapsule(capsulePtr);
        }
        capsulePtr = 0L;
        contentReaderOpen = false;
    }

    /**
     * Clears the open flag before the native unload so isEnabled refuses reads from then on; a
     * later openContentReader creates a new native reader.
     */
    public void releaseContentReader() {
        if (capsulePtr == 0) {
            return;
        }
        contentReaderOpen = false;
        unloadContentReader(contentReaderPtr);
    }
}
