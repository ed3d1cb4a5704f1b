/*
 * Non-cancelable error dialog with a title, a message and a single OK button that can also finish
 * the hosting activity. The factories put all three values in the fragment arguments, and onCreate
 * reads them back before onCreateDialog builds the dialog.
 */
package jp.co.ralbedor.cypherguardpdf.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class ErrorDialog extends DialogFragment {
	protected String title;
	protected String message;
	protected boolean finishOnClose;

	public static ErrorDialog create(String title, String message) {
		return createWithFinish(title, message, false /*do not finish*/);
	}

	public static ErrorDialog createWithFinish(String title, String message,
											   boolean finishOnClose) {
		ErrorDialog dialog = new ErrorDialog();
		// Because cancel is disabled and touch-outside cancel is turned off, only OK closes the
		// dialog, so Back cannot skip the finish option.
		dialog.setCancelable(false);

		Bundle args = new Bundle(2);
		args.putString("title", title);
		args.putString("message", message);
		args.putBoolean("is_finish", finishOnClose);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle args = this.getArguments();
		this.title = args.getString("title");
		this.message = args.getString("message");

		this.finishOnClose = args.getBoolean("is_finish");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The icon is looked up by name among the platform's drawable resources rather than
		// through a compile-time constant.
		Dialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(this.title)
				.setMessage(this.message)
				.setIcon(getActivity().getResources().getIdentifier(
						"indicator_input_error", "drawable", "android"))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (finishOnClose) {
							getActivity().finish();
						}
					}
				})
				.create();
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
}
