/*
 * Turns a file or URI into a document session by wrapping it in a file handle and letting native
 * checks pick the content kind. Both public methods funnel into one private builder, which yields
 * null when the JNI path is off, the input is null, the handle is invalid, or no native check
 * matches.
 */
package jp.co.ralbedor.android.vallerex.capsule;

import session.DocumentSession;

import logging.Logger;

import android.net.Uri;

import java.io.File;

import jp.co.ralbedor.android.vallerex.ValleRexManager;
import jp.co.ralbedor.android.vallerex.FileHandle;
import jp.co.ralbedor.android.vallerex.LocalFileHandle;

import capsulefacade.CapsuleFacade;

import packagefacade.PackageContent;

public class ContentFacadeFactory {

    public static DocumentSession forUri(Uri uri) {
        return createContentFacade(uri);
    }
    public static DocumentSession forFile(File file) {
        return createContentFacade(file);
    }
    private static DocumentSession createContentFacade(Object fd) {
        FileHandle fileHandle = null;

        Logger.log("createContentFacade: isUse[" + ValleRexManager.isUseJni() + "]");

        if (ValleRexManager.isUseJni() && fd != null) {
            if (fd instanceof File) {
                fileHandle = new LocalFileHandle((File)fd);
            } else if (fd instanceof Uri) {
                fileHandle = new LocalFileHandle((Uri)fd);
            } else {
                return null;
            }

            if (!fileHandle.isValid()) {
                return null;
            }

            // The capsule check runs first, so content that passes both native checks becomes a
            // CapsuleFacade; the package check also receives the handle's path.
            if (isCapsuleContent(fileHandle)) {
                return new CapsuleFacade(fileHandle);
            } else if (isPackageContent(fileHandle.getPath(), fileHandle)) {
                return new PackageContent(fileHandle);
            }
        }
        return null;
    }

    private static native boolean isCapsuleContent(FileHandle fileHandle);
    private static native boolean isPackageContent(String path, FileHandle fileHandle);
}
