/*
 * Asks for a folder name and creates that folder inside the parent directory passed to
 * newInstance. onCreate reads the parent from the arguments. onCreateDialog builds a single-line
 * field whose editor action hides the keyboard and calls createFolder. On success, the host
 * activity is told of the new folder if it implements FolderCreatedListener, and the dialog
 * closes. On failure, an error appears on the field and the dialog stays open for another try.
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

/**
 * Input dialog of the new folder name
 */

public class NewFolderDialog extends DialogFragment
{
    /**
     * Read from the arguments in onCreate; every new folder is created directly inside it.
     */
    protected File parentDirectory;
    private EditText nameField;
    private FolderCreatedListener listener;

    public interface FolderCreatedListener
    {
        void onFolderCreated(File folder);
    }

    /**
     * An empty name is ignored without any message. When safeChild returns null, the error says
     * whether the name contains a slash. When mkdir fails, the error says whether the folder
     * already exists or the name is simply invalid.
     */
    private void createFolder()
    {
        String name = nameField.getText().toString();
        if (name.isEmpty()) {
            return;
        }

        File folder = FileWalker.safeChild(parentDirectory, name);
        if (folder == null) {
            nameField.setError(getString(name.indexOf('/') != -1 ? R.string.dnf_include_slash : R.string.dnf_invalid));
        } else if (!folder.mkdir()) {
            nameField.setError(getString(folder.exists() ? R.string.dnf_folder_exists : R.string.dnf_invalid));
        } else {
            // The listener is notified before dismiss, while the dialog is still attached to its
            // host.
            notifyCreated(folder);
            this.dismiss();
        }
    }

    public static NewFolderDialog newInstance(File parent)
    {
        NewFolderDialog dialog = new NewFolderDialog();
        Bundle args = new Bundle(1);
        // The same key is read back in onCreate.
        args.putSerializable("parent_directory", parent);
        dialog.setArguments(args);
        return dialog;
    }

    protected void notifyCreated(File folder)
    {
        FolderCreatedListener listener = this.listener;
        if (listener != null) {
            listener.onFolderCreated(folder);
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        listener = TypeUtils.castOrNull(FolderCreatedListener.class, activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Uses the generic Bundle.get with the key written in newInstance.
        parentDirectory = (File)args.get("parent_directory");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        nameField = new EditText(this.getActivity());
        nameField.setHint(R.string.dnf_initial_name);
        nameField.setSingleLine();
        nameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Every editor action, including Enter, hides the keyboard and attempts creation.
                // Returning true consumes the action, so a failed attempt leaves the field and its
                // error in place.
                AndroidUtils.hideKeyboard(nameField);
                createFolder();
                return true;
            }
        });
        return new AlertDialog.Builder(this.getActivity())
                .setIcon(R.drawable.ic_add_black_24dp)
                .setTitle(R.string.dnf_title)
                .setView(nameField)
                .create();
    }

    @Override
    public void onDetach()
    {
        // Cleared so that notifyCreated does nothing after the host has gone.
        listener = null;
        super.onDetach();
    }
}
