/*
 * Builds the plaintext XML body for a device-ID request, in either inquiry or validate mode. The
 * mode is fixed at construction, and the client spec arrives later through setDeviceInfo. That
 * call must come before toXml, because every builder method reads the spec. toXml joins several
 * small string builders into one reqbody document: app and library details, an optional alias,
 * validate details in validate mode only, and a list of coded device attributes chosen by the
 * scheme. A comments block is added only when TextUtils2 reports a non-empty platform name.
 */
package jp.co.ralbedor.android.vallerex.license.serverCommunication.request;

import model.AndroidClientSpec;
import model.AppClientSpec;
import model.ClientSpec;

import protocol.RequestBody;

import vallerex.support.DeviceProfile;
import vallerex.support.TextUtils2;

public class DeviceRequestBody extends RequestBody {
	private final boolean enabled = false;
	/**
	 * Selects the reqtype text and decides whether toXml adds the validate element; it is set
	 * once, in the constructor.
	 */
	private CheckMode mode;
	/**
	 * Null until setDeviceInfo is called; toXml and every build method dereference it, so it must
	 * be set first.
	 */
	private ClientSpec deviceInfo;

	public enum CheckMode {
		inquiry, validate
	}

	public DeviceRequestBody(CheckMode mode) {
		this.mode = mode;
	}

	/**
	 * Maps the mode to its wire text; a null mode yields null for the reqtype element.
	 */
	private String getRequestType() {
		if (mode == CheckMode.inquiry) {
			return "inquiry";
		} else if (mode == CheckMode.validate) {
			return "validate";
		} else {
			return null;
		}
	}

	/**
	 * Each field is included only when TextUtils2.isNullOrZeroBytes returns false. A spec with no
	 * app details therefore yields an empty string, and toXml still passes that to xmlElement
	 * under the tag name app.
	 */
	private String buildAppInfo() {
		StringBuilder appInfo = new StringBuilder();
		if (!TextUtils2.isNullOrZeroBytes(deviceInfo.getAppName())) {
			appInfo.append(TextUtils2.xmlElement("name", deviceInfo.getAppName()));
		}
		if (!TextUtils2.isNullOrZeroBytes(deviceInfo.getAppVersion())) {
			appInfo.append(TextUtils2.xmlElement("versionname", deviceInfo.getAppVersion()));
		}
		if (!TextUtils2.isNullOrZeroBytes(deviceInfo.getAppVersionNumber())) {
			appInfo.append(TextUtils2.xmlElement("versionnumber", deviceInfo.getAppVersionNumber()));
		}
		return appInfo.toString();
	}

	private String buildLibraryInfo() {
		StringBuilder libraryInfo = new StringBuilder();
		if (!TextUtils2.isNullOrZeroBytes(deviceInfo.getLibraryName())) {
			libraryInfo.append(TextUtils2.xmlElement("name", deviceInfo.getLibraryName()));
		}
		if (!TextUtils2.isNullOrZeroBytes(deviceInfo.getLibraryVersion())) {
			libraryInfo.append(TextUtils2.xmlElement("version", deviceInfo.getLibraryVersion()));
		}
		return libraryInfo.toString();
	}

