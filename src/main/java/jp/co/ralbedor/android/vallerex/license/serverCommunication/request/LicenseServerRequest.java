/*
 * Outer envelope for a license-server request: it holds a request name, a body and the results of
 * encrypting that body. An init method sets the name and builds the matching RequestBody.
 * encryptBody then serializes the body with toXml, encrypts it with XmlCryptoService and stores
 * the ciphertext, session key and IV. toXml emits only the name and those three values, never the
 * plaintext body. It is therefore meant to be called after encryptBody has returned true; before
 * that, the three encryption fields are null.
 */
package jp.co.ralbedor.android.vallerex.license.serverCommunication.request;

import model.ClientSpec;
import server.ServerResultException;

import protocol.RequestBody;

import message.ServerMessage;

import vallerex.support.TextUtils2;

import java.util.Date;
import java.util.List;

import jp.co.ralbedor.android.vallerex.crypto.XmlCryptoService;

public class LicenseServerRequest extends ServerMessage {
	/**
	 * Set by the init methods to SERVICE, DEVICEID, AUTHURL or LICENSE. Issue and confirm both use
	 * LICENSE, so only the body type tells them apart.
	 */
	private String requestType;
	private String sessionKey;
	private String iv;
	private String encryptedData;
	private RequestBody body;

	@Override
	public String toXml() {
		StringBuilder xml = new StringBuilder();

		xml.append(TextUtils2.xmlElement("request", getRequestType()));
		xml.append(TextUtils2.xmlElement("sessionkey", getSessionKey()));
		xml.append(TextUtils2.xmlElement("iv", getIv()));
		xml.append(TextUtils2.xmlElement("encrypteddata", getEncryptedData()));

		return xml.toString();
	}

	/**
	 * One of the init methods must run before encryptBody, since that reads body and fails on
	 * null.
	 */
	public void initServiceRequest(String serverName) {
		requestType = "SERVICE";

		// A plain RequestBody that carries only the server name.
		body = new RequestBody();
		body.setServerName(serverName);
	}

	public void initDeviceIdRequest(String serverName, ClientSpec clientSpec, DeviceRequestBody.CheckMode checkMode) {
		requestType = "DEVICEID";

		DeviceRequestBody deviceIdRequest = new DeviceRequestBody(checkMode);
		deviceIdRequest.setServerName(serverName);
		deviceIdRequest.setDeviceInfo(clientSpec);
		body = deviceIdRequest;
	}

	public void initAuthUrlRequest(String serverName, List licenses) {
		requestType = "AUTHURL";

		LicenseRequestBody licenseRequest = new LicenseRequestBody(LicenseRequestBody.RequestType.authurl);
		licenseRequest.setServerName(serverName);
		licenseRequest.setLicenses(licenses);
		body = licenseRequest;
	}

	public void initLicenseRequest(String serverName, List licenses, String uniqueMachineId, String deviceIdRevision, Date currentDate, boolean auth, String googlePlay) {
		requestType = "LICENSE";

		LicenseRequestBody licenseRequest = new LicenseRequestBody(LicenseRequestBody.RequestType.issue);
		licenseRequest.setServerName(serverName);
		licenseRequest.setLicenses(licenses);
		licenseRequest.setUniqueMachineId(uniqueMachineId);
		licenseRequest.setDeviceIdRevision(deviceIdRevision);
		licenseRequest.setCurrentDate(currentDate);
		licenseRequest.setAuthBeforeIssue(auth);
		licenseRequest.setGooglePlayDeviceId(googlePlay);
		body = licenseRequest;
	}

	public void initConfirmRequest(String serverName, List licenses, String uniqueMachineId, Date currentDate, String clientSpecInfoGetId) {
		requestType = "LICENSE";

		LicenseRequestBody licenseRequest = new LicenseRequestBody(LicenseRequestBody.RequestType.confirm);
		licenseRequest.setServerName(serverName);
		licenseRequest.setUniqueMachineId(uniqueMachineId);
		licenseRequest.setCurrentDate(currentDate);
		licenseRequest.setLicenses(licenses);
		licenseRequest.setClientSpecInfoGetId(clientSpecInfoGetId);
		body = licenseRequest;
	}

	/**
	 * The crypto service fills a three-slot array: index 0 holds the encrypted body, 1 the session
	 * key and 2 the IV. On failure the method returns false and leaves all three fields as they
	 * were; on success it replaces them.
	 */
	public boolean encryptBody(byte[] publicKey) throws ServerResultException {
		XmlCryptoService cs = new XmlCryptoService();

		String[] encryptedData = new String[3];
		boolean result = cs.encryptRequest(body.toXml(), publicKey, encryptedData);
		if (!result) {
			return false;
		}

		// Keep the encryption results
		this.encryptedData = encryptedData[0];
		sessionKey = encryptedData[1];
		iv = encryptedData[2];

		return true;
	}

	public String getEncryptedData() {
		return encryptedData;
	}

	public String getIv() {
		return iv;
	}

	public String getRequestType() {
		return requestType;
	}

	public String getSessionKey() {
		return sessionKey;
	}
}
