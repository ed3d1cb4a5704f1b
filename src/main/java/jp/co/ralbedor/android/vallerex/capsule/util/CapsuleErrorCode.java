/*
 * Holds one int code, read-only from Java.
 */
package jp.co.ralbedor.android.vallerex.capsule.util;

/**
 * Out parameter of the native reader calls: they set the code, 0 when the reader was made.
 */
public class CapsuleErrorCode {
    /**
     * Starts at 0, Java's default, and has no setter here.
     */
    private int code;

    public int getCode() {
        return code;
    }
}
