/*
 * Provides activate, which other tests call to set the library up, and checks what activation
 * leaves behind and that clearLicenses removes the licence folder. Activation fails its licence
 * check here but still keeps the application context.
 */
package jp.co.ralbedor.android.vallerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import jp.co.ralbedor.android.vallerex.license.licenseFolder.FileManager;
import jp.co.ralbedor.cypherguardpdf.R;
import storage.FileType;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ValleRexManagerTest {
    /**
     * Activates as ApplicationImpl does, with a made-up access code: there is no real one to use.
     * The licence folder is set up afresh for this test's files folder.
     */
    public static int activate() {
        // basePath is cleared by reflection so that FileManager sets its folder up again from this
        // run's context instead of keeping one from an earlier test.
        ReflectionHelpers.setStaticField(FileManager.class, "basePath", null);
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("CONFIG_ACCESS_CODE", "AAAA");
        param.put("CONFIG_URD_FILE_RESOURCE_ID", R.raw.urd);
        param.put("CONFIG_SALT", 0);
        param.put("CONFIG_APPLICATION_CONTEXT", RuntimeEnvironment.getApplication());
        // Returns the activation's result code; the test below expects it to be nonzero.
        return ValleRexManager.activate(param);
    }

    @Test
    public void activationFailsTheLicenceCheckAndLeavesNoAccessCode() {
        assertNotEquals(0, activate());
        assertFalse(AccessCode.getInstance().hasAccessCode("0123456789ABCDEF0123456789ABCDEF"));
        // the set-up still stands for the library's classes
        assertEquals(RuntimeEnvironment.getApplication(), ValleRexManager.getContext());
    }

    @Test
    public void clearingLicencesDeletesTheLicenceFolder() {
        activate();
        Context context = RuntimeEnvironment.getApplication();
        // A one-byte service file for service S1 gives the folder something to delete.
        FileManager.getInstance().writeFile("info", new byte[] {1}, "S1", null, FileType.SERVICE_FILE, false);
        File folder = new File(context.getNoBackupFilesDir(), ".Cypher License Information LT");
        // The file lands under Services/S1 in the licence folder inside the no-backup files
        // folder.
        assertTrue(new File(folder, "Services/S1/info").isFile());

        ValleRexManager.clearLicenses(context);

        assertFalse(folder.exists());
        // The folder must not exist under the plain files folder either.
        assertFalse(new File(context.getFilesDir(), ".Cypher License Information LT").exists());
    }
}
