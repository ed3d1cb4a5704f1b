/*
 * Writes small text files into the files folder and checks that CapsuleUtils turns each of them
 * away. A capsule and a package both stop at the access-code check with code 556, which
 * openWithActivity reports to its callback exactly once. A file that is not a capsule is refused
 * and only logged. Failures of the methods that return null are read back from the log lines under
 * the utility's tag.
 */
package app.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import jp.co.ralbedor.android.vallerex.ValleRexManagerTest;
import jp.co.ralbedor.android.vallerex.capsule.ContentFacadeFactory;
import jp.co.ralbedor.cypherguardpdf.android.LocalFileHandle;
import results.Result;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CapsuleUtilsTest {
    /**
     * Writes the text as UTF-8 into the app's files folder and wraps the file in a
     * LocalFileHandle.
     */
    private static LocalFileHandle file(String name, String text) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return LocalFileHandle.fromFile(file).build();
    }

    /**
     * Only an exact match among messages logged under the utility's tag counts; other text
     * carrying the same code does not.
     */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CypherGuardUtils")) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aCapsuleStopsAtTheAccessCodeCheck() throws Exception {
        // Activation sets up the licence folder but leaves no access code for this service, which
        // is what produces 556 below.
        ValleRexManagerTest.activate();
        LocalFileHandle handle = file("report.cpd", "CPD STAND-IN CAPSULE\nfooter=0\n"
                + "service=0123456789abcdef0123456789abcdef\ncontent=255\nname=Report\ninfo.22=Annual report\n");

        // its title is not read either, so the documents list shows the file name
        assertNull(CapsuleUtils.getCapsuleInfo(handle));
        assertNull(CapsuleUtils.openCapsule(handle));
        // openCapsule returns null, so the failure code can only be seen in the log.
        assertTrue(logged("Failed to load a capsulized file.(code=556)"));

        final List<Result> results = new ArrayList<Result>();
        // The activity is null, so no dialog can be shown; the callback ignores the licence info
        // and keeps only the result.
        CapsuleUtils.openWithActivity(ContentFacadeFactory.forFile(handle.getFile()), null,
                (result, licenseInfo) -> results.add(result));
        // Exactly one result arrives, so the failure is reported once and nothing follows it.
        assertEquals(1, results.size());
        assertEquals(556, results.get(0).getCode());
        assertEquals("This document cannot be opened: the app has no access code for its service.",
                results.get(0).getMessage());
    }

    @Test
    public void aPackageStopsAtTheAccessCodeCheckOfItsCapsule() throws Exception {
        ValleRexManagerTest.activate();
        // The package's service is checked before any of its pages is read, so it fails with the
        // same 556.
        LocalFileHandle handle = file("pages.cpd", "CPD STAND-IN PACKAGE\nfooter=0\n"
                + "service=0123456789abcdef0123456789abcdef\ncontent=7\npage=p2.pdf\npage=p1.pdf\n");

        final List<Result> results = new ArrayList<Result>();
        CapsuleUtils.openWithActivity(ContentFacadeFactory.forFile(handle.getFile()), null,
                (result, licenseInfo) -> results.add(result));
        assertEquals(1, results.size());
        assertEquals(556, results.get(0).getCode());
    }

    @Test
    public void aCpdThatIsNoCapsuleIsNotOpened() throws Exception {
        ValleRexManagerTest.activate();
        LocalFileHandle handle = file("plain.cpd", "%PDF-1.4\n");

        assertNull(CapsuleUtils.getCapsuleInfo(handle));
        assertNull(CapsuleUtils.openCapsule(handle));
        // The log line carries the file's full path and differs from the load-failure line, so a
        // non-capsule is told apart from a capsule that failed to load.
        assertTrue(logged("Not a capsulized file: " + handle.getPath()));
    }
}
