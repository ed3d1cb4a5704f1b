package shadows.drm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.ralbedor.android.vallerex.license.model.UseCondition;

/**
 * Stand-in for the native checks of a policy's use conditions (UseCondition). The native layout of
 * the flag bits is not to be had; the stand-in reads them in a plain layout of its own, one bit
 * per check in the order the checks are declared: access limit 0x01, authenticate at issue 0x02,
 * authenticate at make 0x04, invalid date 0x08, make at issue 0x10, licensible issues 0x20,
 * licensible devices 0x40, user limit 0x80, valid date 0x100, valid term 0x200, valid term per
 * device 0x400. A check answers 0, as the native does for a condition that applies, when its bit
 * is set, and 1 when it is not.
 */
@Implements(UseCondition.class)
public class ShadowUseCondition {
    static int check(int value, int bit) {
        return (value & bit) != 0 ? 0 : 1;
    }

    @Implementation
    protected int isAccessLimit(int value) {
        return check(value, 0x01);
    }

    @Implementation
    protected int isAuthenticateAtIssue(int value) {
        return check(value, 0x02);
    }

    @Implementation
    protected int isAuthenticateAtMake(int value) {
        return check(value, 0x04);
    }

    @Implementation
    protected int isInvalidDate(int value) {
        return check(value, 0x08);
    }

    @Implementation
    protected int isMakeAtIssue(int value) {
        return check(value, 0x10);
    }

    @Implementation
    protected int isMaxLicensibleIssue(int value) {
        return check(value, 0x20);
    }

    @Implementation
    protected int isMaxLicensiblePC(int value) {
        return check(value, 0x40);
    }

    @Implementation
    protected int isUserLimit(int value) {
        return check(value, 0x80);
    }

    @Implementation
    protected int isValidDate(int value) {
        return check(value, 0x100);
    }

    @Implementation
    protected int isValidTerm(int value) {
        return check(value, 0x200);
    }

    @Implementation
    protected int isValidTermPC(int value) {
        return check(value, 0x400);
    }
}
