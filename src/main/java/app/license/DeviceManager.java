/*
 * Works out the device ids that identify this app install to the license server for one account.
 * The constructor builds candidate devices from the device profile. collectDeviceIds matches each
 * candidate against device files saved for the account. It asks the server to validate a device
 * whose minor attributes differ, or to look up one still lacking an id, and saves the answer.
 * registerDevice returns the first collected id; registerLicenseDevice uses the ids to give a
 * license without a device id one whose license file exists. The public and protected methods
 * synchronize on the manager, which holds the shared device list and account id.
 */
package app.license;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import model.AndroidClientSpec;
import model.AppClientSpec;
import model.ClientSpec;
import server.LicenseServerClient;
import vallerex.core.ValleRexException;
import jp.co.ralbedor.android.vallerex.crypto.CryptoJni;
import jp.co.ralbedor.android.vallerex.license.licenseFolder.CypherFile;
import jp.co.ralbedor.android.vallerex.license.licenseFolder.FileManager;
import jp.co.ralbedor.android.vallerex.license.model.License;
import jp.co.ralbedor.android.vallerex.license.model.device.AndroidDevice;
import jp.co.ralbedor.android.vallerex.license.model.device.AppDefinedDevice;
import jp.co.ralbedor.android.vallerex.license.model.device.LicenseeDevice;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.request.DeviceRequestBody;
import jp.co.ralbedor.android.vallerex.monitor.MonitorData;
import logging.Logger;
import response.DeviceInfo;
import storage.FileType;
import vallerex.support.DeviceProfile;
import vallerex.support.MessageBundle;
import vallerex.support.TextUtils2;

public class DeviceManager
{
	/**
	 * Builds devices and their server handlers by scheme, where "AND" is an Android device and
	 * "APP" an app-defined device.
	 */
	protected class DeviceFactory
	{
		/**
		 * Returns null for any scheme other than "AND" or "APP".
		 */
		protected ClientSpec createHandler(LicenseeDevice licenseeDevice)
		{
			if (licenseeDevice.getScheme().equals("AND"))
				return new AndroidClientSpec((AndroidDevice)licenseeDevice);
			if (licenseeDevice.getScheme().equals("APP"))
				return new AppClientSpec((AppDefinedDevice)licenseeDevice);
			else
				return null;
		}

		/**
		 * Returns null when the hashed Android id is null or empty, so such a profile adds no
		 * device. The alias is set only when isSchemeAvailable allows it, which for "AND" is every
		 * time.
		 */
		LicenseeDevice createAndroidDevice(String accountId, DeviceProfile deviceInfo)
		{
			AndroidDevice result = new AndroidDevice(accountId, deviceInfo.getPackageName(),
					deviceInfo.getVersionName(), deviceInfo.getVersionCode(), deviceInfo.getSdkName(), deviceInfo.getLibraryVersion());

			if (isSchemeAvailable("AND", accountId))
			{
				result.setAlias(deviceInfo.resolveAlias(accountId));
			}
			
			String aid = deviceInfo.getHashedAndroidId();
			if(TextUtils2.isNullOrZeroBytes(aid))
			{
				return null;
			}
			else
			{
				result.setAndroidId(aid);
				result.setImei(deviceInfo.getSerialNumber());
				result.setSerial(deviceInfo.getUniqueId());
				result.setEmmc(deviceInfo.getMacAddress());
				result.setBuild(deviceInfo.getSdkVersion());
				result.setModel(DeviceProfile.getDeviceInfo());
				result.setCpu(deviceInfo.getAbi());

				return result;
			}
		}

		/**
		 * The scheme is the first three characters of the file name, so names must be at least
		 * three characters long; unknown schemes and files that fail readFile give null.
		 */
		LicenseeDevice loadDevice(String accountId, String file)
				throws ValleRexException
		{
			LicenseeDevice device = null;

			String scheme = file.substring(0, 3);
			if (scheme.equals("AND"))
			{
				device = new AndroidDevice(accountId, file);
			}
			else if (scheme.equals("APP"))
			{
				device = new AppDefinedDevice(accountId, file);
			}
			else
			{
				return null;
			}

			if (!device.readFile())
			{
				return null;
			}
			return device;
		}

