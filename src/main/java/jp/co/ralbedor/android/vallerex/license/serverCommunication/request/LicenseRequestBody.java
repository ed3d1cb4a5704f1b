/*
 * Builds the plaintext XML body for the license server's issue, confirm and authurl requests. The
 * constructor fixes the request type, and callers then fill fields through setters; toXml emits
 * fields according to that type. An issue body lists each license with its credentials, plus a
 * user agent made of app, library, OS, model and language. A confirm body lists content and
 * license ids, and an authurl body carries only the first license's content id. Every type reads
 * licenses, so the list must be set, and for issue and authurl it must be non-empty because of
 * get(0).
 */
package jp.co.ralbedor.android.vallerex.license.serverCommunication.request;

import server.License2;

import logging.Logger;

import protocol.RequestBody;

import vallerex.core.SdkInfo;

import vallerex.support.DateUtils;
import vallerex.support.TextUtils2;

import android.text.TextUtils;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import jp.co.ralbedor.android.vallerex.ValleRexManager;

public class LicenseRequestBody extends RequestBody {
	private RequestType requestType;
	private boolean offlineAuth;
	/**
	 * When true, each issued license gets an authbeforeissue marker, and the first license's
	 * public key pin may be sent.
	 */
	private boolean authBeforeIssue;
	private String uniqueMachineId;
	private String deviceIdRevision;
	private Date currentDate;
	private List licenses;
	private String googlePlayDeviceId;
	private String clientSpecInfoGetId;

	public enum RequestType {
		issue, confirm, authurl
	}

	public LicenseRequestBody(RequestType requestType) {
		this.requestType = requestType;
		authBeforeIssue = false;
		offlineAuth = false;
	}

	/**
	 * Returns null for any type but issue; toXml calls it only on the issue path. The model
	 * element holds the result of the native getExtraModel applied to SdkInfo's device info. The
	 * lang element holds the default locale's language code, such as "ja".
	 */
	public String getUserAgent() {
		if (requestType != LicenseRequestBody.RequestType.issue) {
			return null;
		}

		StringBuilder userAgent = new StringBuilder();

		userAgent.append(TextUtils2.xmlElement("app", buildAppInfo()));
		userAgent.append(TextUtils2.xmlElement("library", buildLibraryInfo()));
		userAgent.append(TextUtils2.xmlElement("platform", "Android"));
		userAgent.append(TextUtils2.xmlElement("os", SdkInfo.getOsInfo()));
		userAgent.append(TextUtils2.xmlElement("model", getExtraModel(SdkInfo.getDeviceInfo())));
		userAgent.append(TextUtils2.xmlElement("lang", Locale.getDefault().getLanguage()));

		return userAgent.toString();
	}

	public void setCurrentDate(Date currentDate) {
		this.currentDate = currentDate;
	}

	public void setLicenses(List licenses) {
		this.licenses = licenses;
	}

	public void setAuthBeforeIssue(boolean auth) {
		authBeforeIssue = auth;
	}

	public void setGooglePlayDeviceId(String googlePlayDeviceId) {
		this.googlePlayDeviceId = googlePlayDeviceId;
	}

	public void setClientSpecInfoGetId(String clientSpecInfoGetId) {
		this.clientSpecInfoGetId = clientSpecInfoGetId;
	}

	public void setUniqueMachineId(String uniqueMachineId) {
		this.uniqueMachineId = uniqueMachineId;
	}

	public void setDeviceIdRevision(String deviceIdRevision) {

		this.deviceIdRevision = deviceIdRevision;
	}

	@Override
	public String toXml() {
		StringBuilder body = new StringBuilder();

		body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		body.append("<reqbody>");
		// authid, serviceinfo and reqtype come first for every type; what follows depends on
		// requestType.
		body.append(TextUtils2.xmlElement("authid", "YOUR_AUTH_ID"));
		body.append(TextUtils2.xmlElement("serviceinfo", getServiceInfo()));
		body.append(TextUtils2.xmlElement("reqtype", getRequestType()));
		if (requestType == RequestType.authurl) {
			// Only the first license's content id is sent, so the list must hold at least one
			// License2.
			body.append(TextUtils2.xmlElement("authurl", TextUtils2.xmlElement("contentid", ((License2) licenses.get(0)).getContentId())));
		} else {
			body.append(TextUtils2.xmlElement("uniquemachineid", uniqueMachineId));
			// currentDate goes through DateUtils.formatGmt with the pattern yyyy/MM/dd HH:mm:ss,
			// so it must be set for issue and confirm bodies.
			body.append(TextUtils2.xmlElement("currentdate", DateUtils.formatGmt("yyyy/MM/dd HH:mm:ss", currentDate)));
			if (requestType == RequestType.issue) {
				body.append(TextUtils2.xmlElement("deviceidrevision", deviceIdRevision));
				// Written only when non-null, so an empty string is still sent as an element.
				if (googlePlayDeviceId != null) {
					body.append(TextUtils2.xmlElement("googleplaydeviceid", googlePlayDeviceId));
				}
				if (offlineAuth) {
					body.append("<offlineauth/>");
				}
				body.append(TextUtils2.xmlElement("licenses", buildIssueLicenses()));
				body.append(TextUtils2.xmlElement("useragent", getUserAgent()));
				// The pin comes from the first license only. It is sent only when authBeforeIssue
				// is true and that license's SPKI is non-empty; the algorithm is written without
				// its own emptiness check.
				License2 license = (License2) licenses.get(0);
				if (authBeforeIssue && !TextUtils2.isNullOrZeroBytes(license.getPublicKeySpki())) {
					body.append("<publickeypin>");
					body.append(TextUtils2.xmlElement("algorithm", license.getPublicKeyAlgorithm()));
					body.append(TextUtils2.xmlElement("spki", license.getPublicKeySpki()));
					body.append("</publickeypin>");
				}
			} else if (requestType == RequestType.confirm) {
				body.append(TextUtils2.xmlElement("licenses", buildConfirmLicenses()));
				// As with the Google Play id, only null suppresses the element.
				if (clientSpecInfoGetId != null) {
					body.append(TextUtils2.xmlElement("clientspecinfogetid", clientSpecInfoGetId));
				}
			}
		}
		body.append("</reqbody>");

		return body.toString();
	}

