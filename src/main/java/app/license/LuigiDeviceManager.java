/*
 * Extends the device manager so that registering a device also reconciles local device records
 * with the account's devices on the server. registerDevice calls the base registration, then
 * updateAliases, then syncDevices, and finally hands the device id to monitoring. syncDevices
 * drops local devices tagged with a particular app name, registers one if none remain, and for
 * local devices lacking an added device id asks the server for one through inquireDevice.
 * findDevice reads those added ids back, skipping the fixed marker string stored when the server
 * answers 334.
 */
package app.license;

import java.util.Iterator;
import java.util.List;

import model.ClientSpec;

import response.DeviceInfo;

import logging.Logger;

import vallerex.core.ValleRexException;

import vallerex.support.AliasDeviceProfile;
import vallerex.support.TextUtils2;

import jp.co.ralbedor.android.vallerex.license.model.device.LicenseeDevice;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.request.DeviceRequestBody;
import jp.co.ralbedor.android.vallerex.monitor.MonitorData;

public class LuigiDeviceManager extends DeviceManager
{
	public LuigiDeviceManager(String service)
	{
		setAccountId(service);
		AliasDeviceProfile profiler = new AliasDeviceProfile();
		initDevices(profiler);
	}

	/**
	 * Deletes the file and removes the list entry of each device with the matching app name, so
	 * callers see only the remaining devices.
	 */
	private static void removeOldDevices(List devices) {
		if (TextUtils2.isEmptyList(devices)) {
			return;
		}
		Iterator localIterator = devices.iterator();
		while (localIterator.hasNext()) {
			LicenseeDevice device = (LicenseeDevice)localIterator.next();
			if (device.getAppName().equals("com.example.reader_google_play")) {
				device.deleteFile();
				localIterator.remove();
			}
		}
	}

	private void inquireDevice(LicenseeDevice localDevice, LicenseeDevice accountDevice)
			throws ValleRexException
	{
		DeviceFactory factory = new DeviceFactory();
		ClientSpec requestHandler = factory.createHandler(localDevice);
		DeviceInfo deviceInfo = requestFromServer(requestHandler,
				DeviceRequestBody.CheckMode.inquiry);
		if (deviceInfo == null) {
			Logger.debug("LuigiDeviceManager", 
					"Invalid response in inquiring an added deviceId");
			return;
		}

		// Only the low 16 bits are compared. Example: error code 0x0001014E masks to 0x014E, which
		// is 334, and stores the marker id. Any code other than 0 or 334 leaves the account device
		// unchanged and unsaved.
		int eCode = deviceInfo.getErrorCode() & 0xFFFF;
		if (eCode == 0) {
			accountDevice.setAddedDeviceId(deviceInfo.getAddedDeviceId());
		} else {
			if (334 != (deviceInfo.getErrorCode() & 0xFFFF)) {
				return;
			}
			accountDevice.setAddedDeviceId("XXX0000000000000000000000000000000000000000000000000000000000000");
		}
		accountDevice.saveFile();
	}

	private void syncDevices()
			throws ValleRexException
			{
		List localDevices = loadDevices();
		removeOldDevices(localDevices);
		// When no local device remains, one is registered and reloaded. A registration failure
		// ends the sync quietly.
		if (TextUtils2.isEmptyList(localDevices)) {
			try {
				super.registerDevice();
				localDevices = loadDevices();
			} catch (ValleRexException e) {
				return;
			}
		}

		List remoteDevices = getDevices();
		if (TextUtils2.isEmptyList(remoteDevices)) {
			return;
		}

		// Each local device without an added id is paired with the first remote device sharing its
		// main id. A new device for the same app name is built, the default kind unless the remote
		// scheme is "AND". It carries the local device id as its alias and is used for the
		// inquiry.
		for (LicenseeDevice localDevice : (List<LicenseeDevice>) localDevices) {
			if ((localDevice != null) &&
					(TextUtils2.isNullOrZeroBytes(localDevice.getAddedDeviceId()))) {
				for (LicenseeDevice remoteDevice : (List<LicenseeDevice>) remoteDevices) {
					if ((remoteDevice != null) &&
							(remoteDevice.getMainId().equals(localDevice.getMainId()))) {
						LicenseeDevice newDevice;
						AliasDeviceProfile newProfiler = new AliasDeviceProfile("com.example.reader_google_play");
						if ("AND".equals(remoteDevice.getScheme()))
						{
							newDevice = createDevice(newProfiler);
						}
						else
						{
							newDevice = createDefaultDevice(newProfiler);
						}
						newDevice.setAlias(localDevice.getDeviceId());
						inquireDevice(newDevice, remoteDevice);
						break;
					}
				}
			}
		}
			}

	private void updateAliases()
			throws ValleRexException
			{
		List localDevices = loadDevices();
		if (TextUtils2.isEmptyList(localDevices)) {
			return;
		}

		List remoteDevices = getDevices();
		if (TextUtils2.isEmptyList(remoteDevices)) {
			return;
		}

		for (LicenseeDevice localDevice : (List<LicenseeDevice>) localDevices) {
			// Local devices qualify only with the listed library version and app name, and only
			// when an alias resolves for the account.
			String aliasStr = new AliasDeviceProfile().resolveAlias(getAccountId());
			if ((localDevice != null) &&
					("1.7.2".equals(localDevice.getLibVersion())) && (!TextUtils2.isNullOrZeroBytes(aliasStr)) && 
					("com.example.reader".equals(localDevice.getAppName())))
			{
				for (LicenseeDevice remoteDevice : (List<LicenseeDevice>) remoteDevices) {
					if ((remoteDevice != null) &&
							(remoteDevice.getMainId().equals(localDevice.getMainId()))) {
						remoteDevice.setAlias(aliasStr);
						inquireDevice(remoteDevice, (List) null);
						break;
					}
				}
			}
		}
			}

	@Override
	public synchronized String registerDevice()
			throws ValleRexException
	{
		// Returns null without syncing when the base registration gives no id.
		String deviceId = super.registerDevice();
		if (deviceId == null) {
			return null;
		}

		updateAliases();
		syncDevices();

		setMonitorDeviceId(deviceId);
		return deviceId;
	}

	@Override
	public synchronized String findDevice(String deviceId)
	{
		// Returns the added id of the first device whose id matches and whose added id is not the
		// marker, or null if there is none.
		List devices = getDevices();
		String aliasId = null;
		for (LicenseeDevice device : (List<LicenseeDevice>) devices) {
			if ((!device.getDeviceId().equals(deviceId)) ||
					(device.getAddedDeviceId()
							.equals("XXX0000000000000000000000000000000000000000000000000000000000000")))
				continue;
			aliasId = device.getAddedDeviceId();
			break;
		}

		return aliasId;
	}

	@Override
	public synchronized String findAliasByDeviceId(String deviceId)
	{
		return null;
	}

	@Override
	void setMonitorDeviceId(String deviceId) {
		try {
			MonitorData.setDeviceId(deviceId);
		} catch (Exception e) {
		}
	}
}