		/**
		 * "AND" is always available, "APP" only while no device file for the account starts with
		 * "APP", and any other scheme never.
		 */
		private boolean isSchemeAvailable(String scheme, String account)
		{
			if (scheme.equals("AND"))
			{
				return true;
			}

			if (scheme.equals("APP"))
			{
				List files = FileManager.getInstance().listDeviceFiles(account);
				if (!TextUtils2.isEmptyList(files))
				{
					for (Iterator it = files.iterator(); it.hasNext();)
					{
						String file = (String) it.next();
						if (file.substring(0, 3).equals("APP"))
						{
							return false;
						}
					}
				}
				return true;
			}

			return false;
		}

		protected DeviceFactory()
		{
		}
	}


	/**
	 * Leaves the account id null and the device list empty.
	 */
	public DeviceManager()
	{
		randomLength = 16;
		devices = new ArrayList();
		deviceFactory = new DeviceFactory();
	}

	/**
	 * The argument is the account id; candidate devices are built at once from a new
	 * DeviceProfile.
	 */
	public DeviceManager(String service)
	{
		randomLength = 16;
		devices = new ArrayList();
		deviceFactory = new DeviceFactory();
		accountId = service;
		initDevices(new DeviceProfile());
	}

	/**
	 * Deletes the file of each device of the scheme and drops it from the given list; removing
	 * through the iterator keeps the iteration valid.
	 */
	private static void removeDevicesByScheme(String scheme, List lds)
	{
		LicenseeDevice dev;
		for (Iterator it = lds.iterator(); it.hasNext(); )
		{
			dev = (LicenseeDevice)it.next();
			if (dev.getScheme().equals(scheme))
			{
				dev.deleteFile();
				it.remove();
			}
		}
	}


	/**
	 * Does nothing when the license already has a device id. Otherwise it tries each collected id
	 * in order and adopts the first for which a license file with that id exists; with ids [A, B]
	 * and only B's file present, the license gets B. If none exists but a file without a device id
	 * does, that file is copied to the first id's name and that id is assigned.
	 */
	private void registerLicenseDevice(License license)
		throws ValleRexException
	{
		String deviceId = license.getDeviceId();
		if (!TextUtils2.isNullOrZeroBytes(deviceId))
		{
			return;
		}

		//デバイスIDが未設定、且つdevicesが1個も無い場合
		if (TextUtils2.isEmptyList(devices))
		{
			throw new ValleRexException(1402,
					 MessageBundle.getMessage("LI_FILE_DEVICE_NOT_FOUND"));
		}

		// Together with the check above, throws 1402 when there are no candidate devices or when
		// none of them ended with a device id.
		List deviceIds = collectDeviceIds();
		if(TextUtils2.isEmptyList(deviceIds))
		{
			throw new ValleRexException(1402,
					 MessageBundle.getMessage("LI_LICSVR_INET_ERROR"));
		}

		// Only the copy changes per candidate id, so the license itself takes an id only once a
		// file is found.
		License licenseCopy = new License(license);
		CypherFile file= new CypherFile(FileType.LICENSE_FILE);

		for(Iterator it = deviceIds.iterator(); it.hasNext();)
		{
			String id = (String)it.next();
			licenseCopy.setDeviceId(id);
			file.setDataSource(licenseCopy);
			if (file.isExist())
			{
				license.setDeviceId(id);
				return;
			}
		}


		file.setDataSource(license);
		if (file.isExist())
		{
			String outFile;

			licenseCopy.setDeviceId((String)deviceIds.get(0));
			outFile= licenseCopy.getFileName();
			file.copyFile(outFile);

			license.setDeviceId((String)deviceIds.get(0));
		}
	}

