/*
 * An invalidated licence state: like the idle one, isInUse returns false.
 */
package state;

public class InvalidLicenseState implements LicenseState {
    @Override
    public boolean isInUse() {
        return false;
    }
}
