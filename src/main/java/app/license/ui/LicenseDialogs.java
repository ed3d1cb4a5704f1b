/*
 * Entry points that run license authentication and show the matching prompt when needed.
 * authenticate first checks the credentials held in NetworkState, then, if online, any stored
 * auto-auth credentials, and only after both fail opens a dialog. The dialog class is chosen from
 * the ContentInfo auth flags and configured through DialogConfigLoader. The launch methods open
 * the dialog on the main thread while its button actions run on the calling thread; a caller
 * without a looper gets one prepared and is then blocked in Looper.loop. launchPasswordDialog
 * follows the same pattern for the offline password check through a PasswordVerifier.
 */
package app.license.ui;

import content.ContentInfo;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.core.os.HandlerCompat;

import java.util.List;

import jp.co.ralbedor.android.vallerex.capsule.CapsuleServiceInfo;
import jp.co.ralbedor.android.vallerex.license.util.SaveProperty;
import network.NetworkState;
import service.LicenseService;
import vallerex.core.ValleRexException;

public abstract class LicenseDialogs {
	static void postPasswordDialog(final Handler handler, final CapsuleServiceInfo capsuleInfo, final ContentInfo contentInfo,
			final PasswordVerifier verifier, final Activity activity) {
		openPasswordDialog(handler, capsuleInfo, contentInfo, verifier, activity);
	}

	static void postAuthDialog(final Handler handler, final CapsuleServiceInfo capsuleInfo, final ContentInfo contentInfo,
			final String type, final Activity activity, final String authType, final LicenseService licenseService,
			final LicenseCallback callback, final List licenses, final String contentName) {
		openAuthDialog(handler, capsuleInfo, contentInfo, type, activity, authType, licenseService, callback, licenses, contentName);
	}

	private static void openPasswordDialog(final Handler handler, final CapsuleServiceInfo capsuleInfo,
			final ContentInfo contentInfo, final PasswordVerifier verifier, final Activity activity) {
		// Content name shown in the password prompt; it is null when there is no capsule info.
		final String contentName = capsuleInfo != null ? capsuleInfo.getInfoStringWithId(22)
				: null;

		final DialogConfig licenseConfig = DialogConfigLoader.load(capsuleInfo, contentInfo);

		final PasswordDialog passwordDialog = new PasswordDialog(licenseConfig, activity);
		passwordDialog.setContentName(contentName);
		passwordDialog.setVerifier(verifier);
		passwordDialog.setHandler(handler);
		passwordDialog.showDialog(0);
	}

	private static void openAuthDialog(final Handler handler, final CapsuleServiceInfo capsuleInfo, final ContentInfo contentInfo,
			final String type, final Activity activity, final String authType, final LicenseService licenseService,
			final LicenseCallback callback, final List licenses, final String contentName) {

		final DialogConfig licenseConfig = DialogConfigLoader.load(capsuleInfo, contentInfo);
		LicenseDialog dialog = null;
		// Exactly one auth kind is expected; content with none of the three flags throws
		// IllegalStateException before any dialog is created.
		if (contentInfo.isLicenseIdAuth()) {
			dialog = new LicenseIdDialog(licenseConfig, type, activity, authType);
		}
		else if (contentInfo.isUserIdAuth()) {
			dialog = new UserIdDialog(licenseConfig, type, activity, authType);
		}
		else if (contentInfo.isUserIdPasswordAuth()) {
			dialog = new UserIdPasswordDialog(licenseConfig, type, activity, authType);
		}
		else {
			throw new IllegalStateException();
		}
		dialog.setLicenseService(licenseService);
		dialog.setCallback(callback);
		dialog.setLicenses(licenses);
		dialog.setContentName(contentName);
		dialog.setHandler(handler);
		dialog.showDialog(0);
	}

	public static void launchPasswordDialog(final CapsuleServiceInfo capsuleInfo, final ContentInfo contentInfo,
			final PasswordVerifier verifier, final Activity activity) {
		class PasswordDialogTask implements Runnable {

			@Override
			public void run() {
				postPasswordDialog(handler, capsuleInfo, contentInfo, verifier, activity);
			}

			Handler	handler;

			PasswordDialogTask(final Handler handler) {
				this.handler = handler;
			}
		}

		// Starts one below the attempt count so that, outside offline mode, the early return below
		// is never taken.
		int result = verifier.getAttemptCount() - 1;
		if (NetworkState.getInstance().getAuthMode() == NetworkState.AuthMode.OFFLINE) {
			// In offline mode the saved password is verified first; a result equal to the attempt
			// count ends the method here without showing a dialog.
			result = verifier.verify(NetworkState.getInstance().getPassword());
		}
		if (result == verifier.getAttemptCount()) {
			return;
		}
		// Callers that still need a password while offline are cancelled, because the dialog is
		// only shown with a network.
		if (!NetworkState.getInstance().isOnline()) {
			verifier.onCancel();
			return;
		}
		final Looper looper = Looper.getMainLooper();
		final Handler h = HandlerCompat.createAsync(looper);
		// Off the main thread, the dialog is opened on the main thread, but its Handler wraps this
		// thread's looper, so onConfirm and onCancel run on this thread.
		if (!Thread.currentThread().equals(activity.getMainLooper().getThread())) {
			if (Looper.myLooper() == null) {
				// With no looper, one is prepared and Looper.loop blocks this thread to run the
				// posted confirm and cancel actions; the call does not return while the loop runs.
				Looper.prepare();
				h.post(new PasswordDialogTask(HandlerCompat.createAsync(Looper.myLooper())));
				Looper.loop();
			}
			else {
				h.post(new PasswordDialogTask(HandlerCompat.createAsync(Looper.myLooper())));
			}
		}
		else {
			// Already on the main thread, both dialog creation and the button actions use the
			// main-looper handler.
			openPasswordDialog(h, capsuleInfo, contentInfo, verifier, activity);
		}
	}

