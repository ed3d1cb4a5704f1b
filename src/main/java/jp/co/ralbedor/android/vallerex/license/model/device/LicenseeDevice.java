/*
 * Base for device records that are persisted through CypherFile as a CypherDataModel. It holds the
 * scheme, file type, device identifiers, and app and library details. Subclasses supply the main
 * id, the subscheme and the match checks. The file is named by the device id. Reads, saves and
 * deletes touch the file only when both the service id and the device id are non-empty, and
 * otherwise return false. Exceptions from reads and saves pass through
 * ErrorRethrower.rethrowIfFatal, and when that returns, the method reports false.
 */
package jp.co.ralbedor.android.vallerex.license.model.device;

import vallerex.core.ValleRexException;
import vallerex.support.ErrorRethrower;
import vallerex.support.TextUtils2;

import storage.FileType;

import jp.co.ralbedor.android.vallerex.license.licenseFolder.CypherFile;
import jp.co.ralbedor.android.vallerex.license.model.CypherDataModel;

public abstract class LicenseeDevice implements CypherDataModel {
	
	public final static String ANDROID_SCHEME_PREFIX = "AND";
	public final static String APPDEFINED_SCHEME_PREFIX = "APP";
	
	public final static String SCHEME_TYPE_ANDROID = "AND";
	public final static String SCHEME_TYPE_APPDEFINED = "APP";
	
	private String deviceId = "";
	private String revision = "";
	private String alias = "";
	private String addedDeviceId = "";
	
	private String serviceId = "";
	private String appName = "";
	private String appVerName = "";
	private String appVerNum = "";
	private String libName = "";
	private String libVersion = "";
	private String scheme = "";
	
	private FileType fileType;

	/**
	 * The constructors are package-private, so only subclasses in this package can build a device.
	 * This one leaves the file type null and the scheme empty.
	 */
	LicenseeDevice() {
	}
	
	/**
	 * Scheme and file type are stored as given. The service id and device id replace their empty
	 * defaults only when TextUtils2.isNullOrZeroBytes does not flag them.
	 */
	LicenseeDevice(FileType fileType, String scheme, String serviceId,String deviceId) {
		super();
		this.scheme = scheme;
		this.fileType = fileType;
		if (!TextUtils2.isNullOrZeroBytes(serviceId)) {
			this.serviceId = serviceId;
		}
		if (!TextUtils2.isNullOrZeroBytes(deviceId)) {
			this.deviceId = deviceId;
		}
	}
	
	/**
	 * Every text argument follows the same rule. The device id stays empty here, so file
	 * operations do nothing until setDeviceId is called.
	 */
	LicenseeDevice(FileType fileType, String scheme, String serviceId, String appName,
			String appVerName, String appVerNum, String libName,
			String libVersion) {
		super();
		this.scheme = scheme;
		this.fileType = fileType;
		if (!TextUtils2.isNullOrZeroBytes(serviceId)) {
			this.serviceId = serviceId;
		}
		if (!TextUtils2.isNullOrZeroBytes(appName)) {
			this.appName = appName;
		}
		if (!TextUtils2.isNullOrZeroBytes(appVerName)) {
			this.appVerName = appVerName;
		}
		if (!TextUtils2.isNullOrZeroBytes(appVerNum)) {
			this.appVerNum = appVerNum;
		}
		if (!TextUtils2.isNullOrZeroBytes(libName)) {
			this.libName = libName;
		}
		if (!TextUtils2.isNullOrZeroBytes(libVersion)) {
			this.libVersion = libVersion;
		}
	}

	
	/**
	 * Marks the CypherFile new before binding this device, the same order saveFile uses. Unlike
	 * readFile and saveFile, it catches nothing.
	 */
	public boolean deleteFile() {
		
		boolean result = false;
		
		if (!TextUtils2.isNullOrZeroBytes(this.serviceId) &&
				!TextUtils2.isNullOrZeroBytes(this.deviceId)) {
			CypherFile deviceFile = new CypherFile(this.fileType);
			deviceFile.setNewFile();
			deviceFile.setDataSource(this);
			result = deviceFile.deleteFile();
		}
		
		return result;
	}

	public String getAddedDeviceId() {
		return addedDeviceId;
	}


	public String getAlias() {
		return alias;
	}


	public String getAppName() {
		return appName;
	}


	public String getAppVerName() {
		return appVerName;
	}


	public String getAppVerNum() {
		return appVerNum;
	}


	@Override
	public String getContentId() {
		return null;
	}


	public String getDeviceId() {
		return deviceId;
	}


	/**
	 * The device id doubles as the file name, so changing it through setDeviceId or
	 * setDeviceIdInfo points later reads, saves and deletes at a different file.
	 */
	@Override
	public String getFileName() {
		return this.deviceId;
	}


	public FileType getFileType() {
		return fileType;
	}


	public String getLibName() {
		return libName;
	}


	public String getLibVersion() {
		return libVersion;
	}
	
