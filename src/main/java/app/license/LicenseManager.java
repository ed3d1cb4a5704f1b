/*
 * Manages licenses on the device, keyed by content id. requestLicenses asks the license server for
 * items, checks the clock lag and sorts each usable item into renewals of stored licenses
 * (newLicenses) or first-time items (pendingItems). restoreLicense later saves one of those to an
 * encrypted file and registers it. startLicenseFlow validates a stored license and starts use, and
 * endLicense/endAll close it. Every use is tracked in startedLicenses and usingLicenses.
 * confirmLicense reuses the requestTime of the last request and builds the dialog that runDialog
 * shows.
 */
package app.license;

import response.ErrorInfo;
import response.LicenseInfo;

import server.License2;
import server.LicenseServerClient;
import server.ReplyParser;
import server.ServerException;
import server.ServerResultException;

import content.ContentInfo;

import service.AppContext;

import network.NetworkState;

import logging.Logger;

import storage.FileType;

import app.license.ui.LicenseCallback;
import app.license.ui.LicenseCheckFlow;
import app.license.ui.LicenseConfirmDialog;
import app.license.ui.LicenseListener;
import app.license.ui.LicenseUseListener;

import vallerex.core.ValleRexException;

import vallerex.support.DateUtils;
import vallerex.support.ErrorRethrower;
import vallerex.support.MessageBundle;
import vallerex.support.TextUtils2;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.ralbedor.android.vallerex.crypto.CryptoJni;
import jp.co.ralbedor.android.vallerex.license.licenseFolder.CypherFile;
import jp.co.ralbedor.android.vallerex.license.model.CypherDataModel;
import jp.co.ralbedor.android.vallerex.license.model.License;
import jp.co.ralbedor.android.vallerex.license.model.LicenseController;
import jp.co.ralbedor.android.vallerex.license.model.Policy;
import jp.co.ralbedor.android.vallerex.monitor.MonitorData;
import jp.co.ralbedor.android.vallerex.monitor.MonitorManager;

import lombok.SneakyThrows;

public class LicenseManager implements LicenseUseListener
{
	private static final boolean assertionsOff = true;
	/**
	 * Added to offset, so every request key is 16 + 0 = 16 random bytes.
	 */
	private final int keyLength = 16;	//Cipher Key length
	private final int offset = 0;			//Offset for Cipher
	/**
	 * Licenses known for each content id, filled by updateLicense, restoreLicense and endLicense.
	 */
	private Map licensesById = new HashMap();
	/**
	 * Server items with no stored license yet, refilled by each requestLicenses and consumed by
	 * restoreLicense.
	 */
	private List pendingItems = new ArrayList();
	private List newLicenses = new ArrayList();
	/**
	 * Copy of each license taken before use() changes it, keyed by content id and dropped again in
	 * endLicense.
	 */
	private Map startedLicenses = new HashMap();
	private Map usingLicenses = new HashMap();
	private LicenseCheckFlow flow = null;
	private LicenseConfirmDialog dialog = null;
	private Date requestTime;
	private AppContext context;

	private ErrorInfo parseReply(String xml, License2 item)
			throws ServerException
	{
		return new ReplyParser(xml).parse(item);
	}

