package shadows.drm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import jp.co.ralbedor.android.vallerex.FileHandle;
import jp.co.ralbedor.android.vallerex.capsule.CapsuleServiceInfo;
import jp.co.ralbedor.android.vallerex.capsule.cap.CapsuleContent;
import jp.co.ralbedor.android.vallerex.capsule.util.CapsuleErrorCode;
import jp.co.ralbedor.android.vallerex.monitor.MonitorData;

/**
 * Stand-in for the native capsule of CapsuleContent: it opens a capsule in the plain form of
 * {@link StandInFile} and reads its footer, service, ids and name from it. A package's capsule is
 * the package itself. Loading file info, a licence or a password and making a content reader need
 * the maker's keys, so they fail.
 */
@Implements(CapsuleContent.class)
public class ShadowCapsuleContent {
    @Implementation
    protected long createCapsule(FileHandle fileHandle) {
        return StandInFile.load(fileHandle, "CAPSULE");
    }

    @Implementation
    protected long getCapsulePtrFromPkg(long packageContent) {
        return StandInFile.get(packageContent) != null ? packageContent : 0;
    }

    @Implementation
    protected void unloadCapsule(long capsule) {
        StandInFile.unload(capsule);
    }

    /**
     * The footer is read when it holds its flags and the service id.
     */
    @Implementation
    protected int loadFooter(long capsule) {
        StandInFile file = StandInFile.get(capsule);
        if (file == null || file.values.get("service") == null) {
            return StandInFile.FAILED;
        }
        try {
            Integer.parseInt(file.values.get("footer"));
            return 0;
        } catch (NumberFormatException e) {
            return StandInFile.FAILED;
        }
    }

    @Implementation
    protected int getFooterFlag(long capsule) {
        return (int) StandInFile.get(capsule).number("footer");
    }

    @Implementation
    protected String getServiceId(long capsule) {
        return StandInFile.get(capsule).values.get("service");
    }

    @Implementation
    protected CapsuleServiceInfo getServiceInfo(long capsule) {
        return new CapsuleServiceInfo(StandInFile.get(capsule).infoStrings);
    }

    @Implementation
    protected long getContentId(long capsule) {
        return StandInFile.get(capsule).number("content");
    }

    @Implementation
    protected long getCommodityId(long capsule) {
        return StandInFile.get(capsule).number("commodity");
    }

    @Implementation
    protected String getContentName(long capsule) {
        return StandInFile.get(capsule).values.get("name");
    }

    @Implementation
    protected int loadFileInfo(long capsule, byte[] info) {
        return StandInFile.FAILED;
    }

    @Implementation
    protected int loadContent(long capsule, byte[] license, MonitorData monitorData) {
        return StandInFile.FAILED;
    }

    @Implementation
    protected int loadOffline(long capsule, byte[] accessCode, MonitorData monitorData) {
        return StandInFile.FAILED;
    }

    @Implementation
    protected long getContentReader(long capsule, int streamType, CapsuleErrorCode code) {
        ReflectionHelpers.setField(code, "code", StandInFile.FAILED);
        return 0;
    }
}
