/*
 * Checks that FileListAdapter writes file sizes with about three significant digits in decimal
 * units: 1234 bytes becomes 1.23kB, 56789 becomes 56.8kB and 3,400,000,000 becomes 3.40GB, while
 * 999 stays in bytes.
 */
package jp.co.ralbedor.cypherguardpdf.android;

import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileListAdapterTest {
    @Test
    public void sizesShowAboutThreeDigitsInDecimalUnits() {
        long[] sizes = {999, 1234, 56789, 250000, 3_400_000_000L};
        String[] texts = {"999B", "1.23kB", "56.8kB", "250kB", "3.40GB"};
        LocalFileHandle[] handles = new LocalFileHandle[sizes.length];
        for (int i = 0; i < sizes.length; i++) {
            // Each handle gets a content Uri and a name only so that it can be built; the size is
            // the value the row shows.
            handles[i] = LocalFileHandle.fromUri(Uri.parse("content://p/" + i), i + ".pdf", sizes[i]).build();
        }
        // Selection mode is fixed to off so that getView draws ordinary rows.
        FileListAdapter adapter = new FileListAdapter(RuntimeEnvironment.getApplication(), handles) {
            @Override
            protected boolean isSelectionMode() {
                return false;
            }
        };
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        for (int i = 0; i < sizes.length; i++) {
            // Rows are built straight through getView with no convert view, so each row is fresh,
            // and the size text is read from R.id.item_size.
            TextView size = adapter.getView(i, null, parent).findViewById(R.id.item_size);
            assertEquals(texts[i], size.getText().toString());
        }
    }
}
