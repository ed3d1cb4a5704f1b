package shadows.drm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import jp.co.ralbedor.android.vallerex.FileHandle;
import jp.co.ralbedor.android.vallerex.capsule.pkg.PackageContent;
import jp.co.ralbedor.android.vallerex.capsule.util.CapsuleErrorCode;

/**
 * Stand-in for the native package of PackageContent: it opens a package in the plain form of
 * {@link StandInFile} and lists its pages and name. Reading a page needs the maker's keys, so it
 * fails.
 */
@Implements(PackageContent.class)
public class ShadowPackageContent {
    @Implementation
    protected long createPackage(String filePath, FileHandle fileHandle) {
        return StandInFile.load(fileHandle, "PACKAGE");
    }

    @Implementation
    protected int loadStrage(long handle) {
        return StandInFile.get(handle) != null ? 0 : StandInFile.FAILED;
    }

    @Implementation
    protected int getPageCount(long handle) {
        return StandInFile.get(handle).pages.size();
    }

    @Implementation
    protected String getStorageFileName(long handle, int index) {
        return StandInFile.get(handle).pages.get(index);
    }

    @Implementation
    protected String getContentName(long handle) {
        return StandInFile.get(handle).values.get("name");
    }

    @Implementation
    protected String getFileName(long handle) {
        return StandInFile.get(handle).fileName;
    }

    @Implementation
    protected long getContentReader(long handle, int index, int readerMode, CapsuleErrorCode errorCode) {
        ReflectionHelpers.setField(errorCode, "code", StandInFile.FAILED);
        return 0;
    }

    @Implementation
    protected void unloadPackage(long handle) {
        StandInFile.unload(handle);
    }
}