	/**
	 * Maps a check result to an error code and message, and records a detail code and the license
	 * in the monitor data for reporting. The three P_ clock results share error 1243 but keep
	 * distinct detail codes, so the report still tells them apart. Any result not listed falls
	 * back to internal error 200.
	 */
	private static ValleRexException toLicenseException(
			LicenseController.LicenseCheckResult result,
			License license, MonitorData data)
	{
		ValleRexException e;
		switch (result) {
		case L_OVER_USER_LIMIT:
			data.setErrorDetailInfo("JEDLMCEA08");
			data.setContentInfo(license);
			e = new ValleRexException(614, 
					MessageBundle.getMessage("LI_LICSVR_MAX_PC"));
			break;
		case L_PASSED_END_CONTRACT_DATE:
			data.setErrorDetailInfo("JEDLMCEA07");
			data.setContentInfo(license);
			e = new ValleRexException(1241,
					MessageBundle.getMessage("LI_FILE_LICENSE_EXPIRED"));
			break;
		case L_BEFORE_START_DATE:
			data.setErrorDetailInfo("JEDLMCEA06");
			data.setContentInfo(license);
			e = new ValleRexException(1240,
					MessageBundle.getMessage
					("LI_FILE_LICENSE_NOT_EFFECTIVE",
							DateUtils.formatLogDate
							(new Date(license.getStartDate()))));
			break;
		case L_OVER_ACCES_LIMIT:
			data.setErrorDetailInfo("JEDLMCEA09");
			data.setContentInfo(license);
			e = new ValleRexException(1239,
					MessageBundle.getMessage
					("LI_FILE_LICENSE_NO_CREDITS"));		
			break;
		case P_BEFORE_ISSUE_DATE:
			data.setErrorDetailInfo("JEDLMCEA03");
			data.setContentInfo(license);
			e = new ValleRexException(1243,
					MessageBundle.getMessage
					("LI_FILE_LICENSE_BAD_CURRENT_TIME"));
			break;
		case P_BEFORE_LAST_START_DATE:
			data.setErrorDetailInfo("JEDLMCEA04");
			data.setContentInfo(license);
			e = new ValleRexException(1243,
					MessageBundle.getMessage
					("LI_FILE_LICENSE_BAD_CURRENT_TIME"));
			break;
		case P_BEFORE_LAST_END_DATE:
			data.setErrorDetailInfo("JEDLMCEA05");
			data.setContentInfo(license);
			e = new ValleRexException(1243,
					MessageBundle.getMessage
					("LI_FILE_LICENSE_BAD_CURRENT_TIME"));
			break;
		case UNMUCH_LOGON_USER:
			data.setErrorDetailInfo("JEDLMCEA02");
			data.setContentInfo(license);
			e = new ValleRexException(1244,
					MessageBundle.getMessage
					("LI_FILE_LICENSE_NOT_LICENSED_USER"));
			break;
		case INVALID_STATUS:
			data.setErrorDetailInfo("JEDLMCEA01");
			data.setContentInfo(license);
			e = new ValleRexException(1242,
					MessageBundle.getMessage("LI_FILE_LICENSE_NOT_ACTIVE"));
			break;
		case CORRUPTED_FILE:
			data.setErrorDetailInfo("JEDLMCEA10");
			data.setContentInfo(license);
			e = new ValleRexException(1231,
					MessageBundle.getMessage("LI_FILE_LICENSE_BROKEN"));
			break;
		default:
			data.setErrorDetailInfo("JEDLMCEA11");
			data.setContentInfo(license);
			e = new ValleRexException(200,
					MessageBundle.getMessage("LI_INTERNAL_ERROR"));
			break;
		}
		return e;
	}

	/**
	 * Builds the replacement license from a server item. Issue date, allowed counts, end date and
	 * an active status of 1 come from the item, and last start and end dates reset to 0. Usage
	 * history, policy, device, alias and credits carry over from the stored license.
	 */
	private License renewLicense(License oldLicense, License2 item) {
		License license = new License(this.context.getServiceId(), item);
		license.setLastIssueDate(item.getIssueDate().getTime());
		license.setLicensiblePC(item.getLicensiblePC());
		license.setLicensibleIssue(item.getLicensibleIssue());
		license.setStatus(1);
		license.setEndContractDate(item.getEndContractDate().getTime());
		license.setLastStartDate(0L);
		license.setLastEndDate(0L);
		license.setTotalUseCnt(oldLicense.getTotalUseCnt());
		license.setFirstIssueDate(oldLicense.getFirstIssueDate());
		license.setFirstUsedDate(oldLicense.getFirstUsedDate());
		license.setFirstUseDateAfterReIssue(oldLicense.getFirstUseDateAfterReIssue());
		license.setStartDate(oldLicense.getStartDate());
		license.setPolicy(oldLicense.getPolicy());
		license.setDeviceId(oldLicense.getDeviceId());
		license.setAlias(oldLicense.getAlias());
		license.setCreaditsLeft(oldLicense.getCreaditsLeft());
		return license;
	}

