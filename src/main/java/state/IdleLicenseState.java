/*
 * A licence state that is not in use: isInUse always returns false.
 */
package state;

public class IdleLicenseState implements LicenseState {
    @Override
    public boolean isInUse() {
        return false;
    }
}
