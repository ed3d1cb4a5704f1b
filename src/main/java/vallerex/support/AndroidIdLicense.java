/*
 * Builds a DeviceIdentifier from the device's Android ID, read from secure settings, reversed,
 * upper-cased, hashed through CryptoJni and given a fixed prefix. Only the ANDROID_ID type can
 * yield a result; every other type, and a missing or empty ID, gives null.
 */
package vallerex.support;

import android.content.Context;
import android.provider.Settings;

import jp.co.ralbedor.android.vallerex.ValleRexManager;
import jp.co.ralbedor.android.vallerex.crypto.CryptoJni;
import jp.co.ralbedor.android.vallerex.license.licenseFolder.DeviceIdentifier;

public abstract class AndroidIdLicense {
  public static String getAndroidId() {
    String id = "";
    Context context = ValleRexManager.getContext();
    // Without a context the result is the empty string, which getLicense treats like a missing ID.
    if (context != null) {
      id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    return id;
  }

  // SHA-224 of the reversed, upper-cased id, as hex with a "hashable" prefix
  private static String hashAndroidId(String androidId) {
    // For example "a1f" becomes "F1A" before hashing.
    String str = new StringBuilder(androidId).reverse().toString().toUpperCase();
    CryptoJni cJni = new CryptoJni();
    byte[] encryptedStr = cJni.encryptData(CryptoJni.CryptoAlgorithm.eSHA224, CryptoJni.CipherMode.nothing, null, null,
					   str.getBytes());
    return "hashable" + TextUtils2.toHex(encryptedStr);
  }

  public static DeviceIdentifier getLicense(DeviceIdentifier.IdType key) {
    DeviceIdentifier license = new DeviceIdentifier();
    if (key.equals(DeviceIdentifier.IdType.ANDROID_ID)) {
      String androidId = getAndroidId();
      // Both null and empty IDs return null rather than an identifier with no value.
      if (androidId != null && androidId.length() != 0) {
	license.setValue(hashAndroidId(androidId));
	license.setType(key);
	return license;
      } else {
	return null;
      }
    }
    if (key.equals(DeviceIdentifier.IdType.MAC_ADRESS)) {
      return null;
    }
    if (key.equals(DeviceIdentifier.IdType.SERIAL_NUMBER)) {
      return null;
    }
    return null;
  }
}
