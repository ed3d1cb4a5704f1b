/*
 * Supplies device and app attributes such as ABI, hardware, package, version and SDK level, read
 * from Build or from ValleRexManager's context on each call. Instance methods can be overridden,
 * and getHashedAndroidId goes through getPackageName. A subclass such as AliasDeviceProfile that
 * changes the package therefore also changes the hashed ID. MAC address, serial number and unique
 * ID return null here.
 */
package vallerex.support;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.UnsupportedEncodingException;

import app.license.AliasRegistry;
import vallerex.core.ValleRexException;
import jp.co.ralbedor.android.vallerex.ValleRexManager;
import jp.co.ralbedor.android.vallerex.crypto.CryptoJni;

public class DeviceProfile  {


	  public String getAbi() {
		    // The first entry of SUPPORTED_ABIS is the device's preferred ABI.
		    return Build.SUPPORTED_ABIS[0];
	  }

	  public String getMacAddress() {
		    return null;
	  }

	  public String getSerialNumber() {
		    return null;
	  }
	  
	  
	  
    private static String joinFields(String first, String...rest) {
        StringBuilder result = new StringBuilder(stripTabs(first));
        for (String s : rest) {
            result.append(" \t ").append(stripTabs(s));
        }
        return result.toString();
    }

    private static String stripTabs(String value) {
        return value == null ? null : value.replace('\t', ' ');
    }

    /**
     * Yields the same unwrapped string SdkInfo builds: model, product, manufacturer and hardware
     * joined by " \t ", with the "sdk_" plus SDK level fallback for hardware.
     */
    public static String getDeviceInfo() {
        String hardware;
        try {
            hardware = (String) Build.class.getField("HARDWARE").get(null);
        } catch (Exception hardwareEx) {
            hardware = "sdk_" + Build.VERSION.SDK_INT;
        }
        return joinFields(Build.MODEL, Build.PRODUCT, Build.MANUFACTURER, hardware);
    }

    public String getHashedAndroidId() {
        String androidId = AndroidIdLicense.getAndroidId();
        // A null, empty or all-NUL ID gives null instead of an HMAC.
        if (TextUtils2.isNullOrZeroBytes(androidId)) {
            return null;
        }
        return signWithPackage(androidId);
    }

    public String getPackageName() {      
        return ValleRexManager.getContext().getPackageName();  
    }

    public String resolveAlias(String input) {
        String alias;
        try {
            alias = AliasRegistry.getInstance().getAlias(input);
        } catch (ValleRexException ignored) {
            return null;
        }

        // Null, a failed lookup, and aliases starting with "nonalias" or "hashable" all map to
        // null; "hashable" is the prefix AndroidIdLicense puts on its hashed IDs.
        return alias == null || alias.startsWith("nonalias") || alias.startsWith("hashable")
                ? null
                : alias;
    }

    public String getVersionName() {     
        Context context = ValleRexManager.getContext(); 
        PackageManager pm = context.getPackageManager(); 
        String versionName = null; 

        try {  
            // A failed lookup returns null, and a package without a versionName also yields null.
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0); 
            versionName = pi.versionName;  

        } catch (PackageManager.NameNotFoundException e) {
            return null;      
        }  

        return versionName;   
    }

    public String getVersionCode() {     
        Context context = ValleRexManager.getContext(); 
        PackageManager pm = context.getPackageManager(); 
        String versionCode = null;

        try {  
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            // The integer code is returned as decimal text, e.g. 42 becomes "42".
            versionCode = Integer.toString(pi.versionCode); 

        } catch (PackageManager.NameNotFoundException e) {
            return null;      
        }  

        return versionCode;   
    }

    public String getSdkVersion() {     
        return String.valueOf(Build.VERSION.SDK_INT);    
    }

    public String getSdkName() {     
        return "CypherGuard SDK";    
    }

    public String getLibraryVersion() {     
        return ValleRexManager.getVersion();    
    }

    public String getUniqueId() {
        return null;
    }

    // HMAC-SHA1 of the token keyed with the package name, as upper-case hex
    private String signWithPackage(String token) {
        // getPackageName can be overridden, and a subclass that overrides it changes the HMAC
        // key. SHA-1 gives 20 bytes, so the result is 40 hex characters.
        String packageName = getPackageName();
        CryptoJni cJni = new CryptoJni();
        byte[] signature = null;
        try {
            // An UnsupportedEncodingException leaves the signature null, which the check below
            // turns into a null result.
            signature = cJni.createHmac(CryptoJni.CryptoAlgorithm.eSHA1, packageName.getBytes("UTF-8"), token.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException ignored) {
        }

        if (signature == null) {
            return null;
        }

        return TextUtils2.toHex(signature).toUpperCase();
    }
}
