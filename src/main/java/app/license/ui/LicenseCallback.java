/*
 * Receives the outcome of authentication: success, cancellation, or an error code and message.
 */
package app.license.ui;

public interface LicenseCallback {
	public void onSuccess();

	public void onCancel();

	public void onError(int errCode, String errorMessage);
}