	/*
	@return List	device IDs obtained for the managed devices
	*/
	private List collectDeviceIds()
		throws ValleRexException
	{
		// Saved devices of the account, compared with each candidate below.
		List result = new ArrayList();
		List registerdDeviceList = loadDevices();
		for (Iterator it= devices.iterator(); it.hasNext();)
		{
			// 検証要求済みフラグ
			boolean agreed = false;
			LicenseeDevice allDevice = (LicenseeDevice)it.next();
			if(!TextUtils2.isEmptyList(registerdDeviceList))
			{
				for (Iterator vid = registerdDeviceList.iterator(); vid.hasNext();)
				{
					LicenseeDevice licenseeDevice = (LicenseeDevice)vid.next();
					// 大分類に同値のデバイスIDがある
					if (allDevice.verifyMajorAttributeValue(licenseeDevice) &&
						allDevice.getAppName().equals(licenseeDevice.getAppName()))
					{
						// The matching saved device's id info is copied onto the candidate, so it
						// counts as registered unless validation below clears it.
						allDevice.setDeviceIdInfo(licenseeDevice);
						// 小分類のデバイスIDが一致していない場合
						if (!allDevice.verifyMinorAttributeValue(licenseeDevice))
						{
							// デバイス検証要求
							validateDevice(allDevice, registerdDeviceList);
							// 検証要求済み
							agreed = true;
						}
					}
				}
				
			}
			// デバイス取得できなかった場合
			// かつ デバイス検証していない場合
			if (TextUtils2.isNullOrZeroBytes(allDevice.getDeviceId()) && (agreed == false))
			{
				// デバイス照会要求
				inquireDevice(allDevice, registerdDeviceList);
			}
			
			// Only candidates ending with a non-empty id are returned, in device list order, so
			// index 0 is the first device that has an id.
			if (!TextUtils2.isNullOrZeroBytes(allDevice.getDeviceId()))
			{
				//取得できたデバイスIDを全て返す
				result.add(allDevice.getDeviceId());
			}
		}
		
		return result;
	}
	

	
	
	/**
	 * Clears id, revision and alias before asking the server, so a failed or null response leaves
	 * the device without its old id and nothing is saved. On success the new values are written to
	 * the device file.
	 */
	private void validateDevice(LicenseeDevice ld, List lds)
			throws ValleRexException
	{
		ClientSpec handler = deviceFactory.createHandler(ld);

		// reset device info
		ld.setDeviceId("");
		ld.setRevision("");
		ld.setAlias("");

		DeviceRequestBody.CheckMode mode = DeviceRequestBody.CheckMode.validate;
		DeviceInfo deviceInfo = requestFromServer(handler, mode);
		if (deviceInfo == null)
		{
			return;
		}

		// error response
		if (deviceInfo.getErrorCode() > 0)
		{
			// Only the low 16 bits of the error code are compared; for example 0x00010149 masks to
			// 0x149, which is 329, and leads to a fresh inquiry.
			int category = 0xFFFF & deviceInfo.getErrorCode();
			if (329 == category)
			{
				inquireDevice(ld, lds);
			}
			return;
		}

		// save device
		ld.setDeviceId(deviceInfo.getDeviceId());
		ld.setRevision(deviceInfo.getRevision());
		ld.setAlias(deviceInfo.getAlias());
		ld.saveFile();
		return;
	}

	/**
	 * Sends 16 fresh random bytes with the account id and handler. Any failure, including a null
	 * server result turned into error 508, is logged and gives null, so callers see null instead
	 * of an exception.
	 */
	protected synchronized DeviceInfo requestFromServer(ClientSpec handler, DeviceRequestBody.CheckMode mode)
	{
		DeviceInfo ret = null;
		LicenseServerClient client = LicenseServerClient.getInstance();
		byte random[] = (new CryptoJni()).createRandomBytes(randomLength);
		try
		{
			//デバイスのリクエストを実行
			DeviceInfo result = client.requestDevice(
					accountId,
					random,
					handler,
					mode);
			
			if(result == null)
			{
				throw new ValleRexException(
						508,
						MessageBundle.getMessage("LI_COMM_INVALID_SERVER_RESPONSE"));
			}
			
			ret = result;
		}
		catch (ValleRexException ex)
		{
			Logger.error("DeviceManager", "LicenseException=" + ex.getMessage());
		}
		catch (Exception ex)
		{
			Logger.error("DeviceManager", "Exception=" + ex.getMessage());
		}
		return ret;
	  }

