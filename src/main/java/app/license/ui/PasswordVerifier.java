/*
 * Verifies an entered password; launchPasswordDialog compares the result of verify with
 * getAttemptCount.
 */
package app.license.ui;

public interface PasswordVerifier {
	public int getAttemptCount();

	public int verify(String input);

	public void onCancel();
}