	private static void launchAuthDialog(final CapsuleServiceInfo capsuleInfo, final ContentInfo contentInfo, final String type,
			final Activity activity, final String authType, final LicenseService licenseService, final LicenseCallback callback,
			final List licenses, final String contentName) {

		class AuthDialogTask implements Runnable {

			@Override
			public void run() {
				postAuthDialog(handler, capsuleInfo, contentInfo, type, activity, authType, licenseService, callback, licenses,
						contentName);
			}

			Handler	handler;

			AuthDialogTask(final Handler handler) {
				this.handler = handler;
			}
		}

		final Looper looper = Looper.getMainLooper();
		final Handler h = HandlerCompat.createAsync(looper);
		// Same threading scheme as launchPasswordDialog.
		if (!Thread.currentThread().equals(activity.getMainLooper().getThread())) {
			if (Looper.myLooper() == null) {
				Looper.prepare();
				h.post(new AuthDialogTask(new Handler(Looper.myLooper())));
				Looper.loop();
			}
			else {
				h.post(new AuthDialogTask(new Handler(Looper.myLooper())));
			}
		}
		else {
			openAuthDialog(h, capsuleInfo, contentInfo, type, activity, authType, licenseService, callback, licenses, contentName);
		}
	}

	public static void authenticate(final CapsuleServiceInfo capsuleInfo, final ContentInfo contentInfo, final String type,
			final List licenses, final LicenseCallback callback, final LicenseService licenseService, final Activity activity,
			final String contentName,
			final String userID) {

		// Stays 0 unless the credential check throws; the recorded code and message are then
		// reported if no dialog can be shown.
		int errCode = 0;
		String errStr = null;
		try {
			// 認証パラメータが有効かチェックする。
			if (checkLicenseByMode(licenseService, type, licenses)) {
				if (NetworkState.getInstance().isOnline()) {
					// When online, a successful check still goes through the service manager's
					// dialog with the callback; when offline, the callback succeeds at once.
					licenseService.manager.runDialog(activity, callback);
				}
				else {
					callback.onSuccess();
				}
				return;
			}
		}catch (ValleRexException e) {
			errCode = e.getErrorCode();
			errStr = e.getMessage();
		}

		if (NetworkState.getInstance().isOnline() && activity != null) {
			// Preference key for saved credentials, derived from the user ID and the capsule info.
			final String authType = SaveProperty.keyWithServiceId(userID, capsuleInfo);
			SaveProperty.initPreferences(activity.getApplicationContext());

			try {
				if (tryStoredLicense(authType, contentInfo, licenseService, type, licenses)) {
					licenseService.manager.runDialog(activity, callback);
					return;
				}
			}catch (ValleRexException e) {
			}

			launchAuthDialog(capsuleInfo, contentInfo, type, activity, authType, licenseService, callback, licenses, contentName);
			return;
		}
		// Reached when offline or when there is no activity: a recorded error is reported,
		// otherwise the attempt counts as cancelled.
		if (errCode != 0) {
			callback.onError(errCode, errStr);
		}else {
			callback.onCancel();
		}
	}

	/**
	 * Checks the credentials NetworkState holds for its current auth mode. License ID, user ID,
	 * and user ID with password each pass different arguments to checkLicense; any other mode,
	 * OFFLINE included, returns false without calling the service.
	 */
	private static boolean checkLicenseByMode(final LicenseService licenseService, final String type, final List licenses)
			throws ValleRexException {
		final NetworkState.AuthMode mode = NetworkState.getInstance().getAuthMode();
		if (mode == NetworkState.AuthMode.LICENSE_ID) {
			return licenseService.checkLicense(type, NetworkState.getInstance().getLicenseId(), licenses, null, null);
		}
		else if (mode == NetworkState.AuthMode.USER_ID) {
			return licenseService.checkLicense(type, null, licenses, NetworkState.getInstance().getUserId(), null);
		}
		else if (mode == NetworkState.AuthMode.USER_ID_AND_PASS) {
			return licenseService.checkLicense(type, null, licenses, NetworkState.getInstance().getUserId(),
					NetworkState.getInstance().getPassword());
		}
		else {
			return false;
		}
	}

	/**
	 * Auto-auth needs both the content's flag and the saved preference for authType. License ID
	 * content and missing saved values return false, and the saved password is reversed before it
	 * is checked.
	 */
	private static boolean tryStoredLicense(final String authType, final ContentInfo contentInfo, final LicenseService licenseService,
			final String type, final List licenses) throws ValleRexException {
		if (contentInfo.isLicenseIdAuth()) {
			return false;
		}
		else if (contentInfo.isUserIdAuth() && contentInfo.isAutoAuthEnabled() && SaveProperty.isAutoAuth(authType)) {
			final String userID = SaveProperty.getUserId(authType);
			if (userID != null) {
				return licenseService.checkLicense(type, null, licenses, userID, null);
			}
		}
		else if (contentInfo.isUserIdPasswordAuth() && contentInfo.isAutoAuthEnabled() && SaveProperty.isAutoAuth(authType)) {
			final String userID = SaveProperty.getUserId(authType);
			final String password = SaveProperty.getPassword(authType);
			if (userID != null && password != null) {
				return licenseService.checkLicense(type, null, licenses, userID, StringReverser.reverseDuplicate(password));
			}
		}
		return false;
	}

}