	/* 
	@return String	return first deviceID which Manager has
	*/
	public synchronized String registerDevice()
		throws ValleRexException
	{
		//デバイスが1個も無い場合
		if (TextUtils2.isEmptyList(devices))
		{
			throw new ValleRexException(1402,
					MessageBundle.getMessage("LI_FILE_DEVICE_NOT_FOUND"));
		}

		List deviceIds = collectDeviceIds();
		if(TextUtils2.isEmptyList(deviceIds))
		{
			throw new ValleRexException(1402,
					 MessageBundle.getMessage("LI_LICSVR_INET_ERROR"));
		}

		// The first collected id is handed to MonitorData and also returned.
		setMonitorDeviceId((String)deviceIds.get(0));


		return (String)(deviceIds.get(0));

	}

	public synchronized String findDevice(String alias)
	{
		return null;
	}

	/**
	 * initDevices adds this result only when non-null, so in this class the device list holds just
	 * the Android device from createDevice, if any.
	 */
	protected synchronized LicenseeDevice createDefaultDevice(DeviceProfile device)
	{
		return null;
	}

	/**
	 * For an "AND" device, saved devices of that scheme are deleted from disk and from lDevices
	 * before the request, even if the request then fails. A null or error response leaves the
	 * device unchanged; otherwise its id, revision and alias are saved.
	 */
	protected synchronized void inquireDevice(LicenseeDevice lDevice, List lDevices)
		throws ValleRexException
	{
		if (!TextUtils2.isEmptyList(lDevices))
		{
			if ("AND".equals(lDevice.getScheme()))
			{
				// 既存の同スキームのデバイスを削除する
				removeDevicesByScheme(lDevice.getScheme(), lDevices);
			}

		}

		DeviceRequestBody.CheckMode mode = DeviceRequestBody.CheckMode.inquiry;
		ClientSpec handler = deviceFactory.createHandler(lDevice);

		DeviceInfo deviceInfo = requestFromServer(handler, mode);
		if (deviceInfo == null)
		{
			return;
		}

		if (deviceInfo.hasError())
		{
			return;
		}

		// save device
		lDevice.setDeviceId(deviceInfo.getDeviceId());
		lDevice.setRevision(deviceInfo.getRevision());
		lDevice.setAlias(deviceInfo.getAlias());
		lDevice.saveFile();
	}

	/**
	 * Returns the alias of the first device with this id, or null when none matches.
	 */
	public synchronized String findAliasByDeviceId(String deviceId)
	{
		LicenseeDevice ld;
		
		for (Iterator it = devices.iterator(); it.hasNext(); )
		{
			ld = (LicenseeDevice)it.next();
			if (ld.getDeviceId().equals(deviceId))
				return ld.getAlias();
		}

		return null;
	}

