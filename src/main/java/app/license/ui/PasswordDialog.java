/*
 * Password prompt that passes the entry to a PasswordVerifier instead of the license service. It
 * replaces the base confirm and cancel steps: OK checks for a non-empty entry, passes it to verify
 * and shows an error alert on result 10032, while Cancel calls the verifier's onCancel. The view
 * shows a configured or bundled message, a masked input and, when URLs are configured, purchase
 * and support buttons. In offline mode the field is prefilled with the password stored in
 * NetworkState.
 */
package app.license.ui;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import vallerex.support.MessageBundle;
import vallerex.support.StringCapitalizer;
import network.NetworkState;
import theme.DialogColors;

public class PasswordDialog extends LicenseDialog {
	private PasswordVerifier verifier;

	public PasswordDialog(final DialogConfig licenseConfig, final Activity activity) {
		super(licenseConfig, activity, null);
	}

	@Override
	protected boolean canActivate() {
		return true;
	}

	@Override
	protected boolean validateInput() {
		final String passwordStr = inputField.getText().toString();

		if (passwordStr.length() == 0) {
			return false;
		}

		return true;
	}

	@Override
	protected View createContentView() {
		final DisplayMetrics displayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		final LinearLayout contentView = new LinearLayout(activity);
		contentView.setOrientation(LinearLayout.VERTICAL);
		contentView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		final int padding = 8;
		contentView.setPadding(dpToPx(padding, displayMetrics), dpToPx(4, displayMetrics),
				dpToPx(padding, displayMetrics), dpToPx(4, displayMetrics));

		final TextView label = new TextView(activity);

		final String key = getDialogKey();
		final String dialogMessage = licenseConfig.getAuthMessage(key);
		final String userLabel = licenseConfig.getPasswordLabel(key);

		// A configured auth message replaces the whole label. Otherwise the password label,
		// configured or bundled, goes into a template that also names the content when contentName
		// is non-empty.
		if (dialogMessage != null) {
			label.setText(dialogMessage);
		}
		else {
			final String labelValue = userLabel != null ? userLabel : MessageBundle.getMessage("LI_DIALOG_LABEL_PASSWORD");
			if (contentName != null && contentName.length() > 0) {
				label.setText(MessageBundle.getMessage("LI_DIALOG_LABEL_PASSWORD_TOP", contentName, labelValue));
			}
			else {
				label.setText(MessageBundle.getMessage("LI_DIALOG_LABEL_PASSWORD_TOP_NO_NAME", labelValue));
			}
		}
		label.setTextSize(12.0f);
		label.setTextColor(DialogColors.labelText());
		// Widths and heights set on these views are raw pixels, unlike the dp-scaled padding.
		label.setWidth(295);
		contentView.addView(label);

		inputField = new EditText(activity);

		if (userLabel != null) {
			inputField.setHint(userLabel);
		}
		else {
			inputField.setHint(StringCapitalizer.capitalize(MessageBundle.getMessage("LI_DIALOG_LABEL_PASSWORD")));
		}
		inputField.setTextSize(15.0f);
		inputField.setWidth(290);
		inputField.setHeight(35);
		inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// Enter or Search on key-down only hides the soft keyboard and consumes the key; it does
		// not submit the dialog.
		inputField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH)) {
					final InputMethodManager imm = (InputMethodManager) activity
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					return true;
				}
				return false;
			}
		});
		contentView.addView(inputField);

		final String purchaseUrl = licenseConfig.getPurchaseUrl(key);
		final String supportUrl = licenseConfig.getSupportUrl(key);

		// The button row is added only if at least one URL is configured. Each button gets width 0
		// and weight 1, so a single button fills the row and two buttons split it evenly.
		if (purchaseUrl != null || supportUrl != null) {
			final LinearLayout buttonLayout = new LinearLayout(activity);

			buttonLayout.setPadding(dpToPx(4, displayMetrics), dpToPx(4, displayMetrics), dpToPx(4, displayMetrics),
					dpToPx(4, displayMetrics));
			buttonLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

			final LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, 1.0f);
			buttonLayout.setOrientation(LinearLayout.HORIZONTAL);

			if (purchaseUrl != null) {
				createPurchaseButton();
				buttonLayout.addView(purchaseButton, buttonParams);
			}

			if (supportUrl != null) {
				createSupportButton();
				buttonLayout.addView(supportButton, buttonParams);
			}

			contentView.addView(buttonLayout);
		}

		// Wrapped in a ScrollView so the content stays reachable on short screens.
		final ScrollView scrollView = new ScrollView(activity);
		scrollView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		scrollView.addView(contentView);

		return scrollView;
	}

	@Override
	protected String getDialogKey() {
		return "password";
	}

	@Override
	protected String getDialogTitle() {
		// The password label, or the bundled one, goes into the title template, and a dialog title
		// configured for the "password" key replaces the result.
		final String key = getDialogKey();

		String title = licenseConfig.getPasswordLabel(key);
		if (title == null) {
			title = MessageBundle.getMessage("LI_DIALOG_LABEL_PASSWORD");
		}

		return resolveLabel(MessageBundle.getMessage("LI_DIALOG_TITLE_PASSWORD", title));
	}

	@Override
	protected void prefillFields() {
		if (NetworkState.getInstance().getAuthMode() == NetworkState.AuthMode.OFFLINE) {
			inputField.setText(NetworkState.getInstance().getPassword());
		}
	}

	@Override
	protected void beforeActivate() {
	}

	@Override
	protected void onCancel() {
		verifier.onCancel();
	}

	/**
	 * The error text is chosen before validation so the same message serves an empty entry and a
	 * rejected password; any other result from verify needs nothing more here.
	 */
	@Override
	protected void onConfirm() {
		final String key = getDialogKey();
		final String titleStr = licenseConfig.getPasswordLabel(key);

		String errorMessage = null;
		if (titleStr != null) {
			errorMessage = MessageBundle.getMessage("LI_DIALOG_STRING_CHECK_ERROR_MESSAGE", titleStr);
		}
		else {
			errorMessage = MessageBundle.getMessage("LI_DIALOG_STRING_CHECK_ERROR_PASSWORD_STR");
		}
		if (!validateInput()) {
			// Dismissing this alert shows the dialog again through the base showAlert.
			showMessageOnUiThread(MessageBundle.getMessage("LI_DIALOG_STRING_CHECK_ERROR_TITLE"), errorMessage);
			return;
		}

		final String passwordStr = inputField.getText().toString();
		final int res = verifier.verify(passwordStr);
		// 10032: the entered password was rejected
		if (res == 10032) {
			showMessageOnUiThread(MessageBundle.getMessage("LI_DIALOG_STRING_CHECK_ERROR_TITLE"), errorMessage);
		}
	}

	public void setVerifier(final PasswordVerifier verifier) {
		this.verifier = verifier;
	}
}
