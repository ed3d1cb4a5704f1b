/*
 * Base for the license prompts: it builds a non-cancelable alert dialog from a subclass's content
 * view and title, and runs the confirm flow when the user presses OK. The OK and Cancel buttons
 * post onConfirm and onCancel to the handler set through setHandler, so validation and activation
 * run on that handler's thread. onConfirm checks input with validateInput, asks canActivate, calls
 * beforeActivate and then hands control to the license service manager with the callback. Errors
 * become alert messages shown on the main thread, and dismissing one shows dialog 0 again so the
 * user can retry.
 */
package app.license.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.core.os.HandlerCompat;

import java.util.List;

import vallerex.core.ValleRexException;
import vallerex.support.MessageBundle;
import service.LicenseService;
import theme.DialogColors;

public abstract class LicenseDialog extends Activity {
	private Dialog dialog;
	protected final Activity activity;
	protected final DialogConfig licenseConfig;
	/**
	 * Null when built with the constructor that takes no type.
	 */
	protected final String type;
	protected String authType;
	protected EditText inputField;
	protected EditText secondInputField;
	protected CheckBox optionCheckBox;
	protected CheckBox secondOptionCheckBox;
	protected CheckBox thirdOptionCheckBox;
	protected Button purchaseButton;
	protected Button supportButton;
	protected LicenseService licenseService;
	protected LicenseCallback callback;
	protected List licenses;
	protected String contentName;
	protected Handler handler;

	public LicenseDialog(final DialogConfig licenseConfig, final Activity activity, final String authType) {
		this.licenseConfig = licenseConfig;
		this.type = null;
		this.activity = activity;
		this.authType = authType;
	}

	public LicenseDialog(final DialogConfig licenseConfig, final String type, final Activity activity, final String authType) {
		this.licenseConfig = licenseConfig;
		this.type = type;
		this.activity = activity;
		this.authType = authType;
	}

	/**
	 * Converts density-independent pixels to pixels, rounding to the nearest value by adding 0.5
	 * before truncating: 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, so 5 pixels.
	 */
	protected static int dpToPx(final int dp, final DisplayMetrics displayMetrics) {
		return (int) (dp * displayMetrics.density + 0.5f);
	}

