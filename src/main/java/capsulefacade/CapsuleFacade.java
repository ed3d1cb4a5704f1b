/*
 * Presents one CapsuleContent through DocumentSession. open hands the content its service info,
 * activity and listener, then loads it. Every reader call goes to that single content whatever the
 * page index, and release frees it.
 */
package capsulefacade;

import android.app.Activity;

import jp.co.ralbedor.android.vallerex.FileHandle;
import jp.co.ralbedor.android.vallerex.capsule.CapsuleServiceInfo;
import jp.co.ralbedor.android.vallerex.capsule.cap.CapsuleContent;
import jp.co.ralbedor.android.vallerex.capsule.reader.ContentReader;
import results.ResultListener;
import session.DocumentSession;

/**
 * A capsule file as a DocumentSession: one content, read whatever the page index.
 */
public class CapsuleFacade implements DocumentSession {
    private final CapsuleContent content;

    public CapsuleFacade(FileHandle fileHandle) {
        content = new CapsuleContent(fileHandle);
    }

    @Override
    public void open(CapsuleServiceInfo serviceInfo, Activity activity, ResultListener listener) {
        content.setServiceInfo(serviceInfo);
        content.setActivity(activity);
        content.setListener(listener);
        content.load();
    }

    @Override
    public CapsuleServiceInfo getServiceInfo() {
        return content.readServiceInfo();
    }

    @Override
    public String getTitle() {
        return content.readContentName();
    }

    @Override
    public ContentReader openReader(int pageIndex) {
        // The page index is ignored: every page gets the content's one reader.
        return content.openContentReader();
    }

    @Override
    public void closeReader(int pageIndex) {
        // Releases that shared reader whatever the index.
        content.releaseContentReader();
    }

    @Override
    public void release() {
        content.release();
    }
}
