package shadows.drm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.ralbedor.android.vallerex.license.serverCommunication.request.LicenseRequestBody;

/**
 * Stand-in for the native device model of LicenseRequestBody: the model as the build reports it.
 */
@Implements(LicenseRequestBody.class)
public class ShadowLicenseRequestBody {
    @Implementation
    protected String getExtraModel(String model) {
        return model;
    }
}
