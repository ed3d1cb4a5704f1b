/*
 * Device record for the Android scheme, stored with the Android device file type. The android id
 * is the main id used for matching, the minor check always passes, and the subscheme is null.
 * Setters store an empty string in place of any value that TextUtils2.isNullOrZeroBytes flags.
 */
package jp.co.ralbedor.android.vallerex.license.model.device;

import vallerex.support.TextUtils2;

import storage.FileType;

public class AndroidDevice extends LicenseeDevice {

	private String androidId = "";
	private String macAddress = "";
	
	private String imei = "";
	private String serial = "";
	private String emmc = "";
	private String build = "";
	
	private String model = "";
	private String cpu = "";
	
	/**
	 * Leaves the file type unset and the scheme empty until setFileType and setScheme are called.
	 */
	public AndroidDevice() {}
	
	/**
	 * Builds from the service and device ids only; the app and library fields stay empty.
	 */
	public AndroidDevice(String serviceId, String deviceId) {
		super(FileType.ANDROID_DEVICE_FILE, SCHEME_TYPE_ANDROID, serviceId, deviceId);
	}
	
	public AndroidDevice(String serviceId, String appName, String appVerName, String appVerNum, String libName,
			String libVersion) {
		super(FileType.ANDROID_DEVICE_FILE, SCHEME_TYPE_ANDROID, serviceId, appName, appVerName, appVerNum, libName,
				libVersion);
	}

	public String getAndroidId() {
		return androidId;
	}
	
	public String getBuild() {
		return build;
	}
	
	public String getCpu() {
		return cpu;
	}
	
	public String getEmmc() {
		return emmc;
	}
	
	public String getImei() {
		return imei;
	}
	
	/**
	 * The MAC address is never reported or kept: this getter returns an empty string and
	 * setMacAddress ignores its argument.
	 */
	public String getMacAddress() {
		return "";
	}
	
	@Override
	public String getMainId() {
		return this.androidId;
	}
	
	public String getModel() {
		return model;
	}
	
	public String getSerial() {
		return serial;
	}
	
	@Override
	public String getSubscheme() {
		return null;
	}
	
	public void setAndroidId(String androidId) {
		if (TextUtils2.isNullOrZeroBytes(androidId)) {
			this.androidId = "";
		} else {
			this.androidId = androidId;
		}
	}


	
	public void setBuild(String build) {
		if (TextUtils2.isNullOrZeroBytes(build)) {
			this.build = "";
		} else {
			this.build = build;
		}
	}


	public void setCpu(String cpu) {
		if (TextUtils2.isNullOrZeroBytes(cpu)) {
			this.cpu = "";
		} else {
			this.cpu = cpu;
		}
	}


	public void setEmmc(String emmc) {
		if (TextUtils2.isNullOrZeroBytes(emmc)) {
			this.emmc = "";
		} else {
			this.emmc = emmc;
		}
	}


	public void setImei(String imei) {
		if (TextUtils2.isNullOrZeroBytes(imei)) {
			this.imei = "";
		} else {
			this.imei = imei;
		}
		
	}


	public void setMacAddress(String macAddress) {
		this.macAddress = "";
	}


	public void setModel(String model) {
		if (TextUtils2.isNullOrZeroBytes(model)) {
			this.model = "";
		} else {
			this.model = model;
		}
	}


	public void setSerial(String serial) {
		if (TextUtils2.isNullOrZeroBytes(serial)) {
			this.serial = "";
		} else {
			this.serial = serial;
		}
	}


	/**
	 * Matches on the main id alone, so any device whose getMainId equals this android id passes,
	 * whatever its scheme.
	 */
	@Override
	public boolean verifyMajorAttributeValue(LicenseeDevice d) {
		boolean result = false;
		if (d.getMainId().equals(this.getMainId())) {
			result = true;
		}
		return result;
	}


	@Override
	public boolean verifyMinorAttributeValue(LicenseeDevice d) {
		return true;
	}

}
