/*
 * Asks for confirmation, then deletes a set of local file handles and reports the outcome to the
 * hosting activity. newInstance stores each handle's info in the fragment arguments, and onCreate
 * rebuilds the handles from them, so the selection survives fragment recreation. When OK is
 * pressed, every file-backed handle is walked and deleted entry by entry. Failures are shown in an
 * ErrorDialog, and both result lists then go to the activity's DeleteListener if it implements
 * one.
 */
package jp.co.ralbedor.cypherguardpdf.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import app.viewer.FileWalker;
import app.viewer.TypeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DeleteFilesDialog extends DialogFragment {
	protected List /*<LocalFileHandle>*/ handles;

	private DeleteListener listener;

	private void deleteFiles() {
		final List /*<LocalFileHandle>*/ deleted = new ArrayList();
		final List /*<LocalFileHandle>*/ failed = new ArrayList();

		// Only handles that carry a File are walked; handles without one are skipped in this loop.
		final List /*<File>*/ files = new ArrayList();
		for (Object item : this.handles) {
			final LocalFileHandle handle = (LocalFileHandle)item;
			if (handle.hasFile()) {
				files.add(handle.getFile());
			}
		}

		// Handles that have a URI are put in the deleted list without any call in this method
		// touching them.
		for (Object handle : this.handles) {
			if (((LocalFileHandle)handle).hasUri()) {
				deleted.add(handle);
			}
		}

		for (Object file : files) {
			FileWalker.Visitor visitor = new FileWalker.SimpleVisitor() {
				@Override
				public void visitFile(File file, List /*<File>*/ ancestors) {
					recordDeletion(file);
				}

				@Override
				public void leaveDirectory(File path) {
					// File.delete fails on a directory that still has entries, so each directory
					// is deleted here rather than when it is entered.
					recordDeletion(path);
				}

				// Each path reached by the walk yields a new handle in exactly one of the two
				// lists; a directory that still holds a file that failed to delete fails too, so
				// both end up in failed.
				void recordDeletion(File path) {
					if (path.delete()) {
						deleted.add(LocalFileHandle.fromFile(path).build());
					}
					else {
						failed.add(LocalFileHandle.fromFile(path).build());
					}
				}
			};
			FileWalker.walk((File)file, visitor);
		}

		// The result is still sent to the listener after the error dialog is shown, and the dialog
		// message appends the failed list in its string form.
		if (!failed.isEmpty()) {
			ErrorDialog dialog = ErrorDialog
					.create(getResources().getString(R.string.delete_failure_dialog_title),
							getResources().getString(R.string.delete_failure_dialog_message) + failed);
			dialog.show(getFragmentManager(), "error_dialog");
		}
		this.notifyResult(deleted, failed);
	}

	public static DeleteFilesDialog newInstance(List /*<LocalFileHandle>*/ handles) {
		DeleteFilesDialog fragment = new DeleteFilesDialog();
		Bundle arguments = new Bundle(1);
		ArrayList /*<BaseInfo>*/ specified = new ArrayList();
		for (Object handle : handles) {
			specified.add(((LocalFileHandle)handle).getInfo());
		}
		arguments.putSerializable("specified_handles", specified);
		fragment.setArguments(arguments);
		return fragment;
	}

	/**
	 * Does nothing when the activity does not implement DeleteListener or when the fragment has
	 * been detached.
	 */
	protected void notifyResult(List /*<LocalFileHandle>*/ deleted, List /*<LocalFileHandle>*/ failed) {
		DeleteListener listener = this.listener;
		if (null != listener) {
			listener.onFilesDeleted(deleted, failed);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.listener = TypeUtils.castOrNull(DeleteListener.class, activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final ArrayList /*<BaseInfo>*/ specified =
				(ArrayList)getArguments().getSerializable("specified_handles");
		this.handles = new ArrayList();
		for (Object item : specified) {
			this.handles.add(LocalFileHandle.fromInfo((LocalFileHandle.BaseInfo)item).build());
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(getResources().getString(R.string.delete_confirm_dialog_title))
				.setIcon(R.drawable.ic_warning_black)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteFiles();
					}
				})
				.setNeutralButton(android.R.string.cancel, null)
				.create();
	}

	@Override
	public void onDetach() {
		this.listener = null;
		super.onDetach();
	}

	public interface DeleteListener {
		void onFilesDeleted(List /*<LocalFileHandle>*/ deleted, List /*<LocalFileHandle>*/ failed);
	}
}
