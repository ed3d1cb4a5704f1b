/*
 * Checks how DeviceManager fails when the device file cannot be read and the licence server
 * refuses. Registration ends in error 1402 with a message that shows which step stopped it, and
 * the server's request count shows whether the server was reached. A second test runs
 * checkLicenseDevice against a licence file named by licence id alone and then one named by
 * licence id plus a device id.
 */
package app.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.co.ralbedor.android.vallerex.ValleRexManagerTest;
import jp.co.ralbedor.android.vallerex.license.licenseFolder.FileManager;
import jp.co.ralbedor.android.vallerex.license.model.License;
import shadows.drm.RefusingLicenseServer;
import storage.FileType;
import vallerex.core.ValleRexException;
import vallerex.support.MessageBundle;

/**
 * A device's id comes from its device file or from the licence server. Device files are made
 * with the maker's keys, so the stand-in reads none, and the stand-in server refuses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceManagerTest {
    /**
     * The 32-character service id used for every file and manager in these tests.
     */
    private static final String SERVICE = "0123456789ABCDEF0123456789ABCDEF";

    private static DeviceManager deviceManager(String androidId) {
        // Activating again resets the licence folder before each manager is made.
        ValleRexManagerTest.activate();
        // The Android id is written to the secure settings before the factory runs, so the manager
        // made next sees this id, or none when it is empty.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, androidId);
        return new DeviceManagerFactory(SERVICE).createDeviceManager();
    }

    private static void write(String name, String contentId, FileType type) {
        // Each file holds a single byte and is written only so that a file of that name, content
        // and type exists.
        FileManager.getInstance().writeFile(name, new byte[] {1}, SERVICE, contentId, type, false);
    }

    /**
     * Fails the test if registration succeeds; otherwise both the error code and the localized
     * message must match.
     */
    private static void assertRefused(String messageKey, DeviceManager manager) {
        try {
            manager.registerDevice();
            fail();
        } catch (ValleRexException e) {
            assertEquals(1402, e.getErrorCode());
            assertEquals(MessageBundle.getMessage(messageKey), e.getMessage());
        }
    }

    @Test
    public void aDeviceGetsNoIdFromAnUnreadableFileOrARefusingServer() throws Exception {
        // try-with-resources closes the server after the block even when an assertion fails.
        try (RefusingLicenseServer server = new RefusingLicenseServer()) {
            // no Android id: no device to register, and the server is not asked
            assertRefused("LI_FILE_DEVICE_NOT_FOUND", deviceManager(""));
            assertEquals(0, server.requests());

            DeviceManager manager = deviceManager("ab12cd34ef56");
            // With an Android id set and a device file present, registration goes on to the
            // server, which is asked exactly once before the failure.
            write("AND0001", null, FileType.ANDROID_DEVICE_FILE);
            assertRefused("LI_LICSVR_INET_ERROR", manager);
            // the inquiry stops at the server's public key
            assertEquals(1, server.requests());
        }
    }

    @Test
    public void aLicenceFileOnlyUnderTheLicenceIdNeedsNoDevice() throws Exception {
        DeviceManager manager = deviceManager("ab12cd34ef56");
        License license = new License();
        license.setServiceId(SERVICE);
        license.setLicenseId("AB-12");
        license.setContentId("255");
        // The file name is the licence id "AB-12" without its hyphen, under the licence's content
        // id 255, and the check then leaves the device id empty.
        write("AB12", "255", FileType.LICENSE_FILE);
        try (RefusingLicenseServer server = new RefusingLicenseServer()) {
            manager.checkLicenseDevice(license);
            assertEquals("", license.getDeviceId());

            // a file under the licence id and some device id asks for this device's id
            write("AB12-AND0001", "255", FileType.LICENSE_FILE);
            try {
                manager.checkLicenseDevice(license);
                fail();
            } catch (Exception e) {
                // The cast makes the test fail with ClassCastException if anything other than a
                // ValleRexException is thrown.
                assertEquals(1402, ((ValleRexException) e).getErrorCode());
            }
            // The failed check leaves the licence's device id as it was.
            assertEquals("", license.getDeviceId());
        }
    }
}
