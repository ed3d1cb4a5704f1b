/*
 * Finds a display title for a document by its file name extension. Names ending in .cpd use the
 * capsule info lookup, and names ending in .pdf use the PDF's own title. Other names, empty titles
 * and read failures all give null.
 */
package app.viewer;

import java.io.IOException;

import kotlin.text.StringsKt;

import jp.co.ralbedor.android.vallerex.capsule.CapsuleServiceInfo;
import jp.co.ralbedor.cypherguardpdf.android.ApplicationImpl;
import jp.co.ralbedor.cypherguardpdf.android.LocalFileHandle;
import jp.co.ralbedor.cypherguardpdf.android.fpdfemb.Document;

public abstract class DocumentTitles {
    private static final String getCapsuleTitle(LocalFileHandle handle) {
        String title = null;

        //
        // Capsule
        //
        CapsuleServiceInfo info = CapsuleUtils.getCapsuleInfo(handle);
        if (info != null) {
            title = info.getInfoStringWithId(22);
            // An empty title is turned into null, the same as having no title.
            if (title == null || title.length() <= 0) {
                title = null;
            }
        }

        return title;
    }

    private static final String getPdfTitle(LocalFileHandle handle) {
        Document doc = null;
        String title = null;

        try {
            doc = Document.openFile(handle, ApplicationImpl.getInstance());
            if (doc != null) {
                title = doc.getTitle();
            }
            if (title == null || title.length() <= 0) {
                title = null;
            }
        } catch (IOException e) {
        } catch (SecurityException e) {
        } finally {
            // The document is closed even when reading failed. IO and security errors only leave
            // the title null.
            if (doc != null) {
                doc.close();
            }
        }

        return title;
    }

    public static final String getTitle(LocalFileHandle handle) {
        String title = null;
        String name = handle.getName();

        // The final false is ignoreCase, so the match is case-sensitive: "a.pdf" matches, but
        // "A.PDF" matches neither branch and returns null.
        if (StringsKt.endsWith(name, ".cpd", false)) {
            title = getCapsuleTitle(handle);
        } else if (StringsKt.endsWith(name, ".pdf", false)) {
            title = getPdfTitle(handle);
        }

        return title;
    }
}
