/*
 * A licence state that is in use: isInUse always returns true.
 */
package state;

public class InUseLicenseState implements LicenseState {
    @Override
    public boolean isInUse() {
        return true;
    }
}
