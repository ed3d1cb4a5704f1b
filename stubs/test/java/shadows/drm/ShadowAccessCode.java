package shadows.drm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.ralbedor.android.vallerex.AccessCode;

/**
 * Stand-in for the native access-code table. Decoding an access code needs the maker's key, which
 * cannot be had: every load fails with 556 (no access code) and the table stays empty.
 */
@Implements(AccessCode.class)
public class ShadowAccessCode {
    @Implementation
    protected int load(String accessCode, int salt, byte[] licence) {
        return 556;
    }

    @Implementation
    protected boolean hasAccessCode(String serviceId) {
        return false;
    }

    @Implementation
    protected boolean matchesContentId(String serviceId, long contentId) {
        return false;
    }

    @Implementation
    protected boolean matchesCommodityId(String serviceId, long commodityId) {
        return false;
    }

    @Implementation
    protected boolean checkRestriction(String serviceId, int restriction) {
        return false;
    }
}
