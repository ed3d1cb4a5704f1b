/*
 * Checks where FileManager keeps the licence folder and how it names the folders inside it.
 * FileManager.init moves the folder from the files folder into the no-backup one and leaves a
 * relative symbolic link behind. writeFile turns the service and content ids into folder names.
 */
package jp.co.ralbedor.android.vallerex.license.licenseFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import jp.co.ralbedor.android.vallerex.ValleRexManagerTest;
import storage.FileType;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileManagerTest {
    private static final String FOLDER = ".Cypher License Information LT";

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void mergesTheOldFolderIntoTheNoBackupOneAndLinksBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File old = new File(context.getFilesDir(), FOLDER);
        File moved = new File(context.getNoBackupFilesDir(), FOLDER);
        // HIF exists only in the old folder and info exists in both, so both cases of the merge
        // are tested at once.
        write(new File(old, "Services/S1/HIF"), "old only");
        write(new File(old, "Services/S1/info"), "old");
        write(new File(moved, "Services/S1/info"), "new");

        // basePath is cleared so that init runs its set-up again for this context.
        ReflectionHelpers.setStaticField(FileManager.class, "basePath", null);
        FileManager.init(context);

        assertEquals("old only", new String(Files.readAllBytes(new File(moved, "Services/S1/HIF").toPath())));
        // Where both folders hold the file, the no-backup copy is kept: "new", not "old".
        assertEquals("new", new String(Files.readAllBytes(new File(moved, "Services/S1/info").toPath())));
        Path link = old.toPath();
        assertTrue(Files.isSymbolicLink(link));
        // The link's target is stored relative, yet following it from the files folder reaches the
        // same real folder.
        assertFalse(Files.readSymbolicLink(link).isAbsolute());
        assertEquals(moved.toPath().toRealPath(), link.toRealPath());
    }

    @Test
    public void namesServiceFoldersByUuidAndContentFoldersByHexId() {
        ValleRexManagerTest.activate();
        FileManager fm = FileManager.getInstance();
        byte[] data = {1, 2, 3};

        // The service id is split 8-4-4-4-12 with hyphens into
        // 01234567-89ab-cdef-0123-456789abcdef. Content 255 becomes C000000FF, that is C followed
        // by 255 in eight upper-case hex digits.
        assertTrue(fm.writeFile("info", data, "0123456789abcdef0123456789abcdef", "255", FileType.CONTENT_FILE, false));

        File content = new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(),
                FOLDER + "/Services/01234567-89ab-cdef-0123-456789abcdef/Contents/C000000FF/info");
        assertTrue(content.isFile());
        // Reading with the hyphenated service id returns the same bytes, so both forms of the id
        // name the same folder.
        assertArrayEquals(data, fm.readFile("info", "01234567-89ab-cdef-0123-456789abcdef", "255", FileType.CONTENT_FILE));
    }
}
