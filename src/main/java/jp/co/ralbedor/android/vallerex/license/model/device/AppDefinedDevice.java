/*
 * Device record for the app-defined scheme, whose identity is an app-chosen id plus a subscheme
 * such as SIM. The id and subscheme together form the major match, and the minor check always
 * passes. Setters store an empty string for any value that TextUtils2.isNullOrZeroBytes flags.
 */
package jp.co.ralbedor.android.vallerex.license.model.device;

import vallerex.support.TextUtils2;

import storage.FileType;

public class AppDefinedDevice extends LicenseeDevice {
	
	public static final String SUBSCHEME_TYPE_SIM = "SIM";
	private String subscheme = "";
	private String id = "";
	
	public AppDefinedDevice() {
		
	}

	public AppDefinedDevice(String serviceId, String deviceId) {
		super(FileType.APPDEFINED_DEVICE_FILE, SCHEME_TYPE_APPDEFINED, serviceId, deviceId);
	}
	
	/**
	 * The subscheme stays empty when the argument is flagged. The id is left empty and must be set
	 * through setId.
	 */
	public AppDefinedDevice(String subscheme, String serviceId,
			String appName, String appVerName,
			String appVerNum, String libName, String libVersion) {
		
		super(FileType.APPDEFINED_DEVICE_FILE, SCHEME_TYPE_APPDEFINED, serviceId,
				appName, appVerName, appVerNum, libName, libVersion);
		
		if (!TextUtils2.isNullOrZeroBytes(subscheme)) {
			this.subscheme = subscheme;
		}
	}

	
	@Override
	public String getContentId() {
		return null;
	}
	
	public String getId() {
		return this.id;
	}

	@Override
	public String getLicenseId() {
		return null;
	}
	
	@Override
	public String getMainId() {
		return this.id;
	}
	
	
	@Override
	public String getPolicyId() {
		return null;
	}

	@Override
	public String getSubscheme() {
		return this.subscheme;
	}

	public void setId(String id) {
		if (TextUtils2.isNullOrZeroBytes(id)) {
			this.id = "";
		} else {
			this.id = id;
		}
	}

	public void setSubscheme(String subscheme) {
		if (TextUtils2.isNullOrZeroBytes(subscheme)) {
			this.subscheme = "";
		} else {
			this.subscheme = subscheme;
		}
	}
	
	/**
	 * Both the main id and the subscheme must be equal. For example, ids A and A with subschemes
	 * SIM and empty give false.
	 */
	@Override
	public boolean verifyMajorAttributeValue(LicenseeDevice d) {
		
		boolean result = false;
		String ptnId = d.getMainId();
		String ptnSubscheme = d.getSubscheme();
		if ((ptnId.equals(this.getMainId())) && 
			ptnSubscheme.equals(this.getSubscheme())) {
			result = true;
		}
		
		return result;
	}

	@Override
	public boolean verifyMinorAttributeValue(LicenseeDevice d) {
		return true;
	}


}
