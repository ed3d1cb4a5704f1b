/*
 * Checks how RecentFiles sorts handles by item type into a recent list and a documents list. Each
 * test calls its static methods in order and reads the outcome through getRecentHandles,
 * findRecent and findDocument, so every assertion depends on the steps before it. The third test
 * instead plants one-letter-key JSON in shared preferences and runs the private loader by
 * reflection.
 */
package jp.co.ralbedor.cypherguardpdf.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecentFilesTest {
    /**
     * Each test gets real files in a fresh folder that JUnit deletes afterwards, so no two tests
     * share a path.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds a handle through the LocalFileHandle builder; the file need not exist, since inside
     * in the remap test never does.
     */
    private static LocalFileHandle handle(File file, int type) {
        return LocalFileHandle.fromFile(file).withItemType(type).build();
    }

    /**
     * Scans the whole recent array by path string, so any handle object with that path counts; an
     * empty array gives false.
     */
    private static boolean inRecent(File file) {
        for (LocalFileHandle h : RecentFiles.getRecentHandles()) {
            if (h.getPath().equals(file.getPath())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void itemTypesDecideWhichListShowsAnEntry() throws Exception {
        File opened = tmp.newFile("opened.pdf");
        File listed = tmp.newFile("listed.pdf");

        // opening a new file makes a FILE entry at the head: recent only
        RecentFiles.addHandle(handle(opened, LocalFileHandle.TYPE_PDF), true);
        assertEquals(opened.getPath(), RecentFiles.getRecentHandles()[0].getPath());
        assertNull(RecentFiles.findDocument(opened.getPath()));

        // the documents list adds PDF entries: documents only
        RecentFiles.addRecentHandle(handle(listed, LocalFileHandle.TYPE_PDF));
        assertTrue(!inRecent(listed));
        assertEquals(LocalFileHandle.TYPE_PDF, RecentFiles.findDocument(listed.getPath()).getItemType());

        // opening a listed document makes it CPD: both lists, and it moves to the head
        RecentFiles.addHandle(handle(listed, LocalFileHandle.TYPE_PDF), true);
        assertEquals(LocalFileHandle.TYPE_CPD, RecentFiles.findRecent(listed.getPath()).getItemType());
        // listed now heads the array, ahead of opened, which was added first.
        assertEquals(listed.getPath(), RecentFiles.getRecentHandles()[0].getPath());

        // removing from recent drops FILE entries and turns CPD back into PDF
        RecentFiles.removeRecents(Arrays.asList(handle(opened, 0), handle(listed, 0)));
        // The handles passed carry type 0, yet both entries go, so removal matches on path rather
        // than on the type given.
        assertTrue(!inRecent(opened) && !inRecent(listed));
        assertEquals(LocalFileHandle.TYPE_PDF, RecentFiles.findDocument(listed.getPath()).getItemType());

        // removing from documents drops the entry whatever its type
        RecentFiles.removeDocuments(Collections.singletonList(handle(listed, 0)));
        assertNull(RecentFiles.findDocument(listed.getPath()));
    }

    @Test
    public void remapFollowsMovedFilesAndFolders() throws Exception {
        File folder = tmp.newFolder("a");
        File inside = new File(folder, "b.pdf");
        File single = tmp.newFile("c.pdf");
        File target = tmp.newFolder("x");
        RecentFiles.addRecentHandle(handle(inside, LocalFileHandle.TYPE_PDF));
        RecentFiles.addRecentHandle(handle(single, LocalFileHandle.TYPE_PDF));

        // Built with TYPE_NONE; the asserts below show that remapAll stores this very object and
        // gives it the PDF type of the entry it replaces.
        LocalFileHandle movedSingle = handle(new File(target, "c.pdf"), LocalFileHandle.TYPE_NONE);
        // The folder pair carries the entries beneath it along, so a/b.pdf becomes x/a/b.pdf with
        // its type kept.
        RecentFiles.remapAll(Arrays.asList(
                new MoveFileDialog.HandlePair(handle(folder, 0), handle(new File(target, "a"), 0)),
                new MoveFileDialog.HandlePair(handle(single, 0), movedSingle)), false);

        assertNull(RecentFiles.findDocument(inside.getPath()));
        assertEquals(LocalFileHandle.TYPE_PDF,
                RecentFiles.findDocument(new File(target, "a/b.pdf").getPath()).getItemType());
        assertSame(movedSingle, RecentFiles.findDocument(movedSingle.getPath()));
        assertEquals(LocalFileHandle.TYPE_PDF, movedSingle.getItemType());

        // a copy from recent into documents is a CPD entry
        RecentFiles.remapAll(Collections.singletonList(
                new MoveFileDialog.HandlePair(movedSingle, handle(new File(target, "d.pdf"), 0))), true);
        assertTrue(inRecent(new File(target, "d.pdf")));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void oldOneLetterJsonKeysAreReadBack() throws Exception {
        // commit writes synchronously, so the JSON is in place before loadRecent reads it; the
        // entry has no item-type key.
        RuntimeEnvironment.getApplication().getSharedPreferences("recent_items", Context.MODE_PRIVATE).edit()
                .putString("items_json", "[{\"a\":\"/x/old.pdf\",\"b\":\"old.pdf\",\"c\":12}]").commit();
        RecentFiles store = new RecentFiles();
        // loadRecent and list are private and reached by name, so renaming either fails this test
        // at run time, not at compile time.
        Method load = RecentFiles.class.getDeclaredMethod("loadRecent");
        load.setAccessible(true);
        load.invoke(store);
        Field field = RecentFiles.class.getDeclaredField("list");
        field.setAccessible(true);
        List<LocalFileHandle> list = (List<LocalFileHandle>) field.get(store);

        assertEquals(1, list.size());
        LocalFileHandle old = list.get(0);
        // a gives the path, b the name and c the size. 12L is needed because the size boxes to
        // Long and Integer 12 is not equal to it. The missing type comes back as TYPE_FILE, and
        // the File is made from the path.
        assertArrayEquals(new Object[] {"/x/old.pdf", "old.pdf", 12L, LocalFileHandle.TYPE_FILE, new File("/x/old.pdf")},
                new Object[] {old.getPath(), old.getName(), old.getFileSize(), old.getItemType(), old.getFile()});
    }
}
