package shadows.drm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.ralbedor.android.vallerex.license.model.InvalidCondition;

/**
 * Stand-in for the native checks of a policy's invalid conditions (InvalidCondition), in the plain
 * layout of {@link ShadowUseCondition}: before issue date 0x01, before last end date 0x02, before
 * last start date 0x04, illegal current time 0x08, passed valid time 0x10.
 */
@Implements(InvalidCondition.class)
public class ShadowInvalidCondition {
    @Implementation
    protected int isBeforeIssueDate(int value) {
        return ShadowUseCondition.check(value, 0x01);
    }

    @Implementation
    protected int isBeforeLastEndDate(int value) {
        return ShadowUseCondition.check(value, 0x02);
    }

    @Implementation
    protected int isBeforeLastStartDate(int value) {
        return ShadowUseCondition.check(value, 0x04);
    }

    @Implementation
    protected int isIllegalCurrentTime(int value) {
        return ShadowUseCondition.check(value, 0x08);
    }

    @Implementation
    protected int isPassedValidTime(int value) {
        return ShadowUseCondition.check(value, 0x10);
    }
}
