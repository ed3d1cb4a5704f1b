/*
 * Drives MainActivity and ViewFileActivity under Robolectric, covering the order of the first-run
 * notice and the permission request, the documents and recent lists with their action-mode
 * commands, and opening documents handed over by other apps. Each test starts after
 * confirmNoticeAndGrantStorage, so MainActivity goes straight to its lists unless a test clears
 * that state. The static helpers are shared with InfoScreensTest: idle runs the main looper's
 * pending work, and every click or dialog lookup idles so that fragments and results are in place.
 * Outcomes are checked through the file system, RecentFiles and the intent started for
 * PdfActivity.
 */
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
import android.content.pm.PermissionGroupInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.ActionMode;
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
import java.util.function.Supplier;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The app's documents folder, read after skipFirstRun in each test.
     */
    private File documents;

    /** Confirms the first-run notice and grants storage, so a start goes straight to its work. */
    static void skipFirstRun() {
        Context app = RuntimeEnvironment.getApplication();
        // commit, not apply, so the flag is saved before the activity reads it.
        app.getSharedPreferences("main", Context.MODE_PRIVATE).edit().putBoolean("notice_confirmed", true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Before
    public void confirmNoticeAndGrantStorage() {
        skipFirstRun();
        documents = ApplicationImpl.getDocumentsDir();
    }

    /**
     * Runs everything queued on the main looper, which is where fragment transactions and dialog
     * shows land.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes size zero bytes, creating missing parent folders, and returns the file so calls can
     * be chained.
     */
    static File write(File file, int size) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    /**
     * setup takes the activity to the resumed state; the idle then lets posted list loading and
     * dialogs come up.
     */
    private static MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Switches to the documents section through its menu item and returns the fragment placed in
     * the container.
     */
    private static FolderFragment documents(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_section_documents);
        idle();
        return (FolderFragment) activity.getFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Each row is built through the adapter and its label read, so the labels follow the adapter's
     * order and count, not what is laid out on screen.
     */
    private static String[] labels(ListView list) {
        String[] labels = new String[list.getCount()];
        for (int i = 0; i < labels.length; i++) {
            TextView label = list.getAdapter().getView(i, null, list).findViewById(R.id.item_label);
            labels[i] = label.getText().toString();
        }
        return labels;
    }

    /**
     * Returns the position of the first row with exactly this label; a label that is not listed
     * fails the test.
     */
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
        // Clicks a row as the user would, then idles so that the fragment or activity changes
        // caused by the click are done.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Checks the rows, which starts the list's action mode, and picks an item of its menu. */
    private static void act(ListView list, Supplier<ActionMode> mode, int itemId, String... labels) {
        for (String label : labels) {
            list.setItemChecked(position(list, label), true);
        }
        idle();
        mode.get().getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    @SuppressWarnings("unchecked")
    static <T extends DialogFragment> T dialog(android.app.Activity activity, String tag) {
        idle();
        return (T) activity.getFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Presses the positive button of the AlertDialog behind the tagged fragment and lets its
     * result run.
     */
    static void confirm(android.app.Activity activity, String tag) {
        DialogFragment dialog = dialog(activity, tag);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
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

    /**
     * Enters the text and sends the Done action, which is how these dialogs accept input; the
     * field is returned so that its error can be read.
     */
    private static EditText type(DialogFragment dialog, String text) {
        EditText field = editText(dialog.getDialog().getWindow().getDecorView());
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        return field;
    }

    @Test
    public void theFirstRunNoticeComesBeforeTheStoragePermission() {
        // Clears the saved confirmation and denies storage so that the start shows the notice.
        RuntimeEnvironment.getApplication().getSharedPreferences("main", Context.MODE_PRIVATE).edit().clear().commit();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the platform's storage group, whose label is no resource of this app
        PermissionGroupInfo storage = new PermissionGroupInfo();
        storage.name = Manifest.permission_group.STORAGE;
        storage.packageName = "android";
        storage.nonLocalizedLabel = "Storage";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionGroupInfo(storage);
        MainActivity activity = start(null);
        // Before the notice is confirmed, no permission rationale is shown.
        assertNull(dialog(activity, "permission_dialog"));

        confirm(activity, "notice_dialog");
        DialogFragment rationale = dialog(activity, "permission_dialog");
        // The rationale receives the denied permissions, storage first, and its message names the
        // group's label in brackets.
        assertTrue(rationale.getArguments().getStringArray("denied_permissions")[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        TextView message = rationale.getDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("[Storage]"));
        confirm(activity, "permission_dialog");
        // Confirming the rationale asks the platform for the permission with the dialog's request
        // code.
        assertEquals(PermissionRationaleDialog.REQUEST_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);

        // confirmed once: the next start goes straight to the permission
        MainActivity again = start(null);
        assertNull(dialog(again, "notice_dialog"));
        assertNotNull(dialog(again, "permission_dialog"));
    }

    @Test
    public void aStartReportsTheFailedDrmActivation() {
        // the stand-in can decode no access code, so the application's activation fails (556)
        assertEquals(556, ApplicationImpl.getDrmResult());
        // The activation result is shown at start through the drm_result_dialog fragment.
        DialogFragment report = dialog(start(null), "drm_result_dialog");
        TextView message = report.getDialog().findViewById(android.R.id.message);
        assertEquals("Verification failed.", message.getText().toString());
    }

    @Test
    public void documentsListFoldersFirstAndBrowsesIntoAndOutOfThem() throws Exception {
        // The file has 1234 bytes so that the size column shows 1.23kB; notes.txt is written to
        // show that a file of another type is not listed.
        write(new File(documents, "b.cpd"), 1234);
        try (PDDocument pdf = new PDDocument()) {
            pdf.addPage(new PDPage());
            pdf.getDocumentInformation().setTitle("Annual Plan");
            pdf.save(new File(documents, "a.pdf"));
        }
        write(new File(documents, "notes.txt"), 10);
        // Writing inside z creates that folder, and folders are listed first.
        write(new File(documents, "z/inner.cpd"), 10);
        MainActivity activity = start(null);
        FolderFragment fragment = documents(activity);
        ListView list = fragment.getListView();
        // a PDF shows its title, a capsule (whose title stops at the licence check) its name
        assertEquals("z Annual Plan b.cpd", String.join(" ", labels(list)));
        // Row 2 is b.cpd, after the folder and the PDF.
        TextView size = list.getAdapter().getView(2, null, list).findViewById(R.id.item_size);
        assertEquals("1.23kB", size.getText().toString());

        // Row 0 is the folder z: clicking it browses inside, and the path label then shows its
        // name.
        click(list, 0);
        assertEquals("inner.cpd", String.join(" ", labels(fragment.getListView())));
        assertEquals("z", fragment.pathLabel.getText().toString());
        // The first back goes up to the parent folder and keeps the activity; only at the top does
        // back finish it.
        activity.onBackPressed();
        idle();
        assertEquals("z Annual Plan b.cpd", String.join(" ", labels(fragment.getListView())));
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
        // An empty name gets no error, while a name with a slash or the name of an existing folder
        // is refused with the matching message.
        assertNull(type(dialog, "").getError());
        assertEquals(activity.getString(R.string.dnf_include_slash), type(dialog, "a/b").getError().toString());
        assertEquals(activity.getString(R.string.dnf_folder_exists), type(dialog, "taken").getError().toString());
        // A valid name creates the folder, and the refreshed list shows it next to taken.
        type(dialog, "fresh");
        assertTrue(new File(documents, "fresh").isDirectory());
        assertEquals("fresh taken", String.join(" ", labels(fragment.getListView())));
    }

    @Test
    public void renameKeepsTheExtensionAndRefusesTakenNames() throws Exception {
        write(new File(documents, "old.cpd"), 10);
        write(new File(documents, "other.cpd"), 10);
        MainActivity activity = start(null);
        FolderFragment fragment = documents(activity);
        ListView list = fragment.getListView();
        // Checks the row old.cpd and picks rename from the action mode menu.
        act(list, () -> fragment.actionMode, R.id.menu_rename_file, "old.cpd");
        DialogFragment dialog = dialog(activity, "rename_file_dialog");
        // The dialog offers the name without its extension, and the extension is put back on save:
        // typing new gives new.cpd.
        assertEquals("old", editText(dialog.getDialog().getWindow().getDecorView()).getText().toString());

        // other would become other.cpd, which already exists, so the rename is refused with an
        // error.
        assertEquals(activity.getString(R.string.error_file_name_exists), type(dialog, "other").getError().toString());
        type(dialog, "new");
        assertTrue(new File(documents, "new.cpd").isFile());
        assertFalse(new File(documents, "old.cpd").exists());
        // RecentFiles finds the document under its new path, so its index follows the rename.
        assertNotNull(RecentFiles.findDocument(new File(documents, "new.cpd").getPath()));
        assertEquals("new.cpd other.cpd", String.join(" ", labels(fragment.getListView())));
    }

    private static void pick(DialogFragment move, String folder) {
        // Folder rows hold File objects; the row whose name matches is clicked, and a folder that
        // is not offered fails the test.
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
        write(new File(documents, "a.cpd"), 10);
        write(new File(documents, "b.cpd"), 10);
        write(new File(documents, "sub/b.cpd"), 10);
        MainActivity activity = start(null);
        FolderFragment fragment = documents(activity);
        ListView list = fragment.getListView();
        // Both files are checked and moved together.
        act(list, () -> fragment.actionMode, R.id.menu_move_file, "a.cpd", "b.cpd");
        DialogFragment move = dialog(activity, "move_file_dialog");

        // Picking the folder they are already in moves nothing and leaves the dialog open.
        pick(move, documents.getName());
        assertTrue(move.getDialog().isShowing());
        pick(move, "sub");
        // a.cpd moved, b.cpd kept where it was: the dialog stays with the error on the row
        assertTrue(new File(documents, "sub/a.cpd").isFile());
        assertTrue(new File(documents, "b.cpd").isFile());
        assertTrue(move.getDialog().isShowing());
        // The list now shows the folder sub and the b.cpd that stayed.
        assertEquals("sub b.cpd", String.join(" ", labels(fragment.getListView())));
    }

    @Test
    public void deleteRemovesFilesAndFolders() throws Exception {
        write(new File(documents, "gone.cpd"), 10);
        write(new File(documents, "dir/inner.cpd"), 10);
        write(new File(documents, "kept.cpd"), 10);
        MainActivity activity = start(null);
        FolderFragment fragment = documents(activity);
        ListView list = fragment.getListView();
        // A file and a folder are deleted together once the confirm dialog is accepted; the folder
        // goes with its content.
        act(list, () -> fragment.actionMode, R.id.menu_delete_file, "gone.cpd", "dir");
        confirm(activity, "delete_file_dialog");

        assertFalse(new File(documents, "gone.cpd").exists());
        assertFalse(new File(documents, "dir").exists());
        assertEquals("kept.cpd", String.join(" ", labels(fragment.getListView())));
        // The deleted file is also gone from the documents index.
        assertNull(RecentFiles.findDocument(new File(documents, "gone.cpd").getPath()));
    }

    private static ListView recentList(MainActivity activity) {
        return ((RecentFilesFragment) activity.getFragmentManager().findFragmentById(R.id.container)).getListView();
    }

    /**
     * Checks that the next started activity is PdfActivity and returns the path stored in the
     * handle info it carries.
     */
    private static String openedPath(android.app.Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(PdfActivity.class.getName(), next.getComponent().getClassName());
        return ((LocalFileHandle.BaseInfo) next.getSerializableExtra(PdfActivity.EXTRA_HANDLE)).mPath;
    }

    @Test
    public void recentFilesOpenRemoveSelectAllAndCopyToDocuments() throws Exception {
        // Removes any recent entries left over so that only this test's three files are listed.
        RecentFiles.removeRecents(java.util.Arrays.asList(RecentFiles.getRecentHandles()));
        File elsewhere = RuntimeEnvironment.getApplication().getFilesDir();
        File first = write(new File(elsewhere, "first.pdf"), 10);
        File second = write(new File(elsewhere, "second.pdf"), 10);
        File dropped = write(new File(elsewhere, "dropped.pdf"), 10);
        // The files are added in the order dropped, second, first, and the list shows first,
        // second, dropped, so the newest entry comes first.
        for (File file : new File[] {dropped, second, first}) {
            RecentFiles.addHandle(LocalFileHandle.fromFile(file).build(), true);
        }
        MainActivity activity = start(null);
        ListView list = recentList(activity);
        assertEquals("first.pdf second.pdf dropped.pdf", String.join(" ", labels(list)));

        // Clicking row 0 opens first.pdf in PdfActivity.
        click(list, 0);
        assertEquals(first.getPath(), openedPath(activity));

        RecentFilesFragment fragment = (RecentFilesFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        // Deleting from the recent list removes the entry; the list is read again after the
        // change.
        act(list, () -> fragment.actionMode, R.id.delete, "dropped.pdf");
        list = recentList(activity);
        assertEquals("first.pdf second.pdf", String.join(" ", labels(list)));

        // Select all checks both remaining rows, and move_to then puts the files into the chosen
        // documents folder.
        shadowOf(activity).clickMenuItem(R.id.select_all);
        idle();
        assertEquals(2, list.getCheckedItemCount());
        fragment.actionMode.getMenu().performIdentifierAction(R.id.move_to, 0);
        pick(dialog(activity, "move_file_dialog"), documents.getName());
        assertTrue(new File(documents, "first.pdf").isFile() && new File(documents, "second.pdf").isFile());
        // they stay in recent, now inside documents, and are listed in documents too
        assertEquals(LocalFileHandle.TYPE_CPD, RecentFiles.findRecent(new File(documents, "first.pdf").getPath()).getItemType());
        assertNotNull(RecentFiles.findDocument(new File(documents, "second.pdf").getPath()));
    }

    @Test
    public void anUnreadableRecentEntryIsRemovedWithAnError() throws Exception {
        // lost.pdf is never written, so opening it cannot read the file.
        File lost = new File(RuntimeEnvironment.getApplication().getFilesDir(), "lost.pdf");
        RecentFiles.addHandle(LocalFileHandle.fromFile(lost).build(), true);
        MainActivity activity = start(null);
        click(recentList(activity), 0);

        DialogFragment error = dialog(activity, "error_read_dialog");
        // The error names the file, the entry is dropped from the recent list, and no viewer is
        // started.
        assertEquals(activity.getString(R.string.message_failed_open_read_recent, "lost.pdf"), error.getArguments().getString("message"));
        assertNull(RecentFiles.findRecent(lost.getPath()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static Intent viewIntent(Uri uri) {
        // Only create is run: ViewFileActivity finishes at once and hands on an intent, which the
        // tests then start MainActivity with.
        android.app.Activity viewer = Robolectric.buildActivity(ViewFileActivity.class,
                new Intent(Intent.ACTION_VIEW, uri)).create().get();
        assertTrue(viewer.isFinishing());
        return shadowOf(viewer).getNextStartedActivity();
    }

    @Test
    public void aFileUriFromAnotherAppOpensTheDocument() throws Exception {
        File sent = write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "sent.pdf"), 10);
        MainActivity activity = start(viewIntent(Uri.fromFile(sent)));
        assertEquals(sent.getPath(), openedPath(activity));
    }

    /** A provider such as another app's: it names the document and serves its bytes. */
    public static class DocumentsProvider extends ContentProvider {
        /**
         * The file that every query and open of this provider serves, set by each test before the
         * provider is set up; it is static so that the provider instance the test framework
         * creates can reach it.
         */
        static File served;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One row with the display name and the size, whatever Uri or projection is asked for;
            // this is where the handle's name and size come from.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[] {served.getName(), served.length()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the served file read-only so the app can read its bytes.
            return ParcelFileDescriptor.open(served, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "application/pdf";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert, delete and update do nothing.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The downloads provider of Android 9 and before, which names a download by its file Uri. */
    public static class DownloadsProvider extends DocumentsProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Instead of a name and a size, the row gives the download's file Uri in the local_uri
            // column.
            MatrixCursor cursor = new MatrixCursor(new String[] {"local_uri"});
            cursor.addRow(new Object[] {Uri.fromFile(served).toString()});
            return cursor;
        }
    }

    @Test
    public void beforeAndroid10ADownloadOpensTheFileItsUriNames() throws Exception {
        DocumentsProvider.served = write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "loaded.pdf"), 10);
        // Registered under the downloads authority, which the content Uri below uses.
        Robolectric.setupContentProvider(DownloadsProvider.class, "downloads");
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to Android 9 only while the viewer runs and is restored in finally, so a
        // failure does not leave later tests on the older version.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        Intent intent;
        try {
            intent = viewIntent(Uri.parse("content://downloads/all_downloads/7"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The opened path is the served file's own path, not the content Uri.
        assertEquals(DocumentsProvider.served.getPath(), openedPath(start(intent)));
    }

    @Test
    public void aContentUriFromAnotherAppOpensTheDocument() throws Exception {
        DocumentsProvider.served = write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.pdf"), 321);
        Robolectric.setupContentProvider(DocumentsProvider.class, "other.app.documents");
        Uri uri = Uri.parse("content://other.app.documents/document/7");
        MainActivity activity = start(viewIntent(uri));

        Intent next = shadowOf(activity).getNextStartedActivity();
        LocalFileHandle.BaseInfo info = (LocalFileHandle.BaseInfo) next.getSerializableExtra(PdfActivity.EXTRA_HANDLE);
        // A plain content Uri is kept as the path, with the name and size taken from the
        // provider's row: shared.pdf and 321.
        assertEquals(uri.toString(), info.mPath);
        assertEquals("shared.pdf", info.mName);
        assertEquals(321, info.mFileSize);
    }

    @Test
    public void aCapsuleIsListedByItsNameAndStopsAtTheLicenceCheck() throws Exception {
        // The capsule's fields are written as text lines; the list still shows the file name, not
        // the name field.
        java.nio.file.Files.write(new File(documents, "report.cpd").toPath(), ("CPD STAND-IN CAPSULE\nfooter=0\n"
                + "service=0123456789abcdef0123456789abcdef\ncontent=255\nname=Report\ninfo.22=Annual report\n").getBytes("UTF-8"));
        MainActivity activity = start(null);
        ListView list = documents(activity).getListView();
        assertEquals("report.cpd", String.join(" ", labels(list)));

        click(list, 0);
        // Opening it fails at the licence check with code 556, and the error message is built from
        // that code's message and the code itself; no viewer starts.
        DialogFragment error = dialog(activity, "error_dialog");
        assertEquals(activity.getString(R.string.message_failed_open_capsule, app.error.ErrorMessages.errorMessage(556), 556),
                error.getArguments().getString("message"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aCpdThatIsNoCapsuleIsNotOpened() throws Exception {
        // Ten zero bytes with a .cpd ending are refused as no capsule, with the file named in the
        // message, before any viewer starts.
        write(new File(documents, "plain.cpd"), 10);
        MainActivity activity = start(null);
        click(documents(activity).getListView(), 0);

        assertEquals(activity.getString(R.string.message_not_capsule, "plain.cpd"),
                dialog(activity, "error_dialog").getArguments().getString("message"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
