/*
 * Opens encapsulated documents through the content facade factory and reads their service info.
 * openCapsule and getCapsuleInfo build a session from the handle's file or URI and reject any
 * session that is not a CapsuleFacade. openCapsule then loads the session in non-interactive
 * network mode and keeps only a result delivered during open. openWithActivity opens a session
 * interactively with an Activity and the caller's listener. loadCapsule and openWithActivity are
 * both synchronized on the class, so they cannot run at the same time.
 */
package app.viewer;

import android.app.Activity;
import android.util.Log;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import capsulefacade.CapsuleFacade;
import network.NetworkState;
import results.LicenseInfo;
import results.Result;
import results.ResultListener;
import jp.co.ralbedor.android.vallerex.capsule.CapsuleServiceInfo;
import jp.co.ralbedor.android.vallerex.capsule.ContentFacadeFactory;
import jp.co.ralbedor.cypherguardpdf.android.LocalFileHandle;
import session.DocumentSession;

public abstract class CapsuleUtils {
    /**
     * open capsule
     *
     * @param documentSession session to load
     * @return the loaded session, or null if loading failed
     */
    private static synchronized DocumentSession loadCapsule(final DocumentSession documentSession, CapsuleServiceInfo serviceInfo) {
        NetworkState.getInstance().setInteractive(false);
        // The holder is the handoff between the listener and this method: whichever side sets its
        // value second learns what the other side did.
        final AtomicReference<Result> resultHolder = new AtomicReference<Result>();
        final Result SENTINEL = new Result(Integer.MAX_VALUE, null);
        documentSession.open(serviceInfo, null, new ResultListener() {
            @Override
            public void onResult(Result result, LicenseInfo licenseInfo) {
                // If the method already stored SENTINEL, it has returned null without this result.
                // Nothing else holds the session at that point, so it is released here.
                Result r = resultHolder.getAndSet(result);
                // The result came after loading had already returned.
                if (r == SENTINEL) {
                    documentSession.release();
                }
            }
        });
        // Swapping in SENTINEL after open returns tells a late listener that nobody is waiting. A
        // null previous value means no result arrived during open, and the caller gets null.
        Result result = resultHolder.getAndSet(SENTINEL);
        if (result == null) {
            return null;
        }
        int code = result.getCode();
        // Failure is counted only when the result came early, its code is nonzero and no service
        // info was passed. openCapsule always passes null info, so in that path any nonzero code
        // releases the session and yields null.
        if (code != 0 && serviceInfo == null) {
            Log.e("CypherGuardUtils", String.format(Locale.ENGLISH, "Failed to load a capsulized file.(code=%s)", code));
            documentSession.release();
            return null;
        }

        return documentSession;
    }

    public static DocumentSession openCapsule(LocalFileHandle handle) {
        DocumentSession session;
        if (handle.hasFile()) {
            session = ContentFacadeFactory.forFile(handle.getFile());
        } else {
            session = ContentFacadeFactory.forUri(handle.getUri());
        }
        if (!(session instanceof CapsuleFacade)) {
            Log.e("CypherGuardUtils", "Not a capsulized file: " + handle.getPath());
            return null;
        }

        return loadCapsule(session, null);
    }

    public static synchronized void openWithActivity(DocumentSession session, Activity activity, ResultListener listener) {
        NetworkState.getInstance().setInteractive(true);
        session.open(null, activity, listener);
    }

    /**
     * get capsule info.
     *
     * @param handle file to inspect
     * @return CapsuleServiceInfo, or null if the file is not a capsulized file
     */
    public static CapsuleServiceInfo getCapsuleInfo(LocalFileHandle handle) {
        //
        // Capsule
        //
        DocumentSession session;
        if (handle.hasFile()) {
            session = ContentFacadeFactory.forFile(handle.getFile());
        } else {
            session = ContentFacadeFactory.forUri(handle.getUri());
        }

        if (!(session instanceof CapsuleFacade)) {
            Log.e("CypherGuardUtils", "Not a capsulized file: " + handle.getPath());
            return null;
        }

        CapsuleServiceInfo info = session.getServiceInfo();
        session.release();

        return info;
    }
}