	/**
	 * A missing stored license (no file, or no policy found for it) makes the item pending.
	 * Otherwise the renewal must pass three checks, each reported as 1242. Example: stored end
	 * date 1000 and item end date 1000 fail the third check because 1000 is not after 1000.
	 */
	private void checkItem(License2 item)
			throws ValleRexException
			{
		License oldLicense = new License(this.context.getServiceId(), item);
		oldLicense = loadLicense(oldLicense);
		MonitorData data = new MonitorData();
		if (oldLicense == null) {
			this.pendingItems.add(item);
		} else {
			if (oldLicense.getPolicy().getPolicyFlag().checkAccessLimit() &&
					(item.getRemainingCount() <= 0)) {
				data.setErrorInternalCode("JEILMFEL01");
				data.setContentInfo(oldLicense);
				MonitorManager.sendError(1242, data);
				throw new ValleRexException(1242,
						MessageBundle.getMessage("LI_FILE_LICENSE_NOT_ACTIVE"));
			}
			if (item.getEndContractDate() == null) {
				data.setErrorInternalCode("JEILMFEL02");
				data.setContentInfo(oldLicense);
				MonitorManager.sendError(1242, data);
				throw new ValleRexException(1242,
						MessageBundle.getMessage("LI_FILE_LICENSE_NOT_ACTIVE"));
			}
			if ((oldLicense.getEndContractDate() > 0L) &&
					(!item.getEndContractDate().after(new Date(oldLicense.getEndContractDate())))) {
				data.setErrorInternalCode("JEILMFEL03");
				data.setErrorDetailInfo("JEDLMFEL01;date=" + MonitorData.formatDate(item.getEndContractDate()));
				data.setContentInfo(oldLicense);
				MonitorManager.sendError(1242, data);
				throw new ValleRexException(1242,
						MessageBundle.getMessage("LI_FILE_LICENSE_NOT_ACTIVE"));
			}
			License newLicense = renewLicense(oldLicense, item);
			this.newLicenses.add(newLicense);
		}
			}

	@SneakyThrows
	private void checkItems(List items)
	{
		ValleRexException fail = null;
		int succ = 0;
		Iterator localIterator = items.iterator();
		while ( localIterator.hasNext() ) {
			License2 item = (License2)localIterator.next();
			if ((item.getErrorCode() == 0) &&
					(((item.getLicensibleIssue() == null) || (item.getLicensibleIssue().intValue() >= 0))
							&&
							((item.getLicensiblePC() == null) ||
									(item.getLicensiblePC().intValue() >= 0)))) {
				try {
					checkItem(item);
					succ++;
				} catch (ValleRexException e) {
					fail = e;
				}
			}
		}
		if (succ == 0) {
			if (fail == null) {
				throw new ValleRexException(619,
						MessageBundle.getMessage("LI_AUTH_ERROR_NOT_PURCHASE"));
			}
			throw fail;
		}		
	}

