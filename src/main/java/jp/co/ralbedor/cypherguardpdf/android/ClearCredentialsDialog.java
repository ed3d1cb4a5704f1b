/*
 * Confirmation dialog for clearing saved credentials: OK calls SaveProperty.clear with the hosting
 * activity, and Cancel only closes the dialog.
 */
package jp.co.ralbedor.cypherguardpdf.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import jp.co.ralbedor.android.vallerex.license.util.SaveProperty;

public class ClearCredentialsDialog extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(getResources().getString(R.string.file_password_clear_dialog_title))
				.setMessage(getResources().getString(R.string.file_password_clear_dialog_message))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// getActivity is read at click time, so the fragment must still be
						// attached when OK is pressed.
						SaveProperty.clear(getActivity());
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
