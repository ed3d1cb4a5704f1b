/*
 * Checks the files FavoritesStore keeps under favorites in the files folder. Page-number lists and
 * last pages survive a write and a read, a last page that is not a number reads as null, and an id
 * shorter than two characters fails.
 */
package app.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FavoritesStoreTest {
    private final FavoritesStore store = new FavoritesStore(RuntimeEnvironment.getApplication());

    @Test
    public void pageNumbersAndTheLastPageRoundTrip() throws Exception {
        File serFile = store.getSerFile("ab12");
        // files are grouped by the id's first two characters
        assertEquals(new File(RuntimeEnvironment.getApplication().getFilesDir(), "favorites/ab/ab12.ser"), serFile);
        store.writePageNumbers(serFile, Arrays.asList(2, 5));
        assertEquals(Arrays.asList(2, 5), store.readPageNumbers(serFile));

        // A last page that was never written reads as null, not as 0.
        assertNull(store.readLastPage("ab12"));
        store.writeLastPage("ab12", 12);
        assertEquals(Integer.valueOf(12), store.readLastPage("ab12"));
        store.deleteLastPage("ab12");
        assertNull(store.readLastPage("ab12"));
    }

    @Test
    public void aLastPageThatIsNoNumberReadsAsNone() throws Exception {
        store.writeLastPage("cd34", 1);
        // Overwrites the file at the path writeLastPage used, favorites/cd/cd34-lastpage, with
        // text that is not a number.
        try (FileWriter writer = new FileWriter(new File(RuntimeEnvironment.getApplication().getFilesDir(), "favorites/cd/cd34-lastpage"))) {
            writer.write("x1");
        }
        assertNull(store.readLastPage("cd34"));
    }

    @Test(expected = StringIndexOutOfBoundsException.class)
    public void idsNeedTwoCharacters() {
        // A one-character id cannot supply the two-character folder name, so
        // StringIndexOutOfBoundsException is thrown.
        store.getSerFile("a");
    }
}
