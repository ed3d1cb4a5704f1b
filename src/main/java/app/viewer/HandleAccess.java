/*
 * Answers readability, existence and directory questions for a handle that wraps either a File or
 * a content URI. File handles use the File checks directly. URI handles are probed by opening them
 * for reading, so for them isReadable and exists give the same answer, and isDirectory is always
 * false.
 */
package app.viewer;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.io.IOException;

import jp.co.ralbedor.cypherguardpdf.android.LocalFileHandle;

public abstract class HandleAccess {
    public static boolean isReadable(LocalFileHandle handle, Context context) {
        if (handle.hasFile()) {
            return handle.getFile().canRead();
        } else {
            return canOpenUri(handle.getUri(), context);
        }
    }

    public static boolean exists(LocalFileHandle handle, Context context) {
        if (handle.hasFile()) {
            return handle.getFile().exists();
        } else {
            return canOpenUri(handle.getUri(), context);
        }
    }

    public static boolean isDirectory(LocalFileHandle handle) {
        return handle.hasFile() && handle.getFile().isDirectory();
    }

    private static boolean canOpenUri(Uri uri, Context context) {
        ParcelFileDescriptor descriptor;
        try {
            ContentResolver resolver = context.getContentResolver();
            descriptor = resolver.openFileDescriptor(uri, "r");
        } catch (SecurityException e) {
            return false;
        } catch (FileNotFoundException e) {
            return false;
        }
        // A null descriptor still counts as openable, while a failure to close counts as not
        // readable.
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }
}
