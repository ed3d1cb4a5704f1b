package shadows.drm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.ralbedor.android.vallerex.license.licenseFolder.CypherFile;

/**
 * Stand-in for the native file format of the licence folder (service, policy, content, licence
 * and device files). Those files are encrypted with keys made from the maker's, which cannot be
 * had: no file is read into its model and none is made, so the folder stays as the disk has it.
 */
@Implements(CypherFile.class)
public class ShadowCypherFile {
    @Implementation
    protected int readFileJni(int fileType, byte[] fileData, String serviceId) {
        return StandInFile.FAILED;
    }

    @Implementation
    protected int createSaveFileJni(int fileType, String serviceId, byte[][] fileData) {
        return StandInFile.FAILED;
    }
}
