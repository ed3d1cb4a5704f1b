/*
 * Checks that FileWalker.safeChild returns a child only for a plain name inside the folder. It
 * must return null for parent steps, nested paths and a symbolic link that leads outside.
 */
package app.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileWalkerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void safeChildStaysInsideTheFolder() throws Exception {
        File parent = tmp.newFolder("p");
        File outside = tmp.newFolder("outside");
        // The link's name looks plain, but it resolves to a sibling folder outside p.
        Files.createSymbolicLink(new File(parent, "link").toPath(), outside.toPath());

        assertEquals(new File(parent, "a.pdf"), FileWalker.safeChild(parent, "a.pdf"));
        assertNull(FileWalker.safeChild(parent, "../x"));
        assertNull(FileWalker.safeChild(parent, "a/b"));
        assertNull(FileWalker.safeChild(parent, ".."));
        assertNull(FileWalker.safeChild(parent, "link"));
    }
}
