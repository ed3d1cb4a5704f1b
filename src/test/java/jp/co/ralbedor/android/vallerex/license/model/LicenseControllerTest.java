/*
 * Checks License.checkAndInvalidate: which LicenseCheckResult it returns and when it sets the
 * licence's status to 0. The checks run in a fixed order and the first failure is returned, so the
 * test clears each cause in turn to step down that order. A failure invalidates the licence only
 * when the policy's invalid flags call for it. The constants are flag bits and an hour in
 * milliseconds, shared with other tests.
 */
package jp.co.ralbedor.android.vallerex.license.model;

import static jp.co.ralbedor.android.vallerex.license.model.LicenseController.LicenseCheckResult.CORRUPTED_FILE;
import static jp.co.ralbedor.android.vallerex.license.model.LicenseController.LicenseCheckResult.INVALID_STATUS;
import static jp.co.ralbedor.android.vallerex.license.model.LicenseController.LicenseCheckResult.L_BEFORE_START_DATE;
import static jp.co.ralbedor.android.vallerex.license.model.LicenseController.LicenseCheckResult.L_OVER_ACCES_LIMIT;
import static jp.co.ralbedor.android.vallerex.license.model.LicenseController.LicenseCheckResult.L_PASSED_END_CONTRACT_DATE;
import static jp.co.ralbedor.android.vallerex.license.model.LicenseController.LicenseCheckResult.P_BEFORE_ISSUE_DATE;
import static jp.co.ralbedor.android.vallerex.license.model.LicenseController.LicenseCheckResult.P_BEFORE_LAST_END_DATE;
import static jp.co.ralbedor.android.vallerex.license.model.LicenseController.LicenseCheckResult.P_BEFORE_LAST_START_DATE;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Policy flags are in the stand-in's bit layout (shadows.drm.ShadowUseCondition).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LicenseControllerTest {
    /**
     * A policy use flag: with it set, a licence with zero credits left fails.
     */
    public static final int ACCESS_LIMIT = 0x01;
    /**
     * The invalid flags start here, one bit each, so they combine with | (for example 0x01 | 0x02
     * | 0x04 = 0x07); they go in a different field from the use flags, which is why 0x01 appears
     * twice.
     */
    public static final int BEFORE_ISSUE_DATE = 0x01;
    public static final int BEFORE_LAST_END_DATE = 0x02;
    public static final int BEFORE_LAST_START_DATE = 0x04;
    public static final int ILLEGAL_CURRENT_TIME = 0x08;
    public static final int PASSED_VALID_TIME = 0x10;
    /**
     * One hour in milliseconds: 60 × 60 × 1000.
     */
    public static final long HOUR = 3600000L;

    /**
     * A valid licence (status 1) with a policy of these use and invalid flags and one credit.
     */
    public static License license(int useFlags, int invalidFlags) {
        Policy policy = new Policy();
        policy.setPolicyFlagValue(useFlags);
        policy.setInvalidFlagValue(invalidFlags);
        License license = new License();
        license.setPolicy(policy);
        license.setStatus(1);
        // One credit, so the access-limit check passes unless a test sets the credits to 0.
        license.setCreaditsLeft(1);
        return license;
    }

    @Test
    public void checksRunInOrderAndReportTheFirstFailure() {
        long now = System.currentTimeMillis();
        // Sets every check to fail: the three flagged last-use dates and the start date are an
        // hour ahead, the contract ended an hour ago and no credits are left.
        License license = license(ACCESS_LIMIT, BEFORE_ISSUE_DATE | BEFORE_LAST_END_DATE | BEFORE_LAST_START_DATE);
        license.setLastIssueDate(now + HOUR);
        license.setLastEndDate(now + HOUR);
        license.setLastStartDate(now + HOUR);
        license.setStartDate(now + HOUR);
        license.setEndContractDate(now - HOUR);
        license.setCreaditsLeft(0);

        // Each call returns the first failing check, and zeroing that date lets the next call
        // reach the following check, from issue date down to credits.
        assertEquals(P_BEFORE_ISSUE_DATE, license.checkAndInvalidate());
        license.setLastIssueDate(0);
        assertEquals(P_BEFORE_LAST_END_DATE, license.checkAndInvalidate());
        license.setLastEndDate(0);
        assertEquals(P_BEFORE_LAST_START_DATE, license.checkAndInvalidate());
        license.setLastStartDate(0);
        assertEquals(L_BEFORE_START_DATE, license.checkAndInvalidate());
        license.setStartDate(0);
        assertEquals(L_PASSED_END_CONTRACT_DATE, license.checkAndInvalidate());
        license.setEndContractDate(0);
        // The credit check comes last; reaching it shows that none of the date failures changed
        // the status, since none of their invalidating flags was set.
        assertEquals(L_OVER_ACCES_LIMIT, license.checkAndInvalidate());
        // running out of credits invalidated it
        assertEquals(INVALID_STATUS, license.checkAndInvalidate());

        // without their flags the issue and last-use dates are not checked
        license = license(0, 0);
        license.setFirstIssueDate(now + HOUR);
        license.setLastEndDate(now + HOUR);
        license.setLastStartDate(now + HOUR);
        // Future dates pass when their flags are absent, and status 1 with one credit gives
        // AVAILABLE.
        assertEquals(LicenseController.LicenseCheckResult.AVAILABLE, license.checkAndInvalidate());

        // Any status other than 1 fails here: 2 gives INVALID_STATUS and -1 gives CORRUPTED_FILE.
        license.setStatus(2);
        assertEquals(INVALID_STATUS, license.checkAndInvalidate());
        license.setStatus(-1);
        assertEquals(CORRUPTED_FILE, license.checkAndInvalidate());
    }

    @Test
    public void onlyFlaggedFailuresInvalidate() {
        long now = System.currentTimeMillis();
        // a clock before the last use: only with the illegal-current-time flag
        License license = license(0, BEFORE_LAST_START_DATE);
        license.setLastStartDate(now + HOUR);
        // Without ILLEGAL_CURRENT_TIME the failure is reported but the status stays 1.
        assertEquals(P_BEFORE_LAST_START_DATE, license.checkAndInvalidate());
        assertEquals(1, license.getStatus());
        license = license(0, BEFORE_LAST_START_DATE | ILLEGAL_CURRENT_TIME);
        license.setLastStartDate(now + HOUR);
        assertEquals(P_BEFORE_LAST_START_DATE, license.checkAndInvalidate());
        // With ILLEGAL_CURRENT_TIME the same failure sets the status to 0.
        assertEquals(0, license.getStatus());

        // an ended contract: only with the passed-valid-time flag
        license = license(0, ILLEGAL_CURRENT_TIME);
        license.setEndContractDate(now - HOUR);
        // ILLEGAL_CURRENT_TIME alone does not invalidate for an ended contract, because each kind
        // of failure answers to its own flag.
        assertEquals(L_PASSED_END_CONTRACT_DATE, license.checkAndInvalidate());
        assertEquals(1, license.getStatus());
        license = license(0, PASSED_VALID_TIME);
        license.setEndContractDate(now - HOUR);
        // The result is not asserted here; only the change of status is.
        license.checkAndInvalidate();
        assertEquals(0, license.getStatus());

        // a licence not yet started: never
        license = license(ACCESS_LIMIT, ILLEGAL_CURRENT_TIME | PASSED_VALID_TIME);
        license.setStartDate(now + HOUR);
        license.setCreaditsLeft(0);
        // The start check comes before the credit check, so the zero credits are never reached,
        // and the status stays 1 even with both time flags set.
        assertEquals(L_BEFORE_START_DATE, license.checkAndInvalidate());
        assertEquals(1, license.getStatus());
    }
}
