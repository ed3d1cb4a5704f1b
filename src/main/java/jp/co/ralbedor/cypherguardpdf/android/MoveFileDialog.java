/*
 * Lets the user pick a destination folder under a root directory and moves the chosen files there.
 * It has two modes, set by the arguments from its two factory methods. In document mode, file
 * names are resolved against a source directory. In recent mode, file handles travel as serialized
 * BaseInfo objects. onCreate rebuilds the sources and the set of folders to hide, and
 * onCreateDialog walks the root into an indented folder list. A tap runs onDirectorySelected,
 * which checks writability, skips names already present at the target, transfers each file by
 * rename or by copy-then-delete (URI sources are only copied), and reports the outcome to the host
 * activity's ResultListener.
 */
package jp.co.ralbedor.cypherguardpdf.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.viewer.AndroidUtils;
import app.viewer.FileWalker;
import app.viewer.TypeUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A dialog to select a target folder to move or copy the argument files.
 */
public class MoveFileDialog extends DialogFragment
{
    /**
     * Top of the folder tree that onCreateDialog walks to build the list of destinations.
     */
    protected File rootDirectory;
    /**
     * Left null in recent mode, and onCreate uses that null to choose the mode. In document mode,
     * the specified names are resolved against it.
     */
    protected File sourceDirectory;
    /**
     * Set only in document mode; holds names relative to sourceDirectory.
     */
    protected List<String> specifiedNames;
    /**
     * Set only in recent mode, rebuilt in onCreate from the serialized BaseInfo list.
     */
    protected List<LocalFileHandle> handles;
    /**
     * The host activity if it implements ResultListener; cleared in onDetach so no result goes to
     * a detached activity.
     */
    private ResultListener listener;
    /**
     * Folders dropped from the children handed back to the walker. In document mode these are the
     * selected entries that are directories, so a selected folder is not offered as a destination.
     * In recent mode the set is empty.
     */
    private Set<File> excludedDirectories;
    /**
     * The list row currently showing an error, or null when none is shown.
     */
    private TextView errorView;
    /**
     * Chosen once in onCreate and consulted throughout to branch between the two modes.
     */
    private BrowseSource location;

    private enum BrowseSource
    {
        IN_RECENT, IN_DOCUMENT
    }

    public interface ResultListener
    {
        /**
         * @param succeeded pairs of the source handle and the handle of the moved or copied file
         * @param failed files which tried to move to but failed
         * @param moveTo the target directory
         * @param copy whether the files were taken from the recent list
         */
        void onResult(List<HandlePair> succeeded, List<LocalFileHandle> failed, File moveTo, boolean copy);
    }

    public static class HandlePair
    {
        public LocalFileHandle source;
        public LocalFileHandle copy;
        public HandlePair(LocalFileHandle source, LocalFileHandle copy)
        {
            this.source = source;
            this.copy = copy;
        }
    }

