/*
 * Shows a two-button dialog whose title and message come from string resources; OK clears the
 * cached licenses for the current activity, and Cancel dismisses it with no other effect.
 */
package jp.co.ralbedor.cypherguardpdf.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import jp.co.ralbedor.android.vallerex.ValleRexManager;

/**
 * Asks for confirmation before ValleRexManager.clearLicenses is called.
 */
public class ClearLicensesDialog extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(getResources().getString(R.string.license_cache_clear_dialog_title))
				.setMessage(getResources().getString(R.string.license_cache_clear_dialog_message))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Runs only on OK; getActivity is resolved at click time, so the fragment
						// must still be attached when the button is pressed.
						ValleRexManager.clearLicenses(getActivity());
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
