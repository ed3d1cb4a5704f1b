package shadows.drm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.ralbedor.android.vallerex.license.manager.PublicKeyManager;

/**
 * Stand-in for the native signature check of PublicKeyManager. The licence server's public key is
 * signed with the maker's key, which cannot be had: no signature verifies (the native reports 1
 * for a verified one).
 */
@Implements(PublicKeyManager.class)
public class ShadowPublicKeyManager {
    @Implementation
    protected static int verifyRsaSha256SignatureJni(byte[] data, byte[] sig) {
        return 0;
    }
}
