/*
 * Swaps one section fragment at a time into R.id.container and, as an Observer of RecentFiles,
 * reloads the visible list whenever it changes. It also turns the file dialogs' callbacks into
 * RecentFiles updates. A handle to open comes either from a fragment selection or from
 * EXTRA_FILE/EXTRA_URI in the starting intent. openDocument checks that it can be read, records it
 * as recent and, for a capsule, obtains a DocumentSession. startViewer then hands that session to
 * PdfActivity through a static field. Permissions are requested only after the notice has been
 * confirmed once, which is recorded in private preferences.
 */
package jp.co.ralbedor.cypherguardpdf.android;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.Menu;
import android.view.MenuItem;

import app.viewer.CapsuleUtils;
import app.viewer.HandleAccess;
import jp.co.ralbedor.android.vallerex.capsule.ContentFacadeFactory;
import results.LicenseInfo;
import results.Result;
import results.ResultListener;
import session.DocumentSession;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * The launcher: hosts the recent files, documents and guide sections, reaches settings, legal
 * information and the privacy policy, carries out what the file dialogs report and opens documents,
 * also those another app sends through ViewFileActivity.
 */
public class MainActivity extends Activity implements Observer, FolderFragment.FileSelectListener,
        DeleteFilesDialog.DeleteListener, MoveFileDialog.ResultListener,
        NewFolderDialog.FolderCreatedListener, RenameFileDialog.RenameListener,
        NoticeDialog.NoticeListener {

    /**
     * The sections; RecentFiles also filters its entries by the first two.
     */
    public enum HandleListType {
        RECENT_ITEMS, DOCUMENTS, GUIDE
    }

    /**
     * Carries a Serializable File; openFromIntent checks it before EXTRA_URI, so when both are
     * present the file wins.
     */
    public static final String EXTRA_FILE = "jp.co.ralbedor.cypherguardpdf.android.MainActivity.EXTRA_FILE";
    /**
     * Carries a Parcelable Uri, used only when EXTRA_FILE is absent; handleForUri turns it into a
     * handle.
     */
    public static final String EXTRA_URI = "jp.co.ralbedor.cypherguardpdf.android.MainActivity.EXTRA_URI";

    private static final String PREFS_NAME = "main";
    /**
     * Read with a default of false, so until onNoticeConfirmed stores true the notice keeps being
     * shown and no permission is requested at start.
     */
    private static final String NOTICE_CONFIRMED_KEY = "notice_confirmed";
    /**
     * onResume looks this tag up so that at most one notice dialog is added at a time.
     */
    private static final String NOTICE_TAG = "notice_dialog";
    /**
     * Tag of the dialog onCreate shows when ApplicationImpl.getDrmResult() is non-zero.
     */
    private static final String DRM_RESULT_TAG = "drm_result_dialog";

    /**
     * Null while the container holds no fragment; callers test the result with instanceof, which
     * is false for null.
     */
    private Fragment currentFragment() {
        return getFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Only DOCUMENTS gets a subtitle; the other sections clear it with null.
     */
    private void showSection(HandleListType type) {
        getActionBar().setSubtitle(type == HandleListType.DOCUMENTS ? getString(R.string.documents_root_directory_name) : null);
        Fragment fragment = type == HandleListType.RECENT_ITEMS ? new RecentFilesFragment()
                : type == HandleListType.DOCUMENTS ? new FolderFragment() : new GuideFragment();
        // Pops the top back-stack entry, which showSettings pushes, so a section chosen from
        // settings replaces settings instead of lying under it; the section itself is never put on
        // the back stack, so Back from a section leaves the activity unless the fragment consumes
        // it.
        getFragmentManager().popBackStackImmediate();
        getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    /**
     * Unlike a section, settings goes on the back stack, so Back brings back the section it
     * covered.
     */
    private void showSettings() {
        getFragmentManager().beginTransaction().replace(R.id.container, new SettingsFragment())
                .addToBackStack(null).commit();
    }

    /**
     * Only the recent list and the folder list have something to reload; the guide and settings
     * are left as they are.
     */
    private void refresh() {
        Fragment fragment = currentFragment();
        if (fragment instanceof RecentFilesFragment) {
            ((RecentFilesFragment) fragment).refresh();
        } else if (fragment instanceof FolderFragment) {
            ((FolderFragment) fragment).refresh();
        }
    }

    private boolean isNoticeConfirmed() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(NOTICE_CONFIRMED_KEY, false);
    }

    private void checkPermissions() {
        // The rationale dialog appears only when at least one permission is missing; an empty
        // array means nothing is shown.
        String[] missing = PermissionRationaleDialog.findMissingPermissions(this);
        if (missing.length > 0) {
            PermissionRationaleDialog.newInstance(missing).show(getFragmentManager(), "permission_dialog");
        }
    }

    private void showError(String title, String message) {
        ErrorDialog.create(title, message).show(getFragmentManager(), "error_dialog");
    }

    /**
     * A file:// Uri is taken as its file; a content Uri gets the name and size its provider tells.
     */
    private LocalFileHandle handleForUri(Uri uri) {
        // A file Uri skips the content resolver and is built straight from its path.
        if ("file".equals(uri.getScheme())) {
            return LocalFileHandle.fromFile(new File(uri.getPath())).build();
        }
        // Fallbacks kept when the provider reports nothing: the last path segment as the name and
        // 0 as the size.
        String name = uri.getLastPathSegment();
        long size = 0;
        // try-with-resources closes the cursor; a null cursor or an empty one keeps the fallbacks.
        try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE);
                // getColumnIndex gives -1 for a column the provider lacks, so each column is read
                // only when present and, for the name, only when non-null.
                if (nameColumn >= 0 && cursor.getString(nameColumn) != null) {
                    name = cursor.getString(nameColumn);
                }
                if (sizeColumn >= 0) {
                    size = cursor.getLong(sizeColumn);
                }
            }
        } catch (RuntimeException e) {
            // an unreadable Uri is reported when it is opened
        }
        // A Uri with no path segment leaves name null, which becomes an empty string here.
        return LocalFileHandle.fromUri(uri, name == null ? "" : name, size).build();
    }

    /**
     * Runs only on first creation; an intent with neither extra, such as a plain launch, opens
     * nothing.
     */
    private void openFromIntent(Intent intent) {
        File file = (File) intent.getSerializableExtra(EXTRA_FILE);
        Uri uri = intent.getParcelableExtra(EXTRA_URI);
        if (file != null) {
            openDocument(LocalFileHandle.fromFile(file).build());
        } else if (uri != null) {
            openDocument(handleForUri(uri));
        }
    }

    /**
     * A .cpd goes through the capsule library: first without asking anything (a licence already
     * stored opens it), then on this activity, which the licence flow may ask on; anything else
     * opens as a PDF.
     */
    private void openDocument(final LocalFileHandle handle) {
        if (!HandleAccess.isReadable(handle, this)) {
            showError(getString(R.string.title_failed_open_attachment),
                    getString(R.string.message_failed_open_read, handle.getName()));
            return;
        }
        // The entry is recorded before it is known whether the document opens, so a capsule that
        // fails later still appears in the recent list.
        RecentFiles.addHandle(handle, true);
        if (!handle.isCpd()) {
            startViewer(handle, null);
            return;
        }
        // Non-null means a stored licence was enough and the session is ready to view.
        DocumentSession loaded = CapsuleUtils.openCapsule(handle);
        if (loaded != null) {
            startViewer(handle, loaded);
            return;
        }
        final DocumentSession session = handle.hasFile() ? ContentFacadeFactory.forFile(handle.getFile())
                : ContentFacadeFactory.forUri(handle.getUri());
        // A null session means the content is not a capsule, which is reported with
        // message_not_capsule.
        if (session == null) {
            showError(getString(R.string.title_failed_open_attachment),
                    getString(R.string.message_not_capsule, handle.getName()));
            return;
        }
        CapsuleUtils.openWithActivity(session, this, new ResultListener() {
            @Override
            public void onResult(final Result result, LicenseInfo licenseInfo) {
                // The listener's thread is not assumed: the result is moved onto the main thread
                // before any dialog or activity is touched.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Code 0 is success and the session passes to the viewer; on any other
                        // code it is released here and both the message and the code are shown.
                        if (result.getCode() == 0) {
                            startViewer(handle, session);
                        } else {
                            session.release();
                            showError(getString(R.string.title_failed_open_attachment),
                                    getString(R.string.message_failed_open_capsule, result.getMessage(), result.getCode()));
                        }
                    }
                });
            }
        });
    }

    private void startViewer(LocalFileHandle handle, DocumentSession session) {
        // The session cannot travel in the intent, so it goes through the static field, which
        // PdfActivity.onCreate reads and clears; only the handle's info goes in the extra.
        PdfActivity.pendingSession = session;
        startActivity(new Intent(this, PdfActivity.class).putExtra(PdfActivity.EXTRA_HANDLE, handle.getInfo()));
    }

    /**
     * Registers for RecentFiles callbacks, which onDestroy undoes. Everything else runs only on
     * first creation, so a re-created activity keeps its restored fragment and does not open the
     * intent's document a second time. Permissions are checked here only once the notice is
     * confirmed; otherwise onNoticeConfirmed checks them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        RecentFiles.addListener(this);
        if (savedInstanceState == null) {
            showSection(HandleListType.RECENT_ITEMS);
            if (ApplicationImpl.getDrmResult() != 0) {
                MessageDialog.FACTORY.create().show(getFragmentManager(), DRM_RESULT_TAG);
            }
            if (isNoticeConfirmed()) {
                checkPermissions();
            }
            openFromIntent(getIntent());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // NoticeDialog dismisses itself on pause, so it comes back until it is confirmed.
        if (!isNoticeConfirmed() && getFragmentManager().findFragmentByTag(NOTICE_TAG) == null) {
            NoticeDialog.newInstance().show(getFragmentManager(), NOTICE_TAG);
        }
    }

    @Override
    protected void onDestroy() {
        RecentFiles.removeListener(this);
        super.onDestroy();
    }

    /**
     * The visible fragment gets the first chance at Back, for instance to leave a subfolder; only
     * when it returns false does the activity handle it.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = currentFragment();
        if (fragment instanceof NavigableFragment && ((NavigableFragment) fragment).handleBack()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_section_recent:
                showSection(HandleListType.RECENT_ITEMS);
                return true;
            case R.id.menu_section_documents:
                showSection(HandleListType.DOCUMENTS);
                return true;
            case R.id.menu_section_guide:
                showSection(HandleListType.GUIDE);
                return true;
            case R.id.menu_settings:
                showSettings();
                return true;
            case R.id.menu_law_information:
                startActivity(new Intent(this, LawInformationActivity.class));
                return true;
            case R.id.menu_privacy_policy:
                startActivity(new Intent(this, PrivacyPolicyActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Denied permissions are asked for again at the next start.
        if (requestCode == PermissionRationaleDialog.REQUEST_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Reloads the list so files readable under the new permission appear; only the first
            // result is looked at.
            refresh();
        }
    }

    /**
     * Any change to RecentFiles reloads the visible list; the observable and data arguments are
     * not used.
     */
    @Override
    public void update(Observable observable, Object data) {
        refresh();
    }

    @Override
    public void onFileSelected(LocalFileHandle file) {
        openDocument(file);
    }

    /**
     * Only the deleted files leave the recent list; files that failed to delete stay as they were.
     */
    @Override
    public void onFilesDeleted(List deleted, List failed) {
        RecentFiles.removeDocuments(deleted);
    }

    @Override
    public void onResult(List<MoveFileDialog.HandlePair> succeeded, List<LocalFileHandle> failed, File moveTo, boolean copy) {
        // Copies out of the recent list become documents that stay in recent too.
        RecentFiles.remapAll(succeeded, copy);
    }

    @Override
    public void onFolderCreated(File folder) {
        refresh();
    }

    /**
     * A rename is passed on as a single non-copy move from the old handle to the new one, so
     * recent entries follow the new name.
     */
    @Override
    public void onRenamed(LocalFileHandle newHandle, LocalFileHandle oldHandle) {
        RecentFiles.remapAll(Collections.singletonList(new MoveFileDialog.HandlePair(oldHandle, newHandle)), false);
    }

    @Override
    public void onNoticeConfirmed() {
        // apply stores the flag without blocking; permissions are then checked at once rather than
        // at the next start.
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(NOTICE_CONFIRMED_KEY, true).apply();
        checkPermissions();
    }
}
