/*
 * Passed to DocumentSession.open to receive the outcome of loading.
 */
package results;

/**
 * Hears how loading a capsule or package ended. The licence info comes only with a success that
 * went through the licence server; otherwise it is null.
 */
public interface ResultListener {
    void onResult(Result result, LicenseInfo licenseInfo);
}
