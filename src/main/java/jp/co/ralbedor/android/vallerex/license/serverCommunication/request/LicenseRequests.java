/*
 * Static factories, each building one encrypted license-server request wrapped in a ServerMessage.
 * Each factory creates a LicenseServerRequest, calls the matching init method to set its request
 * type and body, then calls encryptBody with the server's public key. If encryption reports
 * failure, the factory returns null instead of a message. A ServerResultException from encryption
 * propagates to the caller. createEmptyResponse instead builds a message whose content is an
 * EmptyServerResponse.
 */
package jp.co.ralbedor.android.vallerex.license.serverCommunication.request;

import model.ClientSpec;
import server.License2;
import server.ServerResultException;

import message.ServerMessage;
import message.ServerResponse;
import message.EmptyServerResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class LicenseRequests {

	/**
	 * The service body carries only the server name, so this is the simplest request to encrypt.
	 */
	public static ServerMessage requestService(String serverName, byte[] publicKey) throws ServerResultException {
		LicenseServerRequest serviceRequest = new LicenseServerRequest();
		serviceRequest.initServiceRequest(serverName);
		if (!serviceRequest.encryptBody(publicKey)) {
			return null;
		}

		ServerMessage response = new ServerMessage();
		response.setContent(serviceRequest);
		return response;
	}

	/**
	 * The single license is put in a one-element list because the authurl body reads its entry
	 * through get(0).
	 */
	public static ServerMessage requestAuthUrl(String serverName, byte[] publicKey, License2 license) throws ServerResultException {
		LicenseServerRequest licenseRequest = new LicenseServerRequest();
		ArrayList <License2>licenseList = new ArrayList <License2>();
		licenseList.add(license);
		licenseRequest.initAuthUrlRequest(serverName, licenseList);
		if (!licenseRequest.encryptBody(publicKey)) {
			return null;
		}

		ServerMessage response = new ServerMessage();
		response.setContent(licenseRequest);
		return response;
	}

	public static ServerMessage requestDeviceId(String serverName, byte[] publicKey, ClientSpec clientSpec, DeviceRequestBody.CheckMode checkMode) throws ServerResultException {
		LicenseServerRequest deviceIdRequest = new LicenseServerRequest();
		deviceIdRequest.initDeviceIdRequest(serverName, clientSpec, checkMode);
		if (!deviceIdRequest.encryptBody(publicKey)) {
			return null;
		}

		ServerMessage response = new ServerMessage();
		response.setContent(deviceIdRequest);
		return response;
	}

	/**
	 * auth becomes authBeforeIssue on the issue body, and googlePlay is sent only when non-null.
	 */
	public static ServerMessage requestLicense(String serverName, byte[] publicKey, String uniqueMachineId, String deviceIdRevision, List licenses, Date currentDate, boolean auth, String googlePlay) throws ServerResultException {
		LicenseServerRequest licenseRequest = new LicenseServerRequest();
		licenseRequest.initLicenseRequest(serverName, licenses, uniqueMachineId, deviceIdRevision, currentDate, auth, googlePlay);
		if (!licenseRequest.encryptBody(publicKey)) {
			return null;
		}

		ServerMessage response = new ServerMessage();
		response.setContent(licenseRequest);
		return response;
	}

	/**
	 * Produces a request under the outer name LICENSE, the same name requestLicense uses; the
	 * confirm body type is what tells the two apart.
	 */
	public static ServerMessage requestConfirm(String serverName, byte[] publicKey, String uniqueMachineId, List licenses, Date currentDate, String clientSpecInfoGetId) throws ServerResultException {
		LicenseServerRequest confirmRequest = new LicenseServerRequest();
		confirmRequest.initConfirmRequest(serverName, licenses, uniqueMachineId, currentDate, clientSpecInfoGetId);
		if (!confirmRequest.encryptBody(publicKey)) {
			return null;
		}

		ServerMessage response = new ServerMessage();
		response.setContent(confirmRequest);
		return response;
	}

	public static ServerResponse createEmptyResponse() {
		ServerMessage response = new ServerMessage();
		response.setContent(new EmptyServerResponse());
		return response;
	}
}