	/**
	 * These values come from SdkInfo and are always written; the version number is converted to a
	 * decimal string.
	 */
	private static String buildAppInfo() {
		return TextUtils2.xmlElement("name", SdkInfo.getAppName()) + TextUtils2.xmlElement("versionname", SdkInfo.getAppVersion()) + TextUtils2.xmlElement("versionnumber", Integer.toString(SdkInfo.getAppVersionNumber()));
	}

	/**
	 * authurl maps to "get" on the wire, not to its enum name; the other two types use their
	 * names.
	 */
	private String getRequestType() {
		if (requestType == RequestType.issue) {
			return "issue";
		} else if (requestType == RequestType.confirm) {
			return "confirm";
		} else if (requestType == RequestType.authurl) {
			return "get";
		} else {
			return null;
		}
	}

	private static String buildLibraryInfo() {
		return TextUtils2.xmlElement("name", "CypherGuard SDK") + TextUtils2.xmlElement("version", ValleRexManager.getVersion());
	}

	/**
	 * Checks only for null, so an empty content or license id is still sent as an empty element.
	 * Each license yields a license element even when both ids are null.
	 */
	private String buildConfirmLicenses() {
		StringBuilder license = new StringBuilder();
		for (Iterator <? extends License2>it = licenses.iterator(); it.hasNext(); ) {
			License2 obj = it.next();
			license.append("<license>");

			if (obj.getContentId() != null) {
				license.append(TextUtils2.xmlElement("contentid", obj.getContentId()));
			}
			if (obj.getLicenseId() != null) {
				license.append(TextUtils2.xmlElement("licenseid", obj.getLicenseId()));
			}
			license.append("</license>");
		}
		return license.toString();
	}

	/**
	 * For each license, a non-empty license id takes precedence, and the user id and password are
	 * then skipped. Example: licenseId "L1" with userId "u" yields contentid, policyid and
	 * licenseid only. With an empty licenseId, the same entry yields userid "u" and, if non-empty,
	 * a password. Only the user id and password pass through xmlEscape.
	 */
	private String buildIssueLicenses() {
		StringBuilder license = new StringBuilder();

		for (Iterator <? extends License2>it = licenses.iterator(); it.hasNext(); ) {
			License2 obj = it.next();
			license.append("<license>");

			if (!TextUtils.isEmpty(obj.getContentId())) {
				license.append(TextUtils2.xmlElement("contentid", obj.getContentId()));
			}
			if (!TextUtils.isEmpty(obj.getPolicyId())) {
				license.append(TextUtils2.xmlElement("policyid", obj.getPolicyId()));
			}
			if (!TextUtils.isEmpty(obj.getLicenseId())) {
				license.append(TextUtils2.xmlElement("licenseid", obj.getLicenseId()));
				Logger.log("LicenseRequestBody", "LicSvrRequestParams LicenseId:\"" + obj.getLicenseId() + "\"");
			} else if (!TextUtils.isEmpty(obj.getUserId())) {
				license.append(TextUtils2.xmlElement("userid", TextUtils2.xmlEscape(obj.getUserId())));
				Logger.log("LicenseRequestBody", "LicSvrRequestParams UserId:\"" + TextUtils2.xmlEscape(obj.getUserId()) + "\"");
				if (!TextUtils.isEmpty(obj.getPassword())) {
					license.append(TextUtils2.xmlElement("password", TextUtils2.xmlEscape(obj.getPassword())));
					// The log line records only a mask for the password, never its value.
					Logger.log("LicenseRequestBody", "LicSvrRequestParams Password:\"***\"");
				}
			}
			// The marker is repeated inside every license element while authBeforeIssue is set.
			if (authBeforeIssue) {
				license.append("<authbeforeissue/>");
			}

			license.append("</license>");
		}

		return license.toString();
	}

	// Implemented in native code; its result is sent as the device model.
	private native String getExtraModel(String model);
}
