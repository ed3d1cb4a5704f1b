/*
 * Runs the confirm-before-use step for one licence: the constructor fixes the dialog texts, and
 * the listener and licence are set before start. start either uses the licence at once or shows a
 * dialog whose two buttons lead to use or to release.
 */
package app.license.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import jp.co.ralbedor.android.vallerex.license.model.License;
import vallerex.support.MessageBundle;

/**
 * Asks before a licence is used online. Confirmed, the owner starts using the licence and the
 * listener receives it; cancelled, the owner is released and the listener hears of no licence.
 * Without an activity to ask on, the licence is used at once.
 */
public class LicenseCheckFlow {
	/**
	 * The owner is told to start using the licence or to release it; the listener then hears the
	 * outcome.
	 */
	private final LicenseUseListener owner;
	private final String title;
	private final String message;
	private final String buttonText;
	/**
	 * The listener and licence must be set before start, because use() and the cancel button call
	 * them without checks.
	 */
	private LicenseListener listener;
	private License license;

	public LicenseCheckFlow(final LicenseUseListener owner, final String title, final String message, final String buttonText) {
		this.owner = owner;
		this.title = title;
		this.message = message;
		this.buttonText = buttonText;
	}

	public void setListener(final LicenseListener listener) {
		this.listener = listener;
	}

	public void setLicense(final License license) {
		this.license = license;
	}

	/**
	 * The owner starts using the licence before the listener is handed it.
	 */
	private void use() {
		owner.startUse(license);
		listener.onLicenseReceived(license);
	}

	public void start(final Activity activity) {
		if (activity == null) {
			use();
			return;
		}
		// The dialog cannot be cancelled, so the back key or a tap outside does not close it; each
		// button ends in exactly one of use or release.
		new AlertDialog.Builder(activity).setCancelable(false).setTitle(title).setMessage(message)
				.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						use();
					}
				}).setNegativeButton(MessageBundle.getMessage("LI_COMMON_BUTTON_CANCEL"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// Release comes before the listener is told, the same order as in use().
						owner.release();
						listener.onNotFound();
					}
				}).show();
	}
}
