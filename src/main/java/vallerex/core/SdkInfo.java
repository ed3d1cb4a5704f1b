/*
 * Collects app, OS and device details into static fields on each initialize call and returns them
 * through getters. initialize first resets every field to a placeholder and then fills what it can
 * from the package manager. It pushes the raw values to MonitorData and builds the user-agent from
 * those same raw values. Only after that does it wrap name, version, OS and device text in CDATA.
 * So getAppName, getAppVersion, getOsInfo and getDeviceInfo return XML-ready CDATA, and before the
 * first initialize call every getter returns null or 0.
 */
package vallerex.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import jp.co.ralbedor.android.vallerex.ValleRexManager;
import jp.co.ralbedor.android.vallerex.monitor.MonitorData;

public abstract class SdkInfo {

  private static String appVersion;
  private static String appName;
  private static int appVersionNumber;
  /**
   * Only ever holds the CDATA-wrapped form; there is no unwrapped copy kept.
   */
  private static String deviceInfo;
  private static String osInfo;
  private static String userAgent;
  private static int targetSdkVersion;
  /**
   * Taken from ValleRexManager.getVersion() on each initialize call.
   */
  private static String libraryVersion;  // ValleRex Library Version
  private static String hardware;

  public static int getAppVersionNumber() {
    return appVersionNumber;
  }

  /**
   * A "]]>" inside the value would end the section early, so it is split: the section closes,
   * "]]&gt;" is emitted as text, and a new section opens. For example "a]]>b" becomes
   * <![CDATA[a]]>]]&gt;<![CDATA[b]]>.
   */
  private static String wrapCdata(String value) {
    return "<![CDATA[" + value.replace("]]>", "]]>]]&gt;<![CDATA[") + "]]>";
  }

  private static String stripTabs(String value) {
    return value == null ? null : value.replace('\t', ' ');
  }

  /**
   * Tabs inside each field become spaces so the " \t " separator stays unambiguous, e.g. ("Pixel",
   * "a\tb") gives "Pixel \t a b". A null field after the first is appended as the text null.
   */
  private static String joinFields(String first, String... rest) {
    StringBuilder result = new StringBuilder(stripTabs(first));
    for (String s : rest) {
      result.append(" \t ").append(stripTabs(s));
    }
    return result.toString();
  }

  public static void initialize(Context context) {
      // Placeholders are set first so a failure inside loadPackageInfo leaves defined values:
      // anything it assigned before throwing stays, the rest keep these defaults.
      libraryVersion = ValleRexManager.getVersion();
      appName = "-";
      appVersion = "-";
      appVersionNumber = 0;
      targetSdkVersion = 0;
      hardware = "-";

      // Exceptions are swallowed; if the package lookup fails, appName already holds the package
      // name while the version fields stay at their defaults.
      try {
	loadPackageInfo(context);
      } catch (Exception ignored) {
      }

      // Runs before the CDATA wrapping below, so MonitorData receives unwrapped values.
      pushMonitorData();

      // With release "13", SDK 33, target 33 and ABI "arm64-v8a" this gives "13 33~33 arm64-v8a";
      // the target part is 0 when the package lookup failed.
      osInfo = String.format(Locale.ENGLISH, "%s %s~%s %s",
			     Build.VERSION.RELEASE, Build.VERSION.SDK_INT,
			     targetSdkVersion, Build.CPU_ABI);
      String plainDeviceInfo = joinFields(Build.MODEL, Build.PRODUCT, Build.MANUFACTURER, hardware);

      // Built from the plain values; the free-text parts are percent-encoded so semicolons,
      // slashes or parentheses inside them stay apart from the separators of this string.
      userAgent = String.format(Locale.ENGLISH, "CypherGuard/%s (Android; %s; %s; %s; %s/%s=%s)",
				libraryVersion,
				urlEncode(osInfo),
				urlEncode(plainDeviceInfo),
				Locale.getDefault().getLanguage(),
				urlEncode(appName),
				appVersionNumber,
				urlEncode(appVersion)
      );

      // From here on the fields hold CDATA forms; a later initialize call resets and rebuilds
      // them, so they are never wrapped twice.
      appName = wrapCdata(appName);
      appVersion = wrapCdata(appVersion);
      osInfo = wrapCdata(osInfo);
      deviceInfo = wrapCdata(joinFields(Build.MODEL, Build.PRODUCT, Build.MANUFACTURER, hardware));
  }

  public static String getAppName() {
    return appName;
  }

  private static String urlEncode(String value) {
    try {
      String encoded = URLEncoder.encode(value, "UTF-8");
      // Adjusts URLEncoder output: "*" becomes "%2A", "%7E" goes back to "~", and the "+" used for
      // spaces becomes a literal space.
      return encoded.replace('+', ' ').replace("*", "%2A").replace("%7E", "~");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Throws NameNotFoundException when the lookup fails, and fields assigned before that point keep
   * their new values.
   */
  private static void loadPackageInfo(Context context)
    throws PackageManager.NameNotFoundException {

    appName = context.getPackageName();
    if (appName == null) appName = "";

    PackageManager manager = context.getPackageManager();
    PackageInfo info = manager.getPackageInfo(appName, 0);

    appVersion = info.versionName;
    if (appVersion == null) appVersion = "";

    appVersionNumber = info.versionCode;
    // Negative version codes are clamped to 0.
    if (appVersionNumber < 0) appVersionNumber = 0;

    targetSdkVersion = info.applicationInfo.targetSdkVersion;
    try {
      // HARDWARE is read by reflection; if that fails the value is "sdk_" plus the SDK level, e.g.
      // "sdk_33".
      hardware = (String) Build.class.getField("HARDWARE").get(null);
    } catch (Exception hardwareEx) {
      hardware = "sdk_" + Build.VERSION.SDK_INT;
    }
  }

  public static String getAppVersion() {
    return appVersion;
  }

  public static String getDeviceInfo() {
    return deviceInfo;
  }

  public static String getOsInfo() {
    return osInfo;
  }

  public static String getUserAgent() {
    return userAgent;
  }

  /**
   * Exceptions from MonitorData are swallowed so initialize still goes on to compute the remaining
   * fields.
   */
  private static void pushMonitorData() {
    try {
      MonitorData.setAppName(appName);
      MonitorData.setAppVersion(appVersion);
      MonitorData.setAppVersionNumber(Integer.toString(appVersionNumber));
      MonitorData.setLibraryVersion(libraryVersion);

      MonitorData.setModelName(
          joinFields(Build.MODEL, Build.PRODUCT, Build.MANUFACTURER, hardware));

      MonitorData.setCpuArch(Build.CPU_ABI);

      MonitorData.setOsVersion("Android " + Build.VERSION.RELEASE);
      MonitorData.setOsVersionNumber(Integer.toString(Build.VERSION.SDK_INT));
    } catch (Exception ignored) {
    }
  }
}
