/*
 * Lists the recent handles from RecentFiles and lets the user open one or act on several at once.
 * Every refresh builds a fresh adapter from a new RecentFiles snapshot, and each click or action
 * that changes the list ends with a refresh. A modal multi-choice action mode offers share, move
 * and delete on the checked rows. A plain tap passes a readable handle to the host activity's
 * FileSelectListener, or drops an unreadable one from the recents and shows an error. actionMode
 * is set while that mode is open, and the adapter reads it to draw rows in selection mode.
 */
package jp.co.ralbedor.cypherguardpdf.android;

import android.app.Activity;
import android.app.Fragment;
import android.app.ListFragment;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.viewer.HandleAccess;
import app.viewer.TypeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RecentFilesFragment extends ListFragment implements NavigableFragment {

    private FolderFragment.FileSelectListener listener;
    protected ActionMode actionMode;

    /**
     * share and move_to take the same path. Checked handles that no longer exist are dropped from
     * the recents first, and only the existing ones go to the move dialog, which is skipped when
     * none remain. Example: three checked, one gone from storage, so that one is removed and the
     * dialog gets two.
     */
    private boolean handleActionItem(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.share:
            case R.id.move_to:
                List<LocalFileHandle> checked = getCheckedHandles();
                List<LocalFileHandle> inexistent = new ArrayList<>(checked.size());
                List<LocalFileHandle> existent = new ArrayList<>(checked.size());
                for ( LocalFileHandle handle : checked ) {
                    if ( HandleAccess.exists(handle, getActivity()) ) {
                        existent.add(handle);
                    } else {
                        inexistent.add(handle);
                    }
                }
                RecentFiles.removeRecents(inexistent);
                if ( ! existent.isEmpty() ) {
                    MoveFileDialog.newRecentInstance(ApplicationImpl.getDocumentsDir(), existent).show(getActivity().getFragmentManager(), "move_file_dialog");
                }
                actionMode.finish();
                refresh();
                return true;
            case R.id.delete:
            case R.id.delete_item:
                // Deleting affects only the recents: TYPE_FILE entries go, and TYPE_CPD entries
                // become TYPE_PDF and stay in the documents view.
                RecentFiles.removeRecents(getCheckedHandles());
                actionMode.finish();
                refresh();
                return true;
        }
        return false;
    }

    private boolean createActionMenu(ActionMode mode, Menu menu) {
        actionMode = mode;
        // The menu depends on all recent handles, not only the checked ones: one handle with a URI
        // anywhere in the list selects the cpd selection menu.
        if ( hasUriHandle() ) {
            mode.getMenuInflater().inflate(R.menu.menu_recent_cpd_selection, menu);
        } else {
            mode.getMenuInflater().inflate(R.menu.menu_recent_selection, menu);
        }
        return true;
    }

    private List<LocalFileHandle> getCheckedHandles() {
        ListView listView = getListView();
        List<LocalFileHandle> ret = new ArrayList<>(listView.getCheckedItemCount());
        // The array can hold positions that were checked and then unchecked, with the value false,
        // so valueAt filters them out.
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0, l = checked.size(); i < l; i++) {
            if (checked.valueAt(i)) {
                ret.add((LocalFileHandle)listView.getItemAtPosition(checked.keyAt(i)));
            }
        }
        return ret;
    }

    private boolean hasUriHandle() {
        LocalFileHandle[] handles = RecentFiles.getRecentHandles();
        for (LocalFileHandle handle : handles) {
            if ( handle.hasUri() ) {
                return true;
            }
        }
        return false;
    }

    private void reloadList() {
        final LocalFileHandle[] handles = RecentFiles.getRecentHandles();
        setListAdapter(new FileListAdapter(getActivity(), handles) {
            @Override
            protected boolean isSelectionMode() {
                return actionMode != null;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ImageView starIcon = view.findViewById(R.id.list_star_icon);
                TextView locationView = view.findViewById(R.id.list_location);
                LocalFileHandle handle = getItem(position);
                String path = handle.getPath();
                String relative = ApplicationImpl.getRelativePath(handle);
                // A non-null relative path is shown with the star; otherwise the full path is
                // shown and the star is hidden with INVISIBLE, so it still keeps its space in the
                // row.
                if ( relative == null ) {
                    starIcon.setVisibility(View.INVISIBLE);
                    locationView.setText(path);
                } else {
                    starIcon.setImageResource(R.drawable.statusicon_star);
                    starIcon.setVisibility(View.VISIBLE);
                    locationView.setText(relative);
                }
                return view;
            }
        });
        // An empty list leaves nothing to act on, so an open action mode is closed.
        if (actionMode != null) {
            if (handles.length == 0) {
                actionMode.finish();
            }
        }
        // Invalidating the menu makes onPrepareOptionsMenu check again whether select_all should
        // show.
        getFragmentManager().invalidateOptionsMenu();
    }

    @Override
    public boolean handleBack() {
        // false means back is not consumed here and the activity handles it.
        return false;
    }

    @Override
    public MainActivity.HandleListType getSection() {
        return MainActivity.HandleListType.RECENT_ITEMS;
    }

    @Override
    public Fragment asFragment() {
        return this;
    }

    protected void onHandleSelected(LocalFileHandle handle) {
        if ( listener != null ) {
            listener.onFileSelected(handle);
        }
    }

    public void refresh() {
        reloadList();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // In modal multi-choice mode, a long press or a first checked row starts the action mode
        // handled by the listener below.
        getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        getListView().setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                ((BaseAdapter)getListAdapter()).notifyDataSetChanged();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return createActionMenu(mode, menu);
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // false tells the framework the menu was not changed after it was created.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return handleActionItem(item);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                actionMode = null;
            }
        });
        refresh();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This is null when the activity does not implement the listener, and onHandleSelected
        // then does nothing.
        listener = TypeUtils.castOrNull(FolderFragment.FileSelectListener.class, activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        getActivity().getActionBar().setSubtitle(R.string.section_recent);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_recent, menu);
    }

    @Override
    public void onDetach() {
        if (actionMode != null) {
            // Closes an open action mode so it does not stay on screen after the fragment leaves.
            actionMode.finish();
        }
        super.onDetach();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        LocalFileHandle handle = (LocalFileHandle)getListView().getItemAtPosition(position);
        if (HandleAccess.isReadable(handle, getActivity())) {
            onHandleSelected(handle);
        } else {
            // The list is wrapped in a new ArrayList to give removeRecents a mutable collection;
            // the refresh below runs on both branches, so the removed entry disappears from the
            // list.
            List<LocalFileHandle> handles = new ArrayList<LocalFileHandle>(Arrays.asList(handle));
            RecentFiles.removeRecents(handles);

            ErrorDialog.create(getResources().getString(R.string.title_failed_open_attachment),
                    getResources().getString(R.string.message_failed_open_read_recent, handle.getName())).show(getFragmentManager(), "error_read_dialog");
        }
        refresh();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.select_all:
                // Checking rows one by one in modal choice mode also starts the action mode if it
                // is not already open.
                int count = getListView().getCount();
                for (int i = 0; i < count; i++) {
                    getListView().setItemChecked(i, true);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Adapter adapter = getListAdapter();
        // select_all is hidden when there is no adapter yet or the list is empty.
        if (adapter == null || adapter.isEmpty()) {
            menu.findItem(R.id.select_all).setEnabled(false).setVisible(false);
        }
    }
}
