package shadows.drm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.ralbedor.android.vallerex.FileHandle;
import jp.co.ralbedor.android.vallerex.capsule.ContentFacadeFactory;

/**
 * Stand-in for the native format checks of ContentFacadeFactory: a file is a capsule or a package
 * when it is one in the plain form of {@link StandInFile}.
 */
@Implements(ContentFacadeFactory.class)
public class ShadowContentFacadeFactory {
    @Implementation
    protected static boolean isCapsuleContent(FileHandle fileHandle) {
        return StandInFile.isKind(fileHandle, "CAPSULE");
    }

    @Implementation
    protected static boolean isPackageContent(String path, FileHandle fileHandle) {
        return StandInFile.isKind(fileHandle, "PACKAGE");
    }
}
