/*
 * Adapts the library's package content of the same simple name to DocumentSession, so callers open
 * a package the same way as any other document. Each method forwards to one library call. The
 * wrapped object is made from the file handle here and is closed by release. Pages are opened and
 * closed by index through openReader and closeReader.
 */
package packagefacade;

import android.app.Activity;

import jp.co.ralbedor.android.vallerex.FileHandle;
import jp.co.ralbedor.android.vallerex.capsule.CapsuleServiceInfo;
import jp.co.ralbedor.android.vallerex.capsule.reader.ContentReader;
import results.ResultListener;
import session.DocumentSession;

/**
 * A package file as a DocumentSession: its pages are read one by one, numbered from 1.
 */
public class PackageContent implements DocumentSession {
    /**
     * Written fully qualified because this class shares its simple name.
     */
    private final jp.co.ralbedor.android.vallerex.capsule.pkg.PackageContent content;

    public PackageContent(FileHandle fileHandle) {
        content = new jp.co.ralbedor.android.vallerex.capsule.pkg.PackageContent(fileHandle);
    }

    @Override
    public void open(CapsuleServiceInfo serviceInfo, Activity activity, ResultListener listener) {
        // Service info, activity and callback are all handed over before openContent, so the open
        // already has them and a listener to report to.
        content.setServiceInfo(serviceInfo);
        content.setActivity(activity);
        content.setCallback(listener);
        content.openContent();
    }

    @Override
    public CapsuleServiceInfo getServiceInfo() {
        return content.loadServiceInfo();
    }

    @Override
    public String getTitle() {
        return content.getContentTitle();
    }

    @Override
    public ContentReader openReader(int pageIndex) {
        return content.openPage(pageIndex);
    }

    @Override
    public void closeReader(int pageIndex) {
        content.closePage(pageIndex);
    }

    @Override
    public void release() {
        // Closes the whole package; readers opened from it are not closed one by one here.
        content.closePackage();
    }
}
