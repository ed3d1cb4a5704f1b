package jp.co.ralbedor.cypherguardpdf.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private File documents;

    @Before
    public void confirmNoticeAndGrantStorage() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("main", Context.MODE_PRIVATE).edit().putBoolean("notice_confirmed", true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        documents = ApplicationImpl.getDocumentsDir();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static File write(File file, int size) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    private static MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static FolderFragment documents(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_section_documents);
        idle();
        return (FolderFragment) activity.getFragmentManager().findFragmentById(R.id.container);
    }

    private static String[] labels(ListView list) {
        String[] labels = new String[list.getCount()];
        for (int i = 0; i < labels.length; i++) {
            TextView label = list.getAdapter().getView(i, null, list).findViewById(R.id.item_label);
            labels[i] = label.getText().toString();
        }
        return labels;
    }

    private static int position(ListView list, String label) {
        String[] labels = labels(list);
        for (int i = 0; i < labels.length; i++) {
            if (labels[i].equals(label)) {
                return i;
            }
        }
        throw new AssertionError(label + " not listed");
    }

    private static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    @SuppressWarnings("unchecked")
    static <T extends DialogFragment> T dialog(android.app.Activity activity, String tag) {
        idle();
        return (T) activity.getFragmentManager().findFragmentByTag(tag);
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static EditText editText(View view) {
        return find(view, EditText.class);
    }

    private static EditText type(DialogFragment dialog, String text) {
        EditText field = editText(dialog.getDialog().getWindow().getDecorView());
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        return field;
    }

    @Test
    public void documentsListFoldersFirstAndBrowsesIntoAndOutOfThem() throws Exception {
        write(new File(documents, "b.pdf"), 1234);
        write(new File(documents, "a.cpd"), 10);
        write(new File(documents, "notes.txt"), 10);
        write(new File(documents, "z/inner.pdf"), 10);
        MainActivity activity = start(null);
        FolderFragment fragment = documents(activity);
        ListView list = fragment.getListView();
        assertEquals("z a.cpd b.pdf", String.join(" ", labels(list)));
        TextView size = list.getAdapter().getView(2, null, list).findViewById(R.id.item_size);
        assertEquals("1.23kB", size.getText().toString());

        click(list, 0);
        assertEquals("inner.pdf", String.join(" ", labels(fragment.getListView())));
        assertEquals("z", fragment.pathLabel.getText().toString());
        activity.onBackPressed();
        idle();
        assertEquals("z a.cpd b.pdf", String.join(" ", labels(fragment.getListView())));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newFolderChecksTheName() throws Exception {
        new File(documents, "taken").mkdirs();
        MainActivity activity = start(null);
        FolderFragment fragment = documents(activity);

        shadowOf(activity).clickMenuItem(R.id.menu_add_folder);
        DialogFragment dialog = dialog(activity, "new_folder_dialog");
        assertNull(type(dialog, "").getError());
        assertEquals(activity.getString(R.string.dnf_include_slash), type(dialog, "a/b").getError().toString());
        assertEquals(activity.getString(R.string.dnf_folder_exists), type(dialog, "taken").getError().toString());
        type(dialog, "fresh");
        assertTrue(new File(documents, "fresh").isDirectory());
        assertEquals("fresh taken", String.join(" ", labels(fragment.getListView())));
    }

    @Test
    public void renameKeepsTheExtensionAndRefusesTakenNames() throws Exception {
        write(new File(documents, "old.pdf"), 10);
        write(new File(documents, "other.pdf"), 10);
        MainActivity activity = start(null);
        FolderFragment fragment = documents(activity);
        ListView list = fragment.getListView();
        list.setItemChecked(position(list, "old.pdf"), true);
        idle();
        fragment.actionMode.getMenu().performIdentifierAction(R.id.menu_rename_file, 0);
        DialogFragment dialog = dialog(activity, "rename_file_dialog");
        assertEquals("old", editText(dialog.getDialog().getWindow().getDecorView()).getText().toString());

        assertEquals(activity.getString(R.string.error_file_name_exists), type(dialog, "other").getError().toString());
        type(dialog, "new");
        assertTrue(new File(documents, "new.pdf").isFile());
        assertFalse(new File(documents, "old.pdf").exists());
        assertNotNull(RecentFiles.findDocument(new File(documents, "new.pdf").getPath()));
        assertEquals("new.pdf other.pdf", String.join(" ", labels(fragment.getListView())));
    }

    private static void pick(DialogFragment move, String folder) {
        ListView folders = find(move.getDialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < folders.getCount(); i++) {
            if (((File) folders.getItemAtPosition(i)).getName().equals(folder)) {
                folders.performItemClick(folders.getAdapter().getView(i, null, folders), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(folder + " not offered");
    }

    @Test
    public void moveRefusesTheSameFolderAndTakenNames() throws Exception {
        write(new File(documents, "a.pdf"), 10);
        write(new File(documents, "b.pdf"), 10);
        write(new File(documents, "sub/b.pdf"), 10);
        MainActivity activity = start(null);
        FolderFragment fragment = documents(activity);
        ListView list = fragment.getListView();
        list.setItemChecked(position(list, "a.pdf"), true);
        list.setItemChecked(position(list, "b.pdf"), true);
        idle();
        fragment.actionMode.getMenu().performIdentifierAction(R.id.menu_move_file, 0);
        DialogFragment move = dialog(activity, "move_file_dialog");

        pick(move, documents.getName());
        assertTrue(move.getDialog().isShowing());
        pick(move, "sub");
        // a.pdf moved, b.pdf kept where it was: the dialog stays with the error on the row
        assertTrue(new File(documents, "sub/a.pdf").isFile());
        assertTrue(new File(documents, "b.pdf").isFile());
        assertTrue(move.getDialog().isShowing());
        assertEquals("sub b.pdf", String.join(" ", labels(fragment.getListView())));
    }

    @Test
    public void deleteRemovesFilesAndFolders() throws Exception {
        write(new File(documents, "gone.pdf"), 10);
        write(new File(documents, "dir/inner.pdf"), 10);
        write(new File(documents, "kept.pdf"), 10);
        MainActivity activity = start(null);
        FolderFragment fragment = documents(activity);
        ListView list = fragment.getListView();
        list.setItemChecked(position(list, "gone.pdf"), true);
        list.setItemChecked(position(list, "dir"), true);
        idle();
        fragment.actionMode.getMenu().performIdentifierAction(R.id.menu_delete_file, 0);
        DialogFragment delete = dialog(activity, "delete_file_dialog");
        ((AlertDialog) delete.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(new File(documents, "gone.pdf").exists());
        assertFalse(new File(documents, "dir").exists());
        assertEquals("kept.pdf", String.join(" ", labels(fragment.getListView())));
        assertNull(RecentFiles.findDocument(new File(documents, "gone.pdf").getPath()));
    }
}
