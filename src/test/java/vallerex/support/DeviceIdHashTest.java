/*
 * Pins the two hashes derived from the Android ID: the id is set to a fixed value through
 * Settings.Secure first, and each result is compared as one whole string, so changing the input,
 * the algorithm or the encoding of either value fails it.
 */
package vallerex.support;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.co.ralbedor.android.vallerex.ValleRexManagerTest;
import jp.co.ralbedor.android.vallerex.license.licenseFolder.DeviceIdentifier;

/**
 * The plain Application replaces the manifest's application class, so the app's own start-up code
 * doesn't run in this test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceIdHashTest {
    @Test
    public void hashesTheAndroidIdWithSha224AndHmacSha1() {
        ValleRexManagerTest.activate();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "ab12cd34ef56");

        // SHA-224 of "65FE43DC21BA", the id reversed and upper-cased
        assertEquals("hashable15edec8ce1630f47d142f1bf0cef48ebcbf830ca056982d320bda790",
                AndroidIdLicense.getLicense(DeviceIdentifier.IdType.ANDROID_ID).getValue());
        // HMAC-SHA1 of the id keyed with the package name
        assertEquals("DDF50D49ED7E812236B8EDED20CCDFBCDACFAED3", new DeviceProfile().getHashedAndroidId());
    }
}