	/**
	 * Emits one attribute element per property, each holding a fixed code and the raw value. The
	 * scheme picks the concrete type: "AND" casts to AndroidClientSpec and every other scheme
	 * casts to AppClientSpec, so a spec whose scheme and class disagree throws ClassCastException.
	 */
	private String buildDeviceInfo() {
		StringBuilder deviceInfos = new StringBuilder();
		if (deviceInfo.getScheme().equals("AND")) {
			AndroidClientSpec clientSpec = (AndroidClientSpec)deviceInfo;
			// AND01
			deviceInfos.append("<attribute>");
			deviceInfos.append("<code>").append("AND01").append("</code>");
			deviceInfos.append("<value>").append(clientSpec.getManufacturer()).append("</value>");
			deviceInfos.append("</attribute>");
			// AND02
			if (!TextUtils2.isNullOrZeroBytes(clientSpec.getBrand())) {
				deviceInfos.append("<attribute>");
				deviceInfos.append("<code>").append("AND02").append("</code>");
				deviceInfos.append("<value>").append(clientSpec.getBrand()).append("</value>");
				deviceInfos.append("</attribute>");
			}
			// AND03
			if (!TextUtils2.isNullOrZeroBytes(clientSpec.getModel())) {
				deviceInfos.append("<attribute>");
				deviceInfos.append("<code>").append("AND03").append("</code>");
				deviceInfos.append("<value>").append(clientSpec.getModel()).append("</value>");
				deviceInfos.append("</attribute>");
			}
			// AND04
			if (!TextUtils2.isNullOrZeroBytes(clientSpec.getProduct())) {
				deviceInfos.append("<attribute>");
				deviceInfos.append("<code>").append("AND04").append("</code>");
				deviceInfos.append("<value>").append(clientSpec.getProduct()).append("</value>");
				deviceInfos.append("</attribute>");
			}
			// AND06
			if (!TextUtils2.isNullOrZeroBytes(clientSpec.getBoard())) {
				deviceInfos.append("<attribute>");
				deviceInfos.append("<code>").append("AND06").append("</code>");
				deviceInfos.append("<value>").append(clientSpec.getBoard()).append("</value>");
				deviceInfos.append("</attribute>");
			}
			// AND07
			if (!TextUtils2.isNullOrZeroBytes(clientSpec.getHardware())) {
				deviceInfos.append("<attribute>");
				deviceInfos.append("<code>").append("AND07").append("</code>");
				deviceInfos.append("<value>").append(clientSpec.getHardware()).append("</value>");
				deviceInfos.append("</attribute>");
			}
			// AND08
			if (!TextUtils2.isNullOrZeroBytes(clientSpec.getFingerprint())) {
				deviceInfos.append("<attribute>");
				deviceInfos.append("<code>").append("AND08").append("</code>");
				deviceInfos.append("<value>").append(clientSpec.getFingerprint()).append("</value>");
				deviceInfos.append("</attribute>");
			}
		} else {
			AppClientSpec clientSpec = (AppClientSpec)deviceInfo;
			// APP01
			deviceInfos.append("<attribute>");
			deviceInfos.append("<code>").append("APP01").append("</code>");
			deviceInfos.append("<value>").append(clientSpec.getAppId()).append("</value>");
			deviceInfos.append("</attribute>");
			// APP02
			deviceInfos.append("<attribute>");
			deviceInfos.append("<code>").append("APP02").append("</code>");
			deviceInfos.append("<value>").append(clientSpec.getAppKey()).append("</value>");
			deviceInfos.append("</attribute>");
		}

		return deviceInfos.toString();
	}

	/**
	 * Called only in validate mode; either element is left out when its value is null or zero
	 * bytes.
	 */
	private String buildValidateInfo() {
		StringBuilder data = new StringBuilder();
		if (!TextUtils2.isNullOrZeroBytes(deviceInfo.getDeviceId())) {
			data.append(TextUtils2.xmlElement("deviceid", deviceInfo.getDeviceId()));
		}
		if (!TextUtils2.isNullOrZeroBytes(deviceInfo.getDeviceRevision())) {
			data.append(TextUtils2.xmlElement("revision", deviceInfo.getDeviceRevision()));
		}
		return data.toString();
	}

	@Override
	public String toXml() {
		StringBuilder body = new StringBuilder();
		// The order of the appends is the order sent: reqtype, authid, service info, scheme, app,
		// library, alias, validate, device, comments.
		body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		body.append("<reqbody>");
		body.append(TextUtils2.xmlElement("reqtype", getRequestType()));
		body.append(TextUtils2.xmlElement("authid", "YOUR_AUTH_ID"));
		// Appended exactly as getServiceInfo returns it, without the serviceinfo element that
		// LicenseRequestBody wraps around the same value.
		body.append(getServiceInfo());
		body.append(TextUtils2.xmlElement("scheme", deviceInfo.getScheme()));
		body.append(TextUtils2.xmlElement("app", buildAppInfo()));
		body.append(TextUtils2.xmlElement("library", buildLibraryInfo()));
		if (!TextUtils2.isNullOrZeroBytes(deviceInfo.getAlias())) {
			body.append(TextUtils2.xmlElement("alias", deviceInfo.getAlias()));
		}
		if (CheckMode.validate == mode) {
			body.append(TextUtils2.xmlElement("validate", buildValidateInfo()));
		}
		body.append(TextUtils2.xmlElement("device", buildDeviceInfo()));
		// The comments block carries the platform name, the detected paths and the DeviceProfile
		// summary. It is written only when getPlatformName returns a non-empty value.
		if (!TextUtils2.isNullOrZeroBytes(TextUtils2.getPlatformName())) {
			body.append("<comments>");
			body.append(TextUtils2.xmlElement("comment", "unsupported:" + TextUtils2.getPlatformName()));
			body.append(TextUtils2.xmlElement("comment", "detection:" + TextUtils2.getArcPaths()));
			body.append(TextUtils2.xmlElement("comment", "hardware:" + DeviceProfile.getDeviceInfo()));
			body.append("</comments>");
		}
		body.append("</reqbody>");
		return body.toString();
	}

	public void setDeviceInfo(ClientSpec deviceInfo) {
		this.deviceInfo = deviceInfo;
	}
}