    /**
     * Parent writability matters because rename and delete change the parent directory. Handles
     * without a backing file are skipped, and an empty list yields true.
     */
    private static boolean allWritable(List<LocalFileHandle> handles)
    {
        for (LocalFileHandle handle : handles) {
            if (handle.hasFile()) {
                File parent = handle.getFile().getParentFile();
                if (parent == null || !parent.canWrite()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Keeps only the names that resolve to existing directories under parent; a null list gives an
     * empty set.
     */
    private static Set<File> collectDirectories(File parent, List<String> paths)
    {
        Set<File> dirs = new HashSet<>();
        if (paths != null) {
            for (String path : paths) {
                File file = new File(parent, path);
                if (file.isDirectory()) {
                    dirs.add(file);
                }
            }
        }
        return new HashSet<>(dirs);
    }

    /**
     * @return false if there were no error at the moment
     */
    private boolean clearError()
    {
        // Clearing goes through showError(null, null), which also nulls errorView, so the next key
        // press passes through to the list normally.
        if (errorView == null) {
            return false;
        }
        showError(null, null);
        return true;
    }

    /**
     * Accepts only a File or a Uri; any other type returns false at once. The path string exists
     * only for Crashlytics logging. Sources larger than Integer.MAX_VALUE bytes are rejected. Any
     * exception is logged and yields false, and the finally block closes the source channel, the
     * destination channel and the descriptor on every path.
     */
    private boolean copyFile(Object source, File destination)
    {
        String path;
        if (source instanceof File) {
            path = ((File)source).getAbsolutePath();
        } else if (source instanceof Uri) {
            path = ((Uri)source).toString();
        } else {
            return false;
        }

        long size = 0;
        FileChannel sc = null;
        FileChannel dc = null;
        ParcelFileDescriptor descriptor = null;
        try {
            if (source instanceof File) {
                sc = new FileInputStream((File)source).getChannel();
            } else if (source instanceof Uri) {
                // A Uri source is read through a read-only file descriptor from the content
                // resolver; the descriptor is closed in the finally block.
                ContentResolver resolver = getActivity().getContentResolver();
                descriptor = resolver.openFileDescriptor((Uri)source, "r");
                sc = new FileInputStream(descriptor.getFileDescriptor()).getChannel();
            }
            if (sc.size() > Integer.MAX_VALUE) {
                FirebaseCrashlytics.getInstance().log("source=" + path + ",destination=" + destination.getAbsolutePath() + ",fileSize=" + sc.size());
                FirebaseCrashlytics.getInstance().recordException(new IllegalArgumentException("File size exceeds 2147483647 bytes."));
                return false;
            }
            dc = new FileOutputStream(destination).getChannel();
            size = sc.size();
            // transferTo may move fewer bytes than asked, so the offset advances by the count
            // actually written. A 2.5 MiB file therefore needs at least three calls of up to 1 MiB
            // each.
            for (long offset = 0; offset < size; offset += sc.transferTo(offset, 1024*1024, dc));
            return true;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("source=" + path + ",destination=" + destination.getAbsolutePath() + ",fileSize=" + size);
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (sc != null) {
                try {
                    sc.close();
                } catch (IOException e) {
                    // ignored
                }
            }
            if (dc != null) {
                try {
                    dc.close();
                } catch (IOException e) {
                    // ignored
                }
            }
            if (descriptor != null) {
                try {
                    descriptor.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
        return false;
    }

    /**
     * True only in recent mode with at least one external handle; onCreateDialog uses it to pick
     * the dialog title.
     */
    private boolean isCopyToDocuments()
    {
        boolean external = false;

        if (handles != null) {
            for (LocalFileHandle handle : handles) {
                if (handle.isExternal()) {
                    external = true;
                    break;
                }
            }
        }
        return location == BrowseSource.IN_RECENT && external;
    }

    /**
     * Keeps the non-excluded directories and sorts them by File's natural path order, so the
     * folder list appears alphabetical at each level.
     */
    private List<File> filterDirectories(File parent, List<File> files)
    {
        List<File> children = new ArrayList<>(files.size());
        for (File file : files) {
            if (!file.isDirectory()) {
                continue;
            }
            if (excludedDirectories.contains(file)) {
                continue;
            }
            children.add(file);
        }
        Collections.sort(children);
        return children;
    }

    /**
     * Returns the handle of the moved or copied file, or null on failure. For a file-backed
     * source, a plain rename is tried first; if it fails, the file is copied and the source
     * deleted. A URI source is only copied, and its original is left in place. The new handle
     * keeps the source's item type and content name.
     */
    private LocalFileHandle transferHandle(LocalFileHandle source, File destination)
    {
        boolean moveSucceeded;

        if (source.hasFile()) {
            moveSucceeded = source.getFile().renameTo(destination);
            if (!moveSucceeded) {
                // try copying
                if (copyFile(source.getFile(), destination)) {
                    // delete the source file
                    if (!source.getFile().delete()) {
                        // If the source cannot be deleted, the copy is removed, so a failed move
                        // leaves one file rather than two.
                        destination.delete();
                        return null;
                    }
                    moveSucceeded = true;
                } else {
                    return null;
                }
            }
        } else {
            // try copying
            if (copyFile(source.getUri(), destination)) {
                moveSucceeded = true;
            } else {
                return null;
            }
        }

        if (moveSucceeded) {
            return LocalFileHandle.fromFile(destination).withItemType(source.getItemType()).withContentName(source.getContentName()).build();
        }

        return null;
    }

    private void onDirectorySelected(File directory, TextView view)
    {
        // Picking the source directory in document mode shows an inline error on the tapped row.
        // In recent mode, any handle whose parent is unwritable ends the dialog with an error
        // dialog. In document mode, an unwritable source or target returns silently and leaves the
        // dialog open.
        if (location == BrowseSource.IN_DOCUMENT && directory.getPath().equals(sourceDirectory.getPath())) {
            showError(view, getString(R.string.dni_path_identical));
            return;
        } else if (location == BrowseSource.IN_RECENT) {
            if (!allWritable(handles)) {
                List<LocalFileHandle> failed = new ArrayList<>();
                for (LocalFileHandle handle : handles) {
                    // Reuses allWritable on one-element lists to collect exactly the offending
                    // handles for the message.
                    if (!allWritable(Collections.singletonList(handle))) {
                        failed.add(handle);
                    }
                }
                ErrorDialog.create(getResources().getString(R.string.dt_error), getResources().getString(R.string.dt_unwritable) + failed).show(getFragmentManager(), "error_read_dialog");
                this.dismiss();
                return;
            }
        } else if (!sourceDirectory.canWrite()) {
            return;
        }

        if (!directory.canWrite()) {
            return;
        }

        List<LocalFileHandle> sources;
        if (location == BrowseSource.IN_RECENT) {
            sources = handles;
        } else {
            // Rebuilds a handle for each name, taking the item type and content name from
            // RecentFiles when the path is known; otherwise it uses the PDF type and an empty
            // content name.
            sources = new ArrayList<>(specifiedNames.size());
            for (String name : specifiedNames) {
                File file = new File(sourceDirectory, name);
                LocalFileHandle found = RecentFiles.findDocument(file.getPath());
                sources.add(LocalFileHandle.fromFile(file).withItemType(found == null ? LocalFileHandle.TYPE_PDF : found.getItemType()).withContentName(found == null ? "" :found.getContentName()).build());
            }
        }

        int targetSize = sources.size();
        List<HandlePair> succeeded = new ArrayList<>(targetSize);
        List<String> exists = new ArrayList<>(targetSize);
        List<LocalFileHandle> failed = new ArrayList<>(targetSize);

        // Each file keeps its name at the target. A name that already exists there is never
        // overwritten; it is only collected for the error message.
        for (LocalFileHandle source : sources) {
            String name = source.getName();
            File destination = new File(directory, name);
            if (destination.exists()) {
                exists.add(name);
            } else {
                LocalFileHandle copy = transferHandle(source, destination);
                if (copy != null) {
                    succeeded.add(new HandlePair(source, copy));
                } else {
                    failed.add(source);
                }
            }
        }

        // On any name collision, the dialog stays open with the error on the tapped row, but files
        // already transferred are still reported. Failures in this case get no error dialog.
        if (!exists.isEmpty()) {
            showError(view, getString(R.string.ma_file_exists, exists));
            notifyResult(succeeded, failed, directory);
            return;
        }

        // Without collisions, failures are shown in an error dialog, and then results are reported
        // and the dialog closes.
        if (!failed.isEmpty()) {
            ErrorDialog.create(getResources().getString(R.string.dt_error), getResources().getString(R.string.dt_copy_failed) + failed).show(getFragmentManager(), "error_dialog");
        }

        notifyResult(succeeded, failed, directory);
        this.dismiss();
    }

    /**
     * The arguments are read back in onCreate. Including source_directory is what makes onCreate
     * choose document mode.
     */
    public static MoveFileDialog newDocumentInstance(File root, File sourceDirectory, List<String> specifiedNames)
    {
        MoveFileDialog dialog = new MoveFileDialog();
        Bundle args = new Bundle(3);
        args.putSerializable("root_directory", root);
        args.putSerializable("source_directory", sourceDirectory);
        args.putStringArray("specified_file_names", specifiedNames.toArray(new String[specifiedNames.size()]));
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * No source_directory is stored, so onCreate chooses recent mode. Handles travel as
     * serializable BaseInfo objects and are rebuilt on the other side.
     */
    public static MoveFileDialog newRecentInstance(File root, List<LocalFileHandle> handles)
    {
        MoveFileDialog dialog = new MoveFileDialog();
        Bundle args = new Bundle(2);
        args.putSerializable("root_directory", root);
        ArrayList<LocalFileHandle.BaseInfo> handleInfos = new ArrayList<>();
        for (LocalFileHandle handle : handles) {
            handleInfos.add(handle.getInfo());
        }
        args.putSerializable("specified_base_info", handleInfos);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * First strips the error and focusability from the previously flagged row, then flags the new
     * row if there is one. A null view simply clears the current error.
     */
    private void showError(TextView view, String error)
    {
        if (errorView != null) {
            errorView.setError(null);
            errorView.setFocusableInTouchMode(false);
            errorView.setFocusable(false);
        }
        if ((errorView = view) != null) {
            errorView.setFocusable(true);
            errorView.setFocusableInTouchMode(true);
            errorView.setError(error);
            errorView.requestFocus();
        }
    }

    protected void notifyResult(List<HandlePair> succeeded, List<LocalFileHandle> failed, File moveTo)
    {
        ResultListener listener = this.listener;
        if (listener != null) {
            // The copy flag is true exactly in recent mode.
            listener.onResult(succeeded, failed, moveTo, location == BrowseSource.IN_RECENT);
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        listener = TypeUtils.castOrNull(ResultListener.class, activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        rootDirectory = (File)args.getSerializable("root_directory");
        // The presence of source_directory decides the mode for the rest of the dialog's life.
        sourceDirectory = (File)args.getSerializable("source_directory");
        if (sourceDirectory == null) {
            location = BrowseSource.IN_RECENT;
        } else {
            location = BrowseSource.IN_DOCUMENT;
        }

        if (location == BrowseSource.IN_RECENT) {
            ArrayList<LocalFileHandle.BaseInfo> infos =
                    (ArrayList<LocalFileHandle.BaseInfo>)args.getSerializable("specified_base_info");
            handles = new ArrayList<>();
            for (LocalFileHandle.BaseInfo info : infos) {
                // Handles whose path is a directory are rebuilt straight from their info; every
                // other path is looked up in RecentFiles.
                if (info.hasFileInfo() && new File(info.mPath).isDirectory()) {
                    handles.add(LocalFileHandle.fromInfo(info).build());
                } else {
                    handles.add(RecentFiles.findRecent(info.mPath));
                }
            }
            excludedDirectories = new HashSet<>();
        } else {
            // Arrays.asList yields a fixed-size list, so specifiedNames must not be added to or
            // removed from.
            specifiedNames = Arrays.asList(args.getStringArray("specified_file_names"));
            excludedDirectories = collectDirectories(sourceDirectory, specifiedNames);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final List<File> folders = new ArrayList<>();
        final List<Integer> indents = new ArrayList<>();
        // Records each folder the walker enters, together with the size of the visitor's files
        // argument. getView uses that size as the indent level: padding is 8 + 24 × level dp, so
        // level 2 gives 56 dp.
        FileWalker.walk(rootDirectory, new FileWalker.SimpleVisitor() {
            @Override
            public List<File> enterDirectory(File folder, List<File> children, List<File> files)
            {
                folders.add(folder);
                indents.add(files.size());
                return filterDirectories(folder, children);
            }
        });

        // While an error is shown, the first key press only clears it and is consumed.
        ListView list = new ListView(getActivity()) {
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event)
            {
                if (clearError()) {
                    return true;
                }
                return super.onKeyDown(keyCode, event);
            }
        };
        list.setAdapter(new ArrayAdapter<File>(getActivity(), android.R.layout.simple_list_item_1, folders) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // Passing null instead of convertView inflates every row fresh rather than reusing
                // one whose text, icon and padding were set for another folder. The documents
                // directory is shown under a fixed label instead of its folder name.
                TextView label = (TextView)super.getView(position, null, parent);
                File folder = getItem(position);
                if (folder.getPath().equals(ApplicationImpl.getDocumentsDir().getPath())) {
                    label.setText(R.string.dnf_documents);
                } else {
                    label.setText(folder.getName());
                }
                label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_folder_black_24dp, 0, 0, 0);
                label.setCompoundDrawablePadding(AndroidUtils.dpToPx(8.0f, getContext()));
                return AndroidUtils.setLeftPadding(label, AndroidUtils.dpToPx(8 + 24 * indents.get(position), getContext()));
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The cast to TextView holds because simple_list_item_1 rows are TextViews;
                // onDirectorySelected needs the row to show errors on it.
                onDirectorySelected((File) parent.getItemAtPosition(position), (TextView) view);
            }
        });
        return new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.ic_launcher_primary)
                .setTitle(isCopyToDocuments() ? R.string.dm_mtl_title : R.string.dm_move_title)
                .setView(list)
                .create();
    }

    @Override
    public void onDetach()
    {
        // Dropping the listener here stops results from reaching a detached activity.
        listener = null;
        super.onDetach();
    }
}
