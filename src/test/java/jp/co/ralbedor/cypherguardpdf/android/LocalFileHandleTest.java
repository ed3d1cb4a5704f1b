/*
 * Checks how LocalFileHandle builders make handles for files and for content Uris, and that
 * getInfo keeps enough to rebuild them through fromInfo. A handle built from a file keeps its file
 * and content name and has no Uri; one built from a Uri keeps the Uri and has no file. It also
 * checks which files count as external to the documents folder, and that fromFile refuses Uri
 * text.
 */
package jp.co.ralbedor.cypherguardpdf.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalFileHandleTest {
    @Test
    public void handlesAreRebuiltFromTheirBaseInfo() {
        // The content name given at build time survives the round trip and is shown instead of the
        // file name; the .cpd ending goes with isCpd being true.
        LocalFileHandle file = LocalFileHandle.fromFile(new File("/d/a.cpd")).withContentName("Title").build();
        LocalFileHandle rebuiltFile = LocalFileHandle.fromInfo(file.getInfo()).build();
        assertEquals(new File("/d/a.cpd"), rebuiltFile.getFile());
        assertNull(rebuiltFile.getUri());
        assertEquals("Title", rebuiltFile.getDisplayName());
        assertTrue(rebuiltFile.isCpd());

        Uri uri = Uri.parse("content://provider/doc/7");
        LocalFileHandle content = LocalFileHandle.fromUri(uri, "b.pdf", 10).build();
        LocalFileHandle rebuiltUri = LocalFileHandle.fromInfo(content.getInfo()).build();
        assertEquals(uri, rebuiltUri.getUri());
        assertFalse(rebuiltUri.hasFile());
        // no content name yet: the file name is shown
        assertEquals("b.pdf", rebuiltUri.getDisplayName());
    }

    @Test
    public void onlyHandlesOutsideTheDocumentsFolderAreExternal() {
        File documents = ApplicationImpl.getDocumentsDir();
        assertFalse(LocalFileHandle.fromFile(new File(documents, "a.pdf")).build().isExternal());
        // The documents path followed by 2 names a sibling folder whose path begins with the same
        // text, so the check must compare folders rather than string prefixes.
        assertTrue(LocalFileHandle.fromFile(new File(documents.getPath() + "2", "a.pdf")).build().isExternal());
    }

    @Test(expected = IllegalArgumentException.class)
    public void aFileBuilderRefusesUriText() {
        // fromFile throws at once, before build, when the path is Uri text.
        LocalFileHandle.fromFile(new File("content://provider/doc"));
    }
}
