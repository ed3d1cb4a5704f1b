/*
 * Adds a password field and a save-password option to the user-id form. It sends both credentials
 * and requires both, and it restores and saves the password after the parent handles the id.
 */
package app.license.ui;

import android.app.Activity;
import android.text.InputType;
import android.widget.LinearLayout;

import jp.co.ralbedor.android.vallerex.license.util.SaveProperty;
import vallerex.core.ValleRexException;
import vallerex.support.MessageBundle;

/**
 * Asks for the user id and password to get the content's licence with. Besides the user-id
 * dialog's options the user may keep the password, which is saved reversed.
 */
public class UserIdPasswordDialog extends UserIdDialog {
	public UserIdPasswordDialog(final DialogConfig licenseConfig, final String type, final Activity activity,
			final String authType) {
		super(licenseConfig, type, activity, authType);
	}

	@Override
	protected void addOptions(final LinearLayout contentView) {
		final String label = licenseConfig.getPasswordLabel(getDialogKey());
		// The password input type masks the typed text.
		secondInputField = addField(contentView, label != null ? label : MessageBundle.getMessage("LI_DIALOG_LABEL_PASSWORD"),
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		secondOptionCheckBox = addOption(contentView, "LI_DIALOG_OPTION_SAVE_PASSWORD");
		// Called last, so the order is password field, save-password, then save-id and auto-auth.
		super.addOptions(contentView);
	}

	@Override
	protected boolean canActivate() throws ValleRexException {
		// Both user id and password are sent; the licence-id argument stays null.
		return licenseService.checkLicense(type, null, licenses, inputField.getText().toString(),
				secondInputField.getText().toString());
	}

	@Override
	protected boolean validateInput() {
		// Both the user id and the password must be non-empty.
		return super.validateInput() && secondInputField.getText().length() != 0;
	}

	@Override
	protected String getDialogKey() {
		return "useridpassword";
	}

	@Override
	protected void prefillFields() {
		// The parent fills in the id and its options first; then the password is restored.
		super.prefillFields();
		final String password = SaveProperty.getPassword(authType);
		if (password != null) {
			// Stored text goes through StringReverser.reverseDuplicate before it is shown; saving
			// uses StringReverser.reverse.
			secondInputField.setText(StringReverser.reverseDuplicate(password));
			secondOptionCheckBox.setChecked(true);
		}
	}

	@Override
	protected void beforeActivate() {
		super.beforeActivate();
		// With the box unticked, null is saved for the password, after the parent has saved the id
		// and auto-auth.
		SaveProperty.savePassword(authType,
				secondOptionCheckBox.isChecked() ? StringReverser.reverse(secondInputField.getText().toString()) : null);
	}
}