	/**
	 * Returns true only for AVAILABLE. When caller is false, expired or inactive licenses, and
	 * other failures with status 0, just return false. A start date in the future, or any other
	 * failure with a nonzero status, always throws.
	 */
	public static boolean checkLicense(License license, boolean caller)
			throws ValleRexException
	{
		if (license.getPolicy() == null)
		{
			// The flag is true, so a missing policy is reported as internal error 200 rather than
			// as an AssertionError.
			if (!assertionsOff) {
				throw new AssertionError("License doesn't have a policy.");
			}
			throw new ValleRexException(200,
					MessageBundle.getMessage("LI_INTERNAL_ERROR"));
		}

		LicenseController.LicenseCheckResult result =
				license.checkAndInvalidate();
		MonitorData data = new MonitorData();
		switch (result)
		{
		case AVAILABLE:
			break;
		case INVALID_STATUS:
		case L_PASSED_END_CONTRACT_DATE:
			if (caller) {
				data.setErrorInternalCode("JEILMIAV01");
				ValleRexException e = toLicenseException(result, license, data);
				MonitorManager.sendError(e.getErrorCode(), data);
				throw e;
			}
			else
			{
				return false;
			}

		case L_BEFORE_START_DATE:
			data.setErrorInternalCode("JEILMIAV02");
			ValleRexException e = toLicenseException(result, license, data);
			MonitorManager.sendError(e.getErrorCode(), data);
			throw e;
		default:
			if (license.getStatus() != 0) { 
				data.setErrorInternalCode("JEILMIAV04");
				ValleRexException e1 = toLicenseException(result, license, data);
				MonitorManager.sendError(e1.getErrorCode(), data);
				throw e1;
			}
			if (caller) {
				data.setErrorInternalCode("JEILMIAV03");
				ValleRexException e2 = toLicenseException(result, license, data);
				MonitorManager.sendError(e2.getErrorCode(), data);
				throw e2;
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Writes the license into a fresh encrypted license file and returns whether the write
	 * succeeded.
	 */
	private boolean saveLicenseFile(License license) throws ValleRexException
	{
		CypherFile cypherFile = new CypherFile(FileType.LICENSE_FILE);
		cypherFile.setNewFile();
		cypherFile.setDataSource(license);
		if (cypherFile.saveFile()) {
			return true;
		}
		return false;
	}

	@Override
	public void release()
	{
	}

	/**
	 * Null and already-used licenses are ignored. The snapshot is stored before use() runs so it
	 * keeps the pre-use state. A failed save is only logged, and the license still counts as in
	 * use.
	 */
	@Override
	public void startUse(License aLicense)
	{
		if (aLicense == null) {
			return;
		}

		if (this.usingLicenses.containsKey(aLicense.getContentId())) {
			return;
		}

		License startedLicense = new License(aLicense);
		this.startedLicenses.put(startedLicense.getContentId(), startedLicense);
		aLicense.use();
		this.usingLicenses.put(aLicense.getContentId(), aLicense);
		try
		{
			if (!saveLicenseFile(aLicense)) {
				Logger.debug("LicenseManager", "[licenseUseStart] License write error(start)");
			}
		} catch (ValleRexException e) {
			Logger.debug("LicenseManager", String.valueOf(e.getErrorCode()));
		}
	}

	/**
	 * Clears the previous request's results before calling the server, so restoreLicense and
	 * confirmLicense always work on the latest request.
	 */
	@SneakyThrows
	public LicenseInfo requestLicenses(List items, boolean landscape){
		LicenseServerClient client = LicenseServerClient.getInstance();
		this.newLicenses.clear();
		this.pendingItems.clear();
		this.requestTime = new Date();
		String uuid = null;
		String aliasStr = null;
		CryptoJni crypto = new CryptoJni();
		byte[] key = crypto.createCryptoRandomBytes(this.keyLength + this.offset);
		LicenseInfo reply;
		try {
			uuid = this.context.deviceManager.registerDevice();
			aliasStr = this.context.deviceManager.findAliasByDeviceId(uuid);
			String hashStr = this.context.deviceManager.findRevisionByDeviceId(uuid);
			String hashType = this.context.deviceManager.findDevice(uuid);

			// An empty alias falls back to the registered device id as the key string.
			String keyStr = TextUtils2.isNullOrZeroBytes(aliasStr) ? uuid : aliasStr;
			reply = client.requestLicenses(this.context.getServiceId(), key, keyStr,
					hashStr, items, this.requestTime, landscape, hashType);

			if (reply == null) {
				throw new ValleRexException(508,
						MessageBundle.getMessage("LI_COMM_INVALID_SERVER_RESPONSE"));
			}
		} catch (ValleRexException e) {
			throw e;
		} catch (Exception e) {
			// Any failure other than ValleRexException, such as a network error, is wrapped as
			// 603.
			throw new ValleRexException(603,
					MessageBundle.getMessage("LI_LICSVR_INET_ERROR"), e);
		}
		if (reply.getItems().size() != 0)
		{
			// The server error is raised only when no item came back without an error
			int errorIndex = 0;
			Iterator localIterator = reply.getItems().iterator();
			// Example: error codes 5 then 0 hit the break at the second item, so nothing is
			// thrown. Codes 5 then 7 run out the loop with errorIndex 7, and the client's
			// exception for 7 is thrown if it has one.
			while (true) {
				if (!localIterator.hasNext()) {
					ServerResultException e = client.getResultException(errorIndex);
					if (e != null) {
						throw e;
					}
					break;
				}
				License2 item = (License2)localIterator.next();
				if (item.getErrorCode() == 0)
					break;
				errorIndex = item.getErrorCode();
			}
		}

		Date serverTime = reply.getServerTime();
		// Request time minus server time in milliseconds, compared with the allowed lag. Example:
		// a server 360000 ms ahead against an allowance of 300000 gives error 621.
		long timelag = this.requestTime.getTime() - serverTime.getTime();
		if (reply.getAllowedTimeLag() < Math.abs(timelag)) {
			throw new ValleRexException(621,
					MessageBundle.getMessage
					("LI_LICSVR_UNALLOWABLE_TIMELAG"));
		}
		for (License2 item : (List<License2>) reply.getItems()) {
			item.setRequestDate(this.requestTime);
		}
		for (License2 item : (List<License2>) reply.getItems()) {
			item.setDeviceId(uuid);
			item.setAlias(aliasStr);
		}
		checkItems(reply.getItems());
		return reply;
	}

	public void setContext(AppContext context)
	{
		this.context = context;
	}

	/**
	 * The dialog exists only after confirmLicense. Without it, without an activity, when it is
	 * unavailable or when offline, the callback succeeds at once.
	 */
	public void runDialog(Activity activity, LicenseCallback callback)
	{
		if ((this.dialog == null) ||
				(activity == null) ||
				(!this.dialog.isAvailable()) ||
				(!NetworkState.getInstance().isOnline())) {
			callback.onSuccess();
		} else {
			this.dialog.setActivity(activity);
			this.dialog.setCallback(callback);
			this.dialog.show();
		}
	}

	/**
	 * Requires a stored license for contentId, a non-empty item list and an item that matches both
	 * its license id and contentId. The alias sent is the matched item's confirm alias, else the
	 * first item's alias, else its device id. Server failures are only logged, and the dialog is
	 * built from the matched item either way.
	 */
	public void confirmLicense(List items, String contentId, String status)
	{
		LicenseServerClient client = LicenseServerClient.getInstance();
		License tmpLicense = (License)this.licensesById.get(contentId);
		List<License2> confirmItems = new ArrayList<License2>();
		for (License2 item : (List<License2>)items)
		{
			if ((tmpLicense.getLicenseId().equals(item.getLicenseId())) &&
					(item.getContentId().equals(contentId)))
			{
				confirmItems.add(item);
				break;
			}
		}
		CryptoJni crypto = new CryptoJni();
		byte[] key = crypto.createCryptoRandomBytes(this.keyLength + this.offset);
		try {
			String deviceId = ((License2)items.get(0)).getDeviceId();
			String alias = ((License2)items.get(0)).getAlias();
			String serviceId = this.context.getServiceId();

			if (!TextUtils2.isNullOrZeroBytes(confirmItems.get(0).getConfirmAlias())) {
				alias = confirmItems.get(0).getConfirmAlias();
			} else if (TextUtils2.isNullOrZeroBytes(alias)) {
				alias = deviceId;
			}
			String reply = client.confirmLicense(serviceId, key,
					alias, confirmItems, this.requestTime, status);            
			if (reply == null) {
				Logger.debug("LicenseManager", "execLicenseConfirm errCode" + String.valueOf(508));
			}
		} catch (ValleRexException e) {
			Logger.debug("LicenseManager", "execLicenseConfirm errCode" + String.valueOf(e.getErrorCode()));
		} catch (Exception e) {
			Logger.debug("LicenseManager", "execLicenseConfirm err " + e.getMessage());
		}
		ContentInfo contentInfo = this.context.getContentInfo(contentId);
		this.dialog = new LicenseConfirmDialog(confirmItems.get(0).getDescription(),
				confirmItems.get(0).getEndContractDate(),
				confirmItems.get(0).getLicensiblePC(),
				confirmItems.get(0).getLicensibleIssue(),contentInfo.getDialogTitle(),
				contentInfo.getDialogMessage(),contentInfo.getDialogPositiveText(),
				contentInfo.getDialogNegativeText());
	}

	/**
	 * An unknown content id counts as deleted. The map entry is dropped only after the file delete
	 * succeeds.
	 */
	public boolean deleteLicense(String contentId)
	{		
		if (!this.licensesById.containsKey(contentId))
		{
			return true;
		}
		Logger.debug("LicenseManager", "Delete Licenses ContentId:" + contentId);
		CypherFile cypherFile = new CypherFile(FileType.LICENSE_FILE);
		cypherFile.setDataSource((CypherDataModel)this.licensesById.get(contentId));
		if (cypherFile.deleteFile()) {
			this.licensesById.remove(contentId);
			return true;
		}

		Logger.debug("LicenseManager", "[deleteLicense] Delete Licenses Failed.");
		return false;
	}

	/**
	 * An unknown content id throws 1242 with no message, and content already in use returns true.
	 * A policy missing from the license is looked up, and false is returned if none is found.
	 * checkLicense runs with caller true, so any failed check throws. Online, a LicenseCheckFlow
	 * with this manager as its use listener takes over. Offline, use starts immediately.
	 */
	@SneakyThrows
	public boolean startLicenseFlow(String contentId, LicenseListener listener, Activity activity)
	{
		if (!this.licensesById.containsKey(contentId)) {
			ValleRexException e = new ValleRexException();
			e.setErrorCode(1242);
			throw e;
		}

		License license = (License)this.licensesById.get(contentId);

		if (this.usingLicenses.containsKey(contentId)) {
			return true;
		}

		if (license.getPolicy() == null) {
			Policy pol = this.context.policyStore.findPolicy(license.getPolicyId());
			if (pol == null) {
				return false;
			}
			license.setPolicy(pol);
		}

		checkLicense(license, true);
		if (NetworkState.getInstance().isOnline()) {
			ContentInfo contentInfo = this.context.getContentInfo(contentId);
			this.flow = new LicenseCheckFlow
					(this, contentInfo.getFlowTitle(), contentInfo.getFlowMessage(), contentInfo.getFlowButtonText());
			this.flow.setListener(listener);
			this.flow.setLicense(license);
			this.flow.start(activity);
		} else {
			startUse(license);
			listener.onLicenseReceived(license);
		}
		return true;
	}

	/**
	 * Sends each item with a fresh 16-byte key until a reply parses to error info. That item then
	 * gets its token cleared and takes the returned key and any hash, marked SHA-256, and is
	 * returned. Returns null when no item yields error info.
	 */
	public License2 prepareItem(List items)
			throws ServerException, ServerResultException
			{
		LicenseServerClient client = LicenseServerClient.getInstance();
		CryptoJni crypto = new CryptoJni();
		byte[] key = crypto.createCryptoRandomBytes(this.keyLength +  this.offset);
		Iterator localIterator = items.iterator();
		while (localIterator.hasNext()) {
			License2 item = (License2)localIterator.next();
			String reply = client.requestReply(this.context.getServiceId(), key, item);
			if (reply != null)
			{
				ErrorInfo errorInfo = parseReply(reply, item);
				if (errorInfo != null)
				{
					if (item.getToken() != null) {
						item.setToken(null);
					}

					if (errorInfo.getKey() != null) {
						item.setKey(errorInfo.getKey());
					}

					if (!TextUtils2.isNullOrZeroBytes(errorInfo.getHash())) {
						item.setHash(errorInfo.getHash());
						item.setHashAlgorithm("SHA-256");
					}
					return item;
				}
			}
		}
		return null;
			}

	/**
	 * The copy given to the cipher file serves as the lookup, and a successful read replaces it
	 * with the stored license. A stored license whose policy cannot be found returns null, the
	 * same as no file, so checkItem treats its item as pending.
	 */
	@SneakyThrows
	public License loadLicense(License license)
	{
		License tmpLicense = null;
		this.context.deviceManager.checkLicenseDevice(license);

		CypherFile cypherFile = new CypherFile(FileType.LICENSE_FILE);
		cypherFile.setDataSource(new License(license));
		if ((cypherFile.isExist()) && (cypherFile.readFile()))
		{
			tmpLicense = (License)cypherFile.getDataSource();

			Policy pol = this.context.policyStore.findPolicy(tmpLicense.getPolicyId());
			if (pol == null) {
				return null;
			}
			tmpLicense.setPolicy(pol);
		}
		return tmpLicense;
	}

	public void endAll()
	{
		// endLicense removes entries from usingLicenses, so iterate over a copy of the keys
		List<String> ids = new ArrayList<String>(this.usingLicenses.keySet());
		Iterator localIterator = ids.iterator();
		while (localIterator.hasNext()) {
			String contentId = (String)localIterator.next();
			endLicense(contentId);
		}
	}

	/**
	 * A save that returns false leaves the license in the in-use maps and returns early. A save
	 * that throws is only logged, and the license is still closed out and stored in licensesById.
	 */
	public void endLicense(String contentId)
	{
		if (!this.usingLicenses.containsKey(contentId)) {
			return;
		}

		License endLicense = (License)this.usingLicenses.get(contentId);
		endLicense.end();
		try
		{
			if (!saveLicenseFile(endLicense)) {
				Logger.debug("LicenseManager", "[endLicense] License write error(end)");
				return;
			}
		} catch (ValleRexException e) {
			Logger.debug("LicenseManager", String.valueOf(e.getErrorCode()));
		}

		this.usingLicenses.remove(contentId);
		this.startedLicenses.remove(contentId);
		this.licensesById.put(contentId, endLicense);
	}

	/**
	 * Renewals from the last requestLicenses are tried first, then pending items that have a known
	 * policy. The first license that saves is registered under contentId and handed to the content
	 * store. If none saves, contentId is left with no entry. Fatal errors are rethrown, and other
	 * failures are swallowed.
	 */
	public void restoreLicense(String contentId)
			throws ValleRexException
			{
		if (this.licensesById.containsKey(contentId)) {
			this.licensesById.remove(contentId);
		}
		try
		{
			Map updatedLicenses = new HashMap();
			for(License item : (List<License>)this.newLicenses){
				if (saveLicenseFile(item))
				{
					this.licensesById.put(contentId, item);
					updatedLicenses.put(item.getLicenseId(), item);
					break;
				}
			}

			if (updatedLicenses.size() != 0)
			{
				this.context.contentStore.attachLicenses(updatedLicenses);
				return;
			}
			for(License2 item : (List<License2>)this.pendingItems) {
				License newLicense = new License(this.context.getServiceId(), item);
				Policy pol = this.context.policyStore.findPolicy(newLicense.getPolicyId());
				if (pol == null) {
					continue;
				}
				newLicense.setPolicy(pol);
				newLicense.setFirstIssueDate(item.getIssueDate().getTime());
				newLicense.setStatus(1);
				if (saveLicenseFile(newLicense))
				{
					this.licensesById.put(contentId, newLicense);
					updatedLicenses.put(newLicense.getLicenseId(), newLicense);
					break;
				}
			}

			if (updatedLicenses.size() != 0)
			{
				this.context.contentStore.attachLicenses(updatedLicenses);
				return;
			}
		} catch (ValleRexException e) {
			ErrorRethrower.rethrowIfFatal(e);
		} catch (Exception e) {
		}
			}

	/**
	 * A license with the same license id as the stored one is kept unchanged. Otherwise the new
	 * license replaces the stored one or is added.
	 */
	public void updateLicense(License updateLicense)
	{
		if (this.licensesById.containsKey(updateLicense.getContentId()))
		{
			if (((License)this.licensesById.get(updateLicense.getContentId())).getLicenseId()
					.equals(updateLicense.getLicenseId()))
			{
				return;
			}
			this.licensesById.remove(updateLicense.getContentId());
			this.licensesById.put(updateLicense.getContentId(), updateLicense);
		} else {
			this.licensesById.put(updateLicense.getContentId(), updateLicense);
		}
	}
}
