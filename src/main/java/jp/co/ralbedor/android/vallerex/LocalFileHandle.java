/*
 * Wraps exactly one of a File or a Uri, with the other left null.
 */
package jp.co.ralbedor.android.vallerex;

import android.net.Uri;

import java.io.File;

/**
 * A file on this device, given as a File or as a URI. A File handle is valid only for an existing
 * file; a URI is checked when it is read.
 */
public class LocalFileHandle implements FileHandle {
    private final File file;
    private final Uri uri;

    public LocalFileHandle(File file) {
        this.file = file;
        this.uri = null;
    }

    public LocalFileHandle(Uri uri) {
        this.file = null;
        this.uri = uri;
    }

    @Override
    public boolean isValid() {
        // A URI handle always reports valid; a File handle does so only for an existing regular
        // file, so a directory is invalid.
        return file == null || file.isFile();
    }

    @Override
    public String getPath() {
        // The file's path, else the URI's string form passed on as it is.
        return file != null ? file.getPath() : uri.toString();
    }
}