	@Override
	public String getLicenseId() {
		return null;
	}
	
	public abstract String getMainId();
	
	@Override
	public String getPolicyId() {
		return null;
	}


	public String getRevision() {
		return revision;
	}


	public String getScheme() {
		return scheme;
	}


	@Override
	public String getServiceId() {
		return serviceId;
	}


	public abstract String getSubscheme();
	
	/**
	 * Checks isExist first, so a missing file returns false without a read attempt. The result is
	 * true only when the read itself reports success. Unlike saveFile and deleteFile, it does not
	 * mark the file new.
	 */
	public boolean readFile() throws ValleRexException {
		boolean result = false;
		
		if (!TextUtils2.isNullOrZeroBytes(this.serviceId) &&
				!TextUtils2.isNullOrZeroBytes(this.deviceId)) {
			CypherFile deviceFile = new CypherFile(this.fileType);
			deviceFile.setDataSource(this);
			try {
				if (deviceFile.isExist() && deviceFile.readFile()) {
					result = true;
				}
			} catch (ValleRexException e) {
				ErrorRethrower.rethrowIfFatal(e);
			}
		}
		
		return result;
	}
	
	/**
	 * Same guards as readFile. Non-fatal ValleRexExceptions give false instead of propagating.
	 */
	public boolean saveFile() throws ValleRexException {
		
		boolean result = false;
		
		if (!TextUtils2.isNullOrZeroBytes(this.serviceId) &&
				!TextUtils2.isNullOrZeroBytes(this.deviceId)) {
			CypherFile deviceFile = new CypherFile(this.fileType);
			deviceFile.setNewFile();
			deviceFile.setDataSource(this);
			try {
				result = deviceFile.saveFile();
			} catch (ValleRexException e) {
				ErrorRethrower.rethrowIfFatal(e);
			}
		}
		
		return result;
	}


	public void setAddedDeviceId(String addedDeviceId) {
		if (TextUtils2.isNullOrZeroBytes(addedDeviceId)) {
			this.addedDeviceId = "";
		} else {
			this.addedDeviceId = addedDeviceId;
		}
	}


	public void setAlias(String alias) {
		if (TextUtils2.isNullOrZeroBytes(alias)) {
			this.alias = "";
		} else {
			this.alias = alias;
		}
	}


	public void setAppName(String appName) {
		if (TextUtils2.isNullOrZeroBytes(appName)) {
			this.appName = "";
		} else {
			this.appName = appName;
		}
	}


	public void setAppVerName(String appVerName) {
		if (TextUtils2.isNullOrZeroBytes(appVerName)) {
			this.appVerName = "";
		} else {
			this.appVerName = appVerName;
		}
	}


	public void setAppVerNum(String appVerNum) {
		if (TextUtils2.isNullOrZeroBytes(appVerNum)) {
			this.appVerNum = "";
		} else {
			this.appVerNum = appVerNum;
		}
	}


	public void setDeviceId(String deviceId) {
		if (TextUtils2.isNullOrZeroBytes(deviceId)) {
			this.deviceId = "";
		} else {
			this.deviceId = deviceId;
		}
	}
	
	/**
	 * Copies only the identity fields, and does so through the setters, so flagged values become
	 * empty. The service id, scheme, file type and app details are kept.
	 */
	public void setDeviceIdInfo(LicenseeDevice d) {
		this.setDeviceId(d.getDeviceId());
		this.setRevision(d.getRevision());
		this.setAlias(d.getAlias());
		this.setAddedDeviceId(d.getAddedDeviceId());
	}


	/**
	 * Unlike the text setters, this stores null as given.
	 */
	public void setFileType(FileType fileType) {
		this.fileType = fileType;
	}


	public void setLibName(String libName) {
		if (TextUtils2.isNullOrZeroBytes(libName)) {
			this.libName = "";
		} else {
			this.libName = libName;
		}
	}


	public void setLibVersion(String libVersion) {
		if (TextUtils2.isNullOrZeroBytes(libVersion)) {
			this.libVersion = "";
		} else {
			this.libVersion = libVersion;
		}
	}


	public void setRevision(String revision) {
		if (TextUtils2.isNullOrZeroBytes(revision)) {
			this.revision = "";
		} else {
			this.revision = revision;
		}
	}


	public void setScheme(String scheme) {
		if (TextUtils2.isNullOrZeroBytes(scheme)) {
			this.scheme = "";
		} else {
			this.scheme = scheme;
		}
	}

	public void setServiceId(String serviceId) {
		if (TextUtils2.isNullOrZeroBytes(serviceId)) {
			this.serviceId = "";
		} else {
			this.serviceId = serviceId;
		}
	}
	
	/**
	 * Each scheme decides what counts as the same device by comparing its own identity fields in
	 * these two abstract checks.
	 */
	public abstract boolean verifyMajorAttributeValue(LicenseeDevice d);
	
	public abstract boolean verifyMinorAttributeValue(LicenseeDevice d);
	
}
