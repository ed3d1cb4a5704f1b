/*
 * Lets a caller check an input before its path string goes to the native reader.
 */
package jp.co.ralbedor.android.vallerex;

/**
 * An input file for the native capsule reader, which opens it by its path: a file path or a
 * content URI.
 */
public interface FileHandle {
    boolean isValid();

    String getPath();
}
