/*
 * Shows a non-cancelable notice whose OK button reports confirmation to the hosting activity; that
 * activity must implement NoticeListener, or attaching throws ClassCastException.
 */
package jp.co.ralbedor.cypherguardpdf.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class NoticeDialog extends DialogFragment {
	NoticeListener listener;

	public static NoticeDialog newInstance() {
		return new NoticeDialog();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof NoticeListener) {
			listener = (NoticeListener)activity;
		}
		else {
			throw new ClassCastException(
					"Activity not implements DialogListener.");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// With cancel disabled, Back cannot close the dialog; OK is the only way out apart from
		// onPause.
		setCancelable(false);
		return new AlertDialog.Builder(getActivity())
				.setTitle(getResources().getString(R.string.top_notice_dialog_title))
				.setMessage(getResources().getString(R.string.top_notice_dialog_message))
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onNoticeConfirmed();
					}
				})
				.create();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The dialog is dismissed whenever the fragment pauses, so after a pause the notice is
		// gone without onNoticeConfirmed being called.
		this.dismiss();
	}

	public interface NoticeListener {
		void onNoticeConfirmed();
	}
}
