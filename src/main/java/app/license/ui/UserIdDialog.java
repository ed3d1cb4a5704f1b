/*
 * Turns the licence-id form into a user-id form: a different label and key, the user id sent as
 * the credential, and two options restored before and saved before activation.
 */
package app.license.ui;

import android.app.Activity;
import android.widget.LinearLayout;

import jp.co.ralbedor.android.vallerex.license.util.SaveProperty;
import vallerex.core.ValleRexException;
import vallerex.support.MessageBundle;

/**
 * Asks for the user id to get the content's licence with. The user may keep the id, and let it
 * authenticate from then on without asking; both are saved under the dialog's authType.
 */
public class UserIdDialog extends LicenseIdDialog {
	public UserIdDialog(final DialogConfig licenseConfig, final String type, final Activity activity, final String authType) {
		super(licenseConfig, type, activity, authType);
	}

	@Override
	protected String getInputLabel() {
		final String label = licenseConfig.getUserIdLabel(getDialogKey());
		return label != null ? label : MessageBundle.getMessage("LI_DIALOG_LABEL_USER_ID");
	}

	@Override
	protected void addOptions(final LinearLayout contentView) {
		// Save-id comes before auto-auth; the password dialog calls this last, so its own field
		// and option come first.
		optionCheckBox = addOption(contentView, "LI_DIALOG_OPTION_SAVE_USER_ID");
		thirdOptionCheckBox = addOption(contentView, "LI_DIALOG_OPTION_AUTO_AUTH");
	}

	@Override
	protected boolean canActivate() throws ValleRexException {
		// The user id goes in the fourth argument, with licence id and password null.
		return licenseService.checkLicense(type, null, licenses, inputField.getText().toString(), null);
	}

	@Override
	protected String getDialogKey() {
		return "userid";
	}

	@Override
	protected void prefillFields() {
		// A saved id is filled in and its save box ticked, so confirming again keeps it; auto-auth
		// is restored whether or not an id was saved.
		final String userId = SaveProperty.getUserId(authType);
		if (userId != null) {
			inputField.setText(userId);
			optionCheckBox.setChecked(true);
		}
		thirdOptionCheckBox.setChecked(SaveProperty.isAutoAuth(authType));
	}

	@Override
	protected void beforeActivate() {
		// With save unticked, null is stored in place of the id; both values are written under
		// authType before activation.
		SaveProperty.saveUserId(authType, optionCheckBox.isChecked() ? inputField.getText().toString() : null);
		SaveProperty.saveAutoAuth(authType, thirdOptionCheckBox.isChecked());
	}
}
