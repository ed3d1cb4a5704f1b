/*
 * Builds the licence-id form on top of LicenseDialog and gives its subclasses building blocks.
 * createContentView lays out a message, the input field, any extra fields and options, and the
 * optional purchase and support buttons inside a scroll view. Subclasses override the hooks to
 * change the label, add fields and options, choose which credential goes to checkLicense, and
 * restore or save input around activation.
 */
package app.license.ui;

import android.app.Activity;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import network.NetworkState;
import theme.DialogColors;
import vallerex.core.ValleRexException;
import vallerex.support.MessageBundle;
import vallerex.support.StringCapitalizer;

/**
 * Asks for the licence id to get the content's licence with. The user-id dialogs build on its
 * form: a message, the input field, their own fields and options, then the purchase and support
 * buttons the config links.
 */
public class LicenseIdDialog extends LicenseDialog {
	public LicenseIdDialog(final DialogConfig licenseConfig, final String type, final Activity activity, final String authType) {
		super(licenseConfig, type, activity, authType);
	}

	protected String getInputLabel() {
		// The config's label for this dialog's key, else the bundle default; subclasses override
		// this to change both the key and the default.
		final String label = licenseConfig.getLicenseIdLabel(getDialogKey());
		return label != null ? label : MessageBundle.getMessage("LI_DIALOG_LABEL_LICENSE_ID");
	}

	/**
	 * The label becomes a capitalised hint, not a separate view; fields go below whatever
	 * contentView already holds, so the order of calls is the order on screen.
	 */
	protected EditText addField(final LinearLayout contentView, final String label, final int inputType) {
		final EditText field = new EditText(activity);
		field.setHint(StringCapitalizer.capitalize(label));
		field.setTextSize(15.0f);
		field.setInputType(inputType);
		contentView.addView(field);
		return field;
	}

	/**
	 * Options are appended the same way, so the order of calls fixes their order too.
	 */
	protected CheckBox addOption(final LinearLayout contentView, final String messageKey) {
		final CheckBox option = new CheckBox(activity);
		option.setText(MessageBundle.getMessage(messageKey));
		option.setTextColor(DialogColors.labelText());
		contentView.addView(option);
		return option;
	}

	/**
	 * Empty here, because the licence-id form has no extra fields or options.
	 */
	protected void addOptions(final LinearLayout contentView) {
	}

	@Override
	protected boolean canActivate() throws ValleRexException {
		// The licence id goes in the second argument with user id and password null; the user-id
		// dialogs pass their input in the later arguments instead.
		return licenseService.checkLicense(type, inputField.getText().toString(), licenses, null, null);
	}

	@Override
	protected boolean validateInput() {
		// Only emptiness is checked, so text made only of spaces counts as input.
		return inputField.getText().length() != 0;
	}

	@Override
	protected View createContentView() {
		final LinearLayout contentView = new LinearLayout(activity);
		contentView.setOrientation(LinearLayout.VERTICAL);
		// Padding is 8 dp on the sides and half of that on top and bottom; if dpToPx gives 16 px,
		// top and bottom get 8 px.
		final int padding = dpToPx(8, activity.getResources().getDisplayMetrics());
		contentView.setPadding(padding, padding / 2, padding, padding / 2);

		final TextView label = new TextView(activity);
		// The config's auth message comes first, then the bundle text naming the content and the
		// input label, then the same text without a name when the content name is null or empty.
		final String message = licenseConfig.getAuthMessage(getDialogKey());
		if (message != null) {
			label.setText(message);
		}
		else if (contentName != null && contentName.length() > 0) {
			label.setText(MessageBundle.getMessage("LI_DIALOG_LABEL_PASSWORD_TOP", contentName, getInputLabel()));
		}
		else {
			label.setText(MessageBundle.getMessage("LI_DIALOG_LABEL_PASSWORD_TOP_NO_NAME", getInputLabel()));
		}
		label.setTextColor(DialogColors.labelText());
		contentView.addView(label);

		// inputField is assigned here; canActivate, validateInput and prefillFields read it, so it
		// has to exist before they run.
		inputField = addField(contentView, getInputLabel(), InputType.TYPE_CLASS_TEXT);
		addOptions(contentView);
		// Each button is added only when the config holds a link for this dialog key.
		if (licenseConfig.getPurchaseUrl(getDialogKey()) != null) {
			createPurchaseButton();
			contentView.addView(purchaseButton);
		}
		if (licenseConfig.getSupportUrl(getDialogKey()) != null) {
			createSupportButton();
			contentView.addView(supportButton);
		}

		// The scroll view keeps the subclasses' longer forms reachable when the screen is short.
		final ScrollView scrollView = new ScrollView(activity);
		scrollView.addView(contentView);
		return scrollView;
	}

	@Override
	protected String getDialogKey() {
		return "licenseid";
	}

	@Override
	protected String getDialogTitle() {
		return resolveLabel(MessageBundle.getMessage("LI_DIALOG_TITLE_AUTH"));
	}

	@Override
	protected void prefillFields() {
		// The stored licence id is filled in only when the network state's auth mode is licence
		// id.
		if (NetworkState.getInstance().getAuthMode() == NetworkState.AuthMode.LICENSE_ID) {
			inputField.setText(NetworkState.getInstance().getLicenseId());
		}
	}

	@Override
	protected void beforeActivate() {
	}
}
