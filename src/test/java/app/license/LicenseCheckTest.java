/*
 * Checks LicenseManager.checkLicense and ContentFileManager's private selectError. checkLicense
 * either returns false or throws a ValleRexException whose code names the failed check, and the
 * caller flag decides which of the two happens for a lapsed licence. selectError picks which of
 * two failures is kept, and it is reached by reflection because it is private.
 */
package app.license;

import static jp.co.ralbedor.android.vallerex.license.model.LicenseControllerTest.BEFORE_LAST_START_DATE;
import static jp.co.ralbedor.android.vallerex.license.model.LicenseControllerTest.HOUR;
import static jp.co.ralbedor.android.vallerex.license.model.LicenseControllerTest.ILLEGAL_CURRENT_TIME;
import static jp.co.ralbedor.android.vallerex.license.model.LicenseControllerTest.license;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import jp.co.ralbedor.android.vallerex.license.model.License;
import vallerex.core.ValleRexException;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LicenseCheckTest {
    /**
     * Returns the thrown code; if nothing is thrown, fail() ends the test first, so the final
     * return 0 is never reached in a passing run.
     */
    private static int failure(License license, boolean caller) {
        try {
            LicenseManager.checkLicense(license, caller);
            fail();
        } catch (ValleRexException e) {
            return e.getErrorCode();
        }
        return 0;
    }

    @Test
    public void theCallerFlagDecidesOnlyForLicencesThatLapsed() throws Exception {
        long now = System.currentTimeMillis();
        License expired = license(0, 0);
        // The contract ended an hour ago: with the caller flag set it throws 1241, and with it
        // clear it only returns false.
        expired.setEndContractDate(now - HOUR);
        assertEquals(1241, failure(expired, true));
        assertFalse(LicenseManager.checkLicense(expired, false));

        License early = license(0, 0);
        // A start an hour ahead throws 1240 even with the caller flag clear, so the flag does not
        // cover a licence that has not started.
        early.setStartDate(now + HOUR);
        assertEquals(1240, failure(early, false));

        // a clock turned back fails either way while the licence stands...
        License turnedBack = license(0, BEFORE_LAST_START_DATE);
        // Without ILLEGAL_CURRENT_TIME the check leaves the status at 1, so the licence still
        // stands and 1243 is thrown with the caller flag clear.
        turnedBack.setLastStartDate(now + HOUR);
        assertEquals(1243, failure(turnedBack, false));
        // ...and only for the caller once the check invalidated it
        License invalidated = license(0, BEFORE_LAST_START_DATE | ILLEGAL_CURRENT_TIME);
        invalidated.setLastStartDate(now + HOUR);
        // With ILLEGAL_CURRENT_TIME also set, the check sets the status to 0, so a clear caller
        // flag gets a plain false.
        assertFalse(LicenseManager.checkLicense(invalidated, false));
        // The status goes back to 1 so that the next call reaches the last-start date again
        // instead of stopping at an invalid status.
        invalidated.setStatus(1);
        assertEquals(1243, failure(invalidated, true));

        License noPolicy = license(0, 0);
        noPolicy.setPolicy(null);
        // A missing policy throws 200 even though the caller flag is clear.
        assertEquals(200, failure(noPolicy, false));
    }

    @Test
    public void theKeptFailureRanks1243Then1240Then1241ThenTheRest() {
        ContentFileManager manager = new ContentFileManager();
        // last, new, kept
        int[][] cases = {{1241, 1240, 1}, {1240, 1241, 0}, {1243, 1240, 0}, {1240, 1243, 1}, {1242, 1241, 1},
                {1241, 1242, 0}, {1243, 1243, 1}, {1242, 1231, 1}};
        // Each row holds the kept failure, the new one and 1 when the new one wins. For example,
        // 1242 then 1241 keeps 1241, the higher rank, while 1242 then 1231 keeps 1231, because
        // among the rest, and for equal codes, the newer failure wins.
        for (int[] c : cases) {
            ValleRexException last = new ValleRexException(c[0], null);
            ValleRexException next = new ValleRexException(c[1], null);
            // The message names both codes so a failing row can be identified.
            assertSame(c[0] + "/" + c[1], c[2] == 1 ? next : last, ReflectionHelpers.callInstanceMethod(manager,
                    "selectError", ClassParameter.from(ValleRexException.class, last),
                    ClassParameter.from(ValleRexException.class, next)));
        }
        // With no earlier failure (null), the new failure is kept.
        ValleRexException first = new ValleRexException(1242, null);
        assertSame(first, ReflectionHelpers.callInstanceMethod(manager, "selectError",
                ClassParameter.from(ValleRexException.class, null), ClassParameter.from(ValleRexException.class, first)));
    }
}
