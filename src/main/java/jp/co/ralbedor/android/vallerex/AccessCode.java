/*
 * Java side of the native access-code store: one shared instance whose calls all go to the native
 * library, so that library must be loaded before any of them runs.
 */
package jp.co.ralbedor.android.vallerex;

/**
 * The access codes the app was activated with, one per service it may open capsules of. Decoding
 * them needs the maker's key, so they are loaded into and held by the native library; until a
 * load succeeds there are none.
 */
public class AccessCode {
    /**
     * Created eagerly; the class has no Java fields, so all of its state is held natively.
     */
    private static final AccessCode instance = new AccessCode();

    public static AccessCode getInstance() {
        return instance;
    }

    /**
     * Decodes the access code against the licence file; 0 on success, else the error code.
     */
    native int load(String accessCode, int salt, byte[] licence);

    /**
     * Each check names the service whose access code it tests.
     */
    public native boolean hasAccessCode(String serviceId);

    public native boolean matchesContentId(String serviceId, long contentId);

    public native boolean matchesCommodityId(String serviceId, long commodityId);

    public native boolean checkRestriction(String serviceId, int restriction);
}
