/*
 * Groups string helpers for hex conversion, XML building and escaping, URL encoding, https
 * rewriting and null-or-NUL checks with a one-time platform probe. The class initializer checks a
 * fixed list of filesystem paths. If any exist, the list of found paths is kept and the platform
 * name becomes "ChromeOS"; otherwise the platform name stays null.
 */
package vallerex.support;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public abstract class TextUtils2 {
  private static String arcPaths;
  private static String platformName;

  static {
    arcPaths = detectArcPaths();
    if (!isNullOrZeroBytes(arcPaths)) {
      platformName = "ChromeOS";
    }
  }

  // Comma-separated list of the ARC (Android on ChromeOS) paths present on this device
  private static String detectArcPaths() {
    List<String> paths = new ArrayList();
    paths.add("/var/run/arc");
    paths.add("/var/run/chrome");
    paths.add("/system/bin/arcbridgeservice");
    paths.add("/system/app/ArcAppLauncher");
    paths.add("/system/app/ArcFileSystemService");

    StringBuilder result = new StringBuilder("");

    for (String path : paths) {
      File file = new File(path);
      if (file.exists()) {
        // A comma is added only once something is already present, e.g. two matches give
        // "/var/run/arc,/var/run/chrome"; no match leaves "".
        if (!isNullOrZeroBytes(result.toString())) {
          result.append(",");
        }
        result.append(path);
      }
    }

    return result.toString();
  }

  public static String xmlElement(String name, String value) {
    // The value is inserted without escaping (see xmlEscape); null gives an empty element such as
    // <name></name>.
    if (value == null) {
      return String.format("<%s></%s>", name, name);
    } else {
      return String.format("<%s>%s</%s>", name, value, name);
    }
  }

  public static String toHex(byte[] bytes) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < bytes.length; i++) {
      // Masking with 0xFF keeps negative bytes positive, and single digits get a leading zero, so
      // -1 becomes "ff" and 10 becomes "0a".
      String strHex = Integer.toHexString(bytes[i] & 0xFF);
      if (strHex.length() == 1) {
	sb.append("0");
      }
      sb.append(strHex);
    }
    return sb.toString();
  }

  public static boolean isEmptyList(List xs) {
    return xs == null || xs.isEmpty();
  }

  public static byte[] fromHex(String str) {
    int strLen = str.length();
    byte[] hex = new byte[strLen];
    for(int i = 0;  i < strLen; i++) {
      // Each character is parsed on its own as one hex digit, so a non-hex character throws
      // NumberFormatException.
      hex[i] = Byte.parseByte(Character.toString(str.charAt(i)), 16);
    }

    int outLen = strLen / 2;
    byte[] out = new byte[outLen];
    for(int i = 0;  i < outLen; i++) {
      // Digits pair as high then low, e.g. "1f" gives 1*16+15=31 and "ff" gives 255, stored as
      // byte -1; with an odd length the last digit is dropped.
      out[i] = (byte)(hex[i * 2] * 16 + hex[i * 2 + 1]);
    }
    return out;
  }

  public static String getArcPaths() {
    return arcPaths;
  }

  public static String toHttps(String url)
    throws MalformedURLException
  {
    // Splitting at most once keeps any later "://" inside the remainder; input without "://"
    // throws.
    String[] parts = url.split("://", 2);
    if (parts == null || parts.length < 2)
      throw new MalformedURLException(url);

    String scheme = parts[0];
    if (scheme.equalsIgnoreCase("https")) {
      return url;
    } else if (scheme.equalsIgnoreCase("http")) {
      return "https://" + parts[1];
    } else {
      throw new MalformedURLException(url);
    }
  }

  public static String getPlatformName() {
    return platformName;
  }

  public static String urlEncodeStrict(String str) {
    String encoded = str;
    try {
      // Unlike SdkInfo's encoder this keeps "+" for spaces and writes "*" as lowercase "%2a"; on
      // an encoding failure the input is returned unchanged.
      encoded = URLEncoder.encode(str, "UTF-8");
      encoded = encoded.replace("*", "%2a");
      encoded = encoded.replaceAll("%7e|%7E", "~");
    } catch (UnsupportedEncodingException e) {
    }
    return encoded;
  }

  public static String xmlEscape(String in)
  {
    String out = in;
    // Ampersands are replaced first so the entities added by the later steps are not escaped
    // again.
    out = out.replaceAll("&", "&amp;");
    out = out.replaceAll("<", "&lt;");
    out = out.replaceAll(">", "&gt;");
    out = out.replaceAll("'", "&apos;");
    out = out.replaceAll("\"","&quot;");

    return out;
  }

  /**
   * Treats null, empty and strings made only of NUL characters as empty, e.g. "\0\0" returns true.
   */
  public static boolean isNullOrZeroBytes(String str)
  {
    if (str == null || str.isEmpty())
      return true;

    try
    {
      // Characters outside US-ASCII encode as '?', so they count as non-zero.
      byte[] array = str.getBytes("US-ASCII");
      boolean allZeroes = true;
      for (int i = 0; i < array.length; i++)
      {
	if (array[i] != 0)
	{
	  allZeroes = false;
	  break;
	}
      }
      return allZeroes;
    }
    catch (Exception e)
    {
      return true;
    }
  }
}
