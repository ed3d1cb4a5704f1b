/*
 * Decides whether a license may be used and tracks one usage session against it. checkLicense
 * branches on the license status and, for status 1, runs clock, start-date, contract-end and
 * credit checks in a fixed order. It returns the first check that fails, or AVAILABLE. Some
 * failures call invalidate, which sets status 0, and then write the license back through
 * CypherFile. startUse and endUse bracket a session, stamping times and spending credits, while
 * the state object records whether a session is open.
 */
package jp.co.ralbedor.android.vallerex.license.model;

import vallerex.core.ValleRexException;
import state.InvalidLicenseState;
import state.InUseLicenseState;
import state.IdleLicenseState;
import state.LicenseState;
import storage.FileType;

import java.util.Date;

import jp.co.ralbedor.android.vallerex.license.licenseFolder.CypherFile;

public class LicenseController {

	public enum LicenseCheckResult {
		AVAILABLE,
		INVALID_STATUS,
		UNMUCH_LOGON_USER,
		P_BEFORE_ISSUE_DATE,
		P_BEFORE_LAST_START_DATE,
		P_BEFORE_LAST_END_DATE,
		L_BEFORE_START_DATE,
		L_PASSED_END_CONTRACT_DATE,
		L_OVER_USER_LIMIT,
		L_OVER_ACCES_LIMIT,
		CORRUPTED_FILE
	}
	
	private final License license;
	private LicenseState state;
	
	public LicenseController(License license) {
		super();
		this.license = license;
		state = new IdleLicenseState();
	}
	
	/**
	 * Invalidates and saves only when the policy's invalid flag reports the current time as
	 * illegal, and returns whether it did.
	 */
	private boolean handleInvalidPolicy(Policy policy) {
		if (policy.getInvalidFlag().checkIllegalCurrentTime()) {
			invalidate();
			saveLicenseFile();
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * A ValleRexException is only printed, so callers keep the in-memory change even when the
	 * write failed.
	 */
	private void saveLicenseFile() {
		CypherFile licenseFile = new CypherFile(FileType.LICENSE_FILE);
		licenseFile.setDataSource(this.license);
		try {
			licenseFile.saveFile();
		} catch (ValleRexException e) {
			e.printStackTrace();
		}
		
	}

	
	public void resetState() {
		this.state = new IdleLicenseState();
	}
	
	/**
	 * Only status 1 runs the checks. Status 0 or 2 gives INVALID_STATUS, and -1 or any other value
	 * gives CORRUPTED_FILE.
	 */
	public LicenseCheckResult checkLicense() {
		switch (this.license.getStatus()) {
		case 1:
			Date currentTime = new Date();
			long currentTimeMilli = currentTime.getTime();
			
			// The clock checks come first, and each runs only if the policy enables it. A current
			// time earlier than a recorded time yields a P_ result. A last issue date of 0 counts
			// as unset.
			if (this.license.getPolicy().getInvalidFlag().checkBeforeIssueDate()) {
                if ((currentTimeMilli < this.license.getFirstIssueDate()) ||
                        (this.license.getLastIssueDate() > 0 && currentTimeMilli < this.license.getLastIssueDate())) {
					//server時刻以前
					handleInvalidPolicy(this.license.getPolicy());
					return LicenseCheckResult.P_BEFORE_ISSUE_DATE;
				}
			}
			
			
			// Last end is checked before last start. With last end 5000 ms and now 4000 ms, and
			// the issue check passing, the result is P_BEFORE_LAST_END_DATE.
			if (this.license.getPolicy().getInvalidFlag().checkBeforeLastEndDate()) {
				//最終終了日時前
				if (currentTimeMilli < this.license.getLastEndDate()) {
					handleInvalidPolicy(this.license.getPolicy());
					return LicenseCheckResult.P_BEFORE_LAST_END_DATE;
				}
			}
			if (this.license.getPolicy().getInvalidFlag().checkBeforeLastStartDate()) {
				//最終開始日時前
				if (currentTimeMilli < this.license.getLastStartDate()) {
					handleInvalidPolicy(this.license.getPolicy());
					return LicenseCheckResult.P_BEFORE_LAST_START_DATE;
				}
			}
			
            if (0 < this.license.getStartDate() &&
                    currentTimeMilli < this.license.getStartDate()) {
                return LicenseCheckResult.L_BEFORE_START_DATE;
			}
			
            if (this.license.getEndContractDate() != 0   //not unlimited
                    && this.license.getEndContractDate() < currentTimeMilli) {
                // A passed contract end is reported either way, but it invalidates and saves only
                // when the policy flag says so.
                if (this.license.getPolicy().getInvalidFlag().checkPassedValidTime()) {
					invalidate();
					saveLicenseFile();
				}
				return LicenseCheckResult.L_PASSED_END_CONTRACT_DATE;	
			}
			
			
			if (this.license.getPolicy().getPolicyFlag().checkAccessLimit()) {
				//アクセス上限を使った場合
				if (this.license.getCreaditsLeft() <= 0) {
					invalidate();
					saveLicenseFile();
					return LicenseCheckResult.L_OVER_ACCES_LIMIT;
				}
			}
			
			return LicenseCheckResult.AVAILABLE;
		case 0:
		case 2:
			return LicenseCheckResult.INVALID_STATUS;
		case -1:
		default:
			return LicenseCheckResult.CORRUPTED_FILE;
		}
	}
	
	public void invalidate() {
		// status 0 is reported as INVALID_STATUS by checkLicense
		this.license.setStatus(0);
		this.state = new InvalidLicenseState();
	}
	
	
	public boolean isInUse() {
		return this.state.isInUse();
	}
	
	/**
	 * With no credits left, the license is invalidated and the state stays invalid rather than
	 * idle. Example: with 1 credit, startUse drops it to 0, endUse then invalidates, and the next
	 * checkLicense returns INVALID_STATUS.
	 */
	public void endUse() {
		
		if (this.state.isInUse()) {
			Date currentTime = new Date();
			this.license.setLastEndDate(currentTime.getTime());
			
			if (this.license.getPolicy().getPolicyFlag().checkAccessLimit()) {
				if (this.license.getCreaditsLeft() <= 0) {
					invalidate();
					return;
				}
			}
		} 
		this.state = new IdleLicenseState();
	}


	/**
	 * While a session is open, no counters change. The first-use dates are set only while they are
	 * still 0. Each new session adds one use and, under an access limit, takes one credit.
	 */
	public void startUse() {
		if (!this.state.isInUse()) {
			Date currentTime = new Date();
			long currentTimeMilli = currentTime.getTime();
			
			if (this.license.getFirstUsedDate() == 0) this.license.setFirstUsedDate(currentTimeMilli);
			if (this.license.getFirstUseDateAfterReIssue() == 0) this.license.setFirstUseDateAfterReIssue(currentTimeMilli);
			this.license.setLastStartDate(currentTimeMilli);
			this.license.setTotalUseCnt(this.license.getTotalUseCnt() + 1);
			
			if (this.license.getPolicy().getPolicyFlag().checkAccessLimit()) {
				//アクセス上限を使った場合
				this.license.setCreaditsLeft(this.license.getCreaditsLeft() - 1);	
			}
		} 
		this.state = new InUseLicenseState();	
	}
	
}
