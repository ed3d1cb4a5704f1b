/*
 * Upper-cases the first character only when it is an ASCII lowercase letter, e.g. "abc" becomes
 * "Abc"; null, empty and other inputs come back unchanged.
 */
package vallerex.support;

public abstract class StringCapitalizer {
  public static String capitalize(String str) {
    if (str != null && !str.isEmpty()) {
      char c = str.charAt(0);
      if (c >= 'a' && c <= 'z') str = Character.toUpperCase(c) + str.substring(1);
    }
    return str;
  }
}
