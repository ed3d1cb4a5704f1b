/*
 * Each licence state answers one question: whether the licence is in use now.
 */
package state;

/**
 * Where a licence is in its use: idle, in use or invalidated.
 */
public interface LicenseState {
    boolean isInUse();
}
