/*
 * Lets the viewer handle any protected document through one contract. open comes first and reports
 * success or failure to the listener. After that, openReader and closeReader work per page index,
 * getTitle names the document and release ends its use.
 */
package session;

import android.app.Activity;

import jp.co.ralbedor.android.vallerex.capsule.CapsuleServiceInfo;
import jp.co.ralbedor.android.vallerex.capsule.reader.ContentReader;
import results.ResultListener;

/**
 * A protected document as the viewer sees it: a capsule or a package of pages. open loads it and
 * reports to the listener; readers then give the content of a page.
 */
public interface DocumentSession {
    /**
     * serviceInfo, when given, is updated with the document's own; activity, when given, lets the
     * licence flow show its dialogs.
     */
    void open(CapsuleServiceInfo serviceInfo, Activity activity, ResultListener listener);

    /**
     * Reads the document only as far as its service info; null when it stops before that.
     */
    CapsuleServiceInfo getServiceInfo();

    String getTitle();

    ContentReader openReader(int pageIndex);

    void closeReader(int pageIndex);

    void release();
}