	/**
	 * Gives a license without a device id a device through registerLicenseDevice. This happens
	 * only when a license file for it exists in the content folder, named exactly as the license's
	 * file or as that name followed by "-".
	 */
	public synchronized void checkLicenseDevice(License license)
	{
		String deviceId = license.getDeviceId();
		if (!TextUtils2.isNullOrZeroBytes(deviceId)){
			return;
		}

		class LicenseFileMatcher
		{
			static boolean isPrefixMatch(LicenseFileMatcher licenseFileMatcher, License license)
			{
				return licenseFileMatcher.matchesPrefix(license);
			}

			static boolean isExactMatch(LicenseFileMatcher licenseFileMatcher, License license)
			{
				return licenseFileMatcher.matchesExact(license);
			}

			private boolean matchesPrefix(License license)
			{
				return matchesFile(license, true);
			}

			/**
			 * Lists the files in the license's content folder for the account; prefix mode accepts
			 * a name starting with the license file name plus "-", exact mode only that name. For
			 * example with license file name lic, lic-1 matches only in prefix mode and lic only
			 * in exact mode.
			 */
			private boolean matchesFile(License license, boolean prefixOnly)
			{
				//コンテンツフォルダ直下のファイルリストを取得
				List files = FileManager.getInstance()
						.listContentFiles(
								prefix,
								license.getContentId());
				if (TextUtils2.isEmptyList(files))
				{
					return false;
				}
				StringBuffer buffer = new StringBuffer();
				buffer.append(license.getFileName());
				buffer.append("-");

				for (Iterator it = files.iterator(); it.hasNext();)
				{
					String file = (String)it.next();
					if (prefixOnly)
					{
						if (file.startsWith(buffer.toString()))
						{
							return true;
						}
					}
					else
					{
						if (file.equals(license.getFileName()))
						{
							return true;
						}
					}
				}

				return false;
			}

			private boolean matchesExact(License license)
			{
				return matchesFile(license, false);
			}

			private String prefix;

			LicenseFileMatcher(String prefix)
			{
				this.prefix = prefix;
			}
		}

		LicenseFileMatcher m = new LicenseFileMatcher(accountId);
		// With neither kind of file present there is nothing to register.
		if (!LicenseFileMatcher.isExactMatch(m, license)
			&& !LicenseFileMatcher.isPrefixMatch(m, license))
		{
			return;
		}

		try
		{
			registerLicenseDevice(license);
		}
		catch (ValleRexException ex)
		{
			// 完全一致のファイルのみ存在する場合は例外を送出しない
			if (!LicenseFileMatcher.isExactMatch(m, license)
				|| LicenseFileMatcher.isPrefixMatch(m, license))
			{
				throw sneakyThrow(ex);
			}
		}
	}

	/**
	 * Returns the revision of the first device with this id, or null when none matches.
	 */
	public synchronized String findRevisionByDeviceId(String deviceId)
	{
		LicenseeDevice ld;
		String result = null;
		Iterator it = devices.iterator();
		do
		{
			if (!it.hasNext())
			{
				break;
			}
			ld = (LicenseeDevice)it.next();
			if (!ld.getDeviceId().equals(deviceId))
			{
				continue;
			}
			result = ld.getRevision();
			break;
		}
		while (true);
		return result;
	}

	/**
	 * Returns the live list, so changes made by callers affect later lookups.
	 */
	protected synchronized List getDevices()
	{
		return devices;
	}

	/**
	 * Order matters: the default device comes before the profile-derived one, and registerDevice
	 * returns the id of the first one that has an id.
	 */
	protected synchronized void initDevices(DeviceProfile deviceInfo)
	{
		LicenseeDevice device;

		device = createDefaultDevice(deviceInfo);
		if (device != null)
			devices.add(device);

		device = createDevice(deviceInfo);
		if (device != null)
			devices.add(device);
	}

	protected synchronized LicenseeDevice createDevice(DeviceProfile device)
	{
		return deviceFactory.createAndroidDevice(accountId, device);
	}

	protected synchronized String getAccountId()
	{
		return accountId;
	}
	
	/**
	 * Any failure to record the id in MonitorData is ignored, so registration still returns its
	 * id.
	 */
	void setMonitorDeviceId(String deviceId)
	{
		try
		{
			MonitorData.setDeviceId(deviceId);
		}
		catch (Exception e)
		{
		}
	}
	
	/*
	ファイルエラー時にはnull
	*/
	protected synchronized List loadDevices()
		throws ValleRexException
	{
		// A null file list gives null, and files that loadDevice rejects are skipped.
		List files = FileManager.getInstance().listDeviceFiles(accountId);
		if (files == null)
		{
			return null;
		}
		List ds = new ArrayList();
		LicenseeDevice device;

		for (Iterator it = files.iterator(); it.hasNext(); )
		{
			String file = (String)it.next();
			device = deviceFactory.loadDevice(accountId, file);
			if (device != null)
				ds.add(device);
		}
		
		return ds;
	}
	protected synchronized void setAccountId(String account)
	{
		accountId = account;
	}

	// 検査例外を宣言せずに送出する
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

	/**
	 * Account id used for device files, license file lookups and server requests.
	 */
	private String accountId;
	/**
	 * Candidate devices built by initDevices; their order decides which id comes first.
	 */
	private List devices;
	protected DeviceFactory deviceFactory;
	/**
	 * Number of random bytes sent with each device request.
	 */
	private final int randomLength;
}
