package jp.co.ralbedor.cypherguardpdf.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)

public class OssLicenseListActivityTest {
    @Test
    public void listsTheEntriesOfItsRawListSortedByName() throws Exception {
        OssLicenseListActivity activity = Robolectric.buildActivity(OssLicenseListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView_oss_info_licenses);
        // the list is read on Dispatchers.IO and posted back to the main looper
        for (int i = 0; i < 100 && list.getCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, list.getCount());
        assertEquals("Apache PDFBox", list.getItemAtPosition(0).toString());
        assertEquals("Gson", list.getItemAtPosition(1).toString());
        assertEquals("Kotlin", list.getItemAtPosition(2).toString());
    }
}
