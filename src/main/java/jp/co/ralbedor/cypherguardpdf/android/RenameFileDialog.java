/*
 * Renames the file behind a handle to a name typed in a single-line editor and keeps the file's
 * extension. newInstance stores the handle's BaseInfo in the arguments. onCreate rebuilds the
 * handle and splits its name into a base name and an extension. An editor action runs
 * confirmRename, which checks the name, renames the file on disk, reports the new and old handles
 * to the host activity's RenameListener and dismisses; errors appear on the editor and leave the
 * dialog open.
 */
package jp.co.ralbedor.cypherguardpdf.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import app.viewer.AndroidUtils;
import app.viewer.FileWalker;
import app.viewer.TypeUtils;

import java.io.File;

public class RenameFileDialog extends DialogFragment {

    protected LocalFileHandle handle;
    private String baseName;
    private String extension;
    private RenameListener listener;
    private EditText nameEditor;

    public static RenameFileDialog newInstance(LocalFileHandle handle) {
        RenameFileDialog fragment = new RenameFileDialog();
        Bundle args = new Bundle(1);
        args.putSerializable("specified_base_info", handle.getInfo());
        fragment.setArguments(args);
        return fragment;
    }

    private void confirmRename() {
        String newBaseName = nameEditor.getText().toString();
        if (newBaseName.isEmpty()) {
            return;
        }
        // ファイル名変更は拡張子付きでリネーム
        String newName = newBaseName;
        if (extension != null) {
            newName += extension;
        }
        // safeChild gives null for a name it rejects; a name containing a slash, such as
        // "a/b.pdf", gets its own message.
        File newFile = FileWalker.safeChild(handle.getFile().getParentFile(), newName);
        if (newFile == null) {
            int id = R.string.error_invalid_file_name;
            if (newName.indexOf('/') != -1) {
                id = R.string.error_slash_in_file_name;
            }
            nameEditor.setError(getString(id));
            return;
        }
        // An unwritable parent folder returns without any error message, and the dialog stays
        // open.
        if (!handle.getFile().getParentFile().canWrite()) {
            return;
        }
        if (newFile.exists()) {
            nameEditor.setError(getString(R.string.error_file_name_exists));
            return;
        }
        // When renameTo fails, the existence check is run again so that a target created meanwhile
        // gets the "exists" message.
        if (!handle.getFile().renameTo(newFile)) {
            int id = R.string.error_invalid_file_name;
            if (newFile.exists()) {
                id = R.string.error_file_name_exists;
            }
            nameEditor.setError(getString(id));
            return;
        }
        LocalFileHandle oldHandle = handle;
        // The new handle keeps the old content name, so only the file name changes.
        LocalFileHandle newHandle = LocalFileHandle.fromFile(newFile).withContentName(handle.getContentName()).build();
        notifyRenamed(newHandle, oldHandle);
        dismiss();
    }

    protected void notifyRenamed(LocalFileHandle newHandle, LocalFileHandle oldHandle) {
        if (listener != null) {
            listener.onRenamed(newHandle, oldHandle);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = TypeUtils.castOrNull(RenameListener.class, activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        LocalFileHandle.BaseInfo baseinfo = (LocalFileHandle.BaseInfo)args.get("specified_base_info");
        // A directory is rebuilt straight from the info; any other path takes the RecentFiles
        // document entry, so the rename acts on the stored handle with its item type.
        if ( baseinfo.hasFileInfo() && new File(baseinfo.mPath).isDirectory() ) {
            handle = LocalFileHandle.fromInfo(baseinfo).build();
        } else {
            handle = RecentFiles.findDocument(baseinfo.mPath);
        }

        // ファイル名変更用ベースネーム
        baseName = handle.getName();

        // Example: "report.pdf" with isPdf gives extension ".pdf" and base name "report"; typing
        // "summary" then renames the file to "summary.pdf". A directory keeps its full name, and
        // extension stays null, so the typed name is used as it is.
        if (handle.getFile() != null && !handle.getFile().isDirectory()) {
            if ( handle.isCpd() ) {
                extension = ".cpd";
            } else if ( handle.isPdf() ) {
                extension = ".pdf";
            }
            baseName = baseName.substring(0, baseName.length() - extension.length());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        nameEditor = new EditText(getActivity());
        nameEditor.setText(baseName);
        nameEditor.setHint(R.string.edit_hint_rename);
        nameEditor.setSingleLine();
        // Any editor action, such as Enter or Done, hides the keyboard and confirms; the dialog
        // has no buttons, so this is the only way to confirm.
        nameEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                AndroidUtils.hideKeyboard(nameEditor);
                confirmRename();
                return true;
            }
        });
        return new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.ic_menu_update)
                .setTitle(R.string.title_dialog_rename)
                .setView(nameEditor)
                .create();
    }

    @Override
    public void onDetach() {
        // Clearing the listener drops the reference to the detached activity.
        listener = null;
        super.onDetach();
    }

    public interface RenameListener {
        void onRenamed(LocalFileHandle newHandle, LocalFileHandle oldHandle);
    }
}
