/*
 * Builds the DeviceManager for a service. It builds a LuigiDeviceManager only when one fixed
 * access code is missing, another is present, the service id equals that second code, and the app
 * package is one of two fixed names. In every other case it builds a plain DeviceManager.
 */
package app.license;

import jp.co.ralbedor.android.vallerex.AccessCode;
import jp.co.ralbedor.android.vallerex.ValleRexManager;

public class DeviceManagerFactory
{
	public DeviceManagerFactory(String service)
	{
		accessId = service;
	}

	public DeviceManager createDeviceManager()
	{
		DeviceManager ret = null;

		AccessCode accessCode = AccessCode.getInstance();
		if (!accessCode.hasAccessCode("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF")
			&& accessCode.hasAccessCode("YOUR-SERVICE-ID")
			&& accessId.equals("YOUR-SERVICE-ID"))
		{
			String packageName = ValleRexManager.getContext().getPackageName();

			if(packageName != null && ("com.dmm.app.dmmbooks_google_play".equals(packageName) || "com.dmm.app.dmmbooks".equals(packageName)))
			{
				ret = new LuigiDeviceManager(accessId);
			}
			else
			{
				ret = new DeviceManager(accessId);
			}
		}
		else
		{
			ret = new DeviceManager(accessId);
		}

		return ret;
	}

	private String accessId;
}
