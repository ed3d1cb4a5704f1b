/*
 * Reverses strings character by character; both methods return the same result, e.g. "abc" becomes
 * "cba".
 */
package app.license.ui;

public abstract class StringReverser {
	public static String reverse(String password) {
		return new StringBuffer(password).reverse().toString();
	}

	public static String reverseDuplicate(String password) {
		return new StringBuffer(password).reverse().toString();
	}

}
