/*
 * Turns a licence's terms into one alert and routes its buttons to a callback. The text is the
 * content message with optional lines for the description and each term. The activity and callback
 * must be set before show, and isAvailable lets a caller skip a second showing.
 */
package app.license.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.Date;

import vallerex.support.DateUtils;
import vallerex.support.MessageBundle;

/**
 * Confirms a licence just issued: the content's message, then the licence's description and terms
 * (end date, devices, issues). Confirmed, the callback succeeds; otherwise it is cancelled. It is
 * shown once.
 */
public class LicenseConfirmDialog {
	private final String description;
	private final Date endContractDate;
	/**
	 * Any of these terms may be null, and a null term is left out of the text.
	 */
	private final Integer licensiblePC;
	private final Integer licensibleIssue;
	private final String title;
	private final String message;
	private final String positiveText;
	private final String negativeText;
	private Activity activity;
	private LicenseCallback callback;
	/**
	 * Set at the very start of show, before the dialog is built, so isAvailable turns false even
	 * if building the dialog fails.
	 */
	private boolean shown;

	public LicenseConfirmDialog(final String description, final Date endContractDate, final Integer licensiblePC,
			final Integer licensibleIssue, final String title, final String message, final String positiveText,
			final String negativeText) {
		this.description = description;
		this.endContractDate = endContractDate;
		this.licensiblePC = licensiblePC;
		this.licensibleIssue = licensibleIssue;
		this.title = title;
		this.message = message;
		this.positiveText = positiveText;
		this.negativeText = negativeText;
	}

	public boolean isAvailable() {
		return !shown;
	}

	public void setActivity(final Activity activity) {
		this.activity = activity;
	}

	public void setCallback(final LicenseCallback callback) {
		this.callback = callback;
	}

	public void show() {
		shown = true;
		// With message "OK?", description "Plan A" and only an end date, the text is "OK?", a
		// blank line, "Plan A", then the end-date line; the description gets a blank line above
		// it, each term a single line break.
		final StringBuilder text = new StringBuilder(message);
		if (description != null) {
			text.append("\n\n").append(description);
		}
		if (endContractDate != null) {
			// The date is formatted with DateUtils.formatLogDate and placed in the bundle's
			// end-date text.
			text.append('\n').append(MessageBundle.getMessage("LI_DIALOG_LABEL_END_DATE", DateUtils.formatLogDate(endContractDate)));
		}
		if (licensiblePC != null) {
			text.append('\n').append(MessageBundle.getMessage("LI_DIALOG_LABEL_DEVICES", licensiblePC));
		}
		if (licensibleIssue != null) {
			text.append('\n').append(MessageBundle.getMessage("LI_DIALOG_LABEL_ISSUES", licensibleIssue));
		}
		// The dialog cannot be cancelled, so only the two buttons close it and exactly one
		// callback method runs.
		new AlertDialog.Builder(activity).setCancelable(false).setTitle(title).setMessage(text)
				.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						callback.onSuccess();
					}
				}).setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						callback.onCancel();
					}
				}).show();
	}
}