	/**
	 * Pressing OK on the message shows dialog 0 again, so after an error the user goes back to the
	 * input prompt.
	 */
	private void showAlert(final String title, final String message) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton(MessageBundle.getMessage("LI_COMMON_BUTTON_OK"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						showDialog(0);
					}
				}).show();
	}

	/**
	 * Reports whether the entered values can be activated; false leads to the generic
	 * unknown-error message, and a thrown exception goes to showError.
	 */
	protected abstract boolean canActivate() throws ValleRexException;

	protected abstract View createContentView();

	/**
	 * Maps a license error code to a localized message; several codes share one message, and any
	 * code not listed returns null so the caller picks a fallback.
	 */
	protected CharSequence getErrorMessage(final int errorCode) {

		switch (errorCode) {
		case 1209:
		case 1216:
		case 1222:
		case 1229:
			return MessageBundle.getMessage("LI_AUTH_ERROR_NOT_FOUND");

		case 1241:
		case 1243:
		case 1244:
			return MessageBundle.getMessage("LI_AUTH_ERROR_NOT_EFFECTIVE");

		case 1242:
			return MessageBundle.getMessage("LI_LICSVR_LICENSE_NOT_AVAILABLE");

		case 601:
		case 602:
		case 603:
		case 600:
			return MessageBundle.getMessage("LI_AUTH_ERROR_CANNOT_CONNECT");

		case 606:
		case 604:
			return MessageBundle.getMessage("LI_AUTH_ERROR_BAD_RESPONSE");

		case 605:
		case 607:
			return MessageBundle.getMessage("LI_AUTH_ERROR_NOT_PURCHASE");

		case 511:
			return MessageBundle.getMessage("LI_COMM_PROXY_AUTH_FAILED");

		case 1239:
			return MessageBundle.getMessage("LI_AUTH_ERROR_NOT_EFFECTIVE");
		case 613:
			return MessageBundle.getMessage("LI_AUTH_ERROR_NOT_AVAILABLE");
		case 614:
			return MessageBundle.getMessage("LI_AUTH_ERROR_MAX_PC");
		case 615:
			return MessageBundle.getMessage("LI_AUTH_ERROR_ISSUE_CREDITS");
		case 619:
		case 623:
			return MessageBundle.getMessage("LI_AUTH_ERROR_NOT_PURCHASE");
		case 616:
			return MessageBundle.getMessage("LI_AUTH_ERROR_ISSUE_BEFORE_START");
		case 617:
			return MessageBundle.getMessage("LI_AUTH_ERROR_ISSUE_AFTER_END");
		case 618:
			return MessageBundle.getMessage("LI_AUTH_ERROR_COMMODITYINFO_NOT_FOUND");
		case 620:
			return MessageBundle.getMessage("LI_AUTH_ERROR_FOR_OTHER_CONTENT");
		case 621:
			return MessageBundle.getMessage("LI_AUTH_ERROR_UNALLOWABLE_TIMELAG");
		case 622:
			return MessageBundle.getMessage("LI_AUTH_ERROR_USER_ID_OR_PASSWORD");

		default:
			break;
		}

		return null;

	}

	protected abstract String getDialogKey();

	protected abstract String getDialogTitle();

	/**
	 * A dialog title configured for this dialog's key overrides the given default.
	 */
	protected String resolveLabel(final String defaultLabel) {
		final String key = getDialogKey();
		final String label = licenseConfig.getDialogTitle(key);
		if (label != null) {
			return label;
		}

		return defaultLabel;
	}


	/**
	 * The exception's own message is used only when its code has no mapped message. If there is no
	 * message at all, an unmapped code is shown as the unknown-error text followed by the code,
	 * e.g. code 999 gives "<unknown text> [999]".
	 */
	protected void showError(final ValleRexException e) {
		CharSequence errorMessage = null;
		if (e.getMessage() == null || e.getMessage().length() == 0) {
			errorMessage = getErrorMessage(e.getErrorCode());
			if (errorMessage == null) {
				errorMessage = MessageBundle.getMessage("LI_AUTH_ERROR_UNKNOWN") + " [" + String.valueOf(e.getErrorCode())
						+ "]";
			}
		}
		else {
			errorMessage = getErrorMessage(e.getErrorCode());
			if (errorMessage == null) {
				errorMessage = e.getMessage();
			}
		}

		final String title = MessageBundle.getMessage("LI_AUTH_ERROR_TITLE");
		showMessageOnUiThread(title, errorMessage.toString());
	}

	public void setLicenseService(final LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	public void setCallback(final LicenseCallback callback) {
		this.callback = callback;
	}

	public void setHandler(final Handler handler) {
		this.handler = handler;
	}

	public void setLicenses(final List licenses) {
		this.licenses = licenses;
	}

	public void setContentName(final String contentName) {
		this.contentName = contentName;
	}

	/**
	 * Alerts must be created on the main thread, but callers may run on the handler's thread. Off
	 * the main thread the alert is posted to a main-looper handler; on it, the alert is shown at
	 * once.
	 */
	protected void showMessageOnUiThread(final String title, final String message) {
		final Runnable command = new Runnable() {
			@Override
			public void run() {
				showAlert(title, message);
			}
		};
		final Looper looper = Looper.getMainLooper();
		final Handler h = HandlerCompat.createAsync(looper);
		if (Thread.currentThread().getId() != looper.getThread().getId()) {
			h.post(command);
		}
		else {
			command.run();
		}
	}

	protected abstract boolean validateInput();

	/**
	 * The caption comes from the configuration for this dialog's key, falling back to the bundled
	 * purchase text.
	 */
	protected void createPurchaseButton() {
		purchaseButton = new Button(activity);
		purchaseButton.setTextSize(10.0f);

		purchaseButton.setTextColor(DialogColors.buttonText());
		final String key = getDialogKey();
		final String purchaseCaption = licenseConfig.getPurchaseCaption(key);
		if (purchaseCaption != null) {
			purchaseButton.setText(purchaseCaption);
		}
		else {
			purchaseButton.setText(MessageBundle.getMessage("LI_COMMON_BUTTON_PURCHASE"));
		}

		final String purchaseUrl = licenseConfig.getPurchaseUrl(key);

		// The purchase URL is parsed once, when the button is built, and the same Uri is used for
		// every click.
		final Uri uri = Uri.parse(purchaseUrl);

		purchaseButton.setGravity(Gravity.CENTER);
		purchaseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
		});
	}

	protected void createSupportButton() {
		supportButton = new Button(activity);
		supportButton.setTextSize(10.0f);

		supportButton.setTextColor(DialogColors.buttonText());
		final String key = getDialogKey();
		final String supportCaption = licenseConfig.getSupportCaption(key);
		if (supportCaption != null) {
			supportButton.setText(supportCaption);
		}
		else {
			supportButton.setText(MessageBundle.getMessage("LI_COMMON_BUTTON_SUPPORT"));
		}

		supportButton.setGravity(Gravity.CENTER);
		supportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// the support URL is looked up when the button is pressed
				final Uri uri = Uri.parse(licenseConfig.getSupportUrl(getDialogKey()));
				activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));

			}
		});
	}

	/**
	 * Built with setCancelable(false), so back presses and outside taps do not dismiss it; only OK
	 * and Cancel end it.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		dialog = new AlertDialog.Builder(activity).setCancelable(false).setTitle(getDialogTitle())
				.setView(createContentView())
				.setPositiveButton(MessageBundle.getMessage("LI_COMMON_BUTTON_OK"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// With no handler set, pressing OK does nothing beyond the standard
						// dismissal; the same holds for Cancel.
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									onConfirm();
								}
							});
						}
					}
				}).setNegativeButton(MessageBundle.getMessage("LI_COMMON_BUTTON_CANCEL"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									onCancel();
								}
							});
						}
					}
				}).create();
		return dialog;
	}

	/**
	 * Runs before each showing, so the fields are filled again every time dialog 0 is shown,
	 * including after an error alert.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		prefillFields();
	}

	protected abstract void prefillFields();

	protected abstract void beforeActivate();

	protected void onCancel() {
		this.callback.onCancel();
	}

	/**
	 * Order matters: invalid input stops before canActivate, and beforeActivate runs only after
	 * canActivate succeeds, just before control passes to the service manager with the callback.
	 */
	protected void onConfirm() {
		if (!validateInput()) {
			return;
		}

		try {
			final boolean success = canActivate();
			if (success) {
				beforeActivate();
				this.licenseService.manager.runDialog(this.activity, this.callback);
			}
			else {
				showMessageOnUiThread(MessageBundle.getMessage("LI_AUTH_ERROR_TITLE"),
						MessageBundle.getMessage("LI_AUTH_ERROR_UNKNOWN"));
			}
		}
		catch (final ValleRexException e) {
			showError(e);
		}
	}

}
