/*
 * Browses the documents directory tree as a list: directories first, then .cpd and .pdf files,
 * each group sorted by path. A tap on a directory navigates into it, and a tap on a file goes to
 * the activity's FileSelectListener. A long press starts a multi-choice action mode whose menu
 * opens delete, move and rename dialogs. onAttach sets the root, onCreate restores the last
 * directory, onCreateView binds the path label and parent button, and onActivityCreated sets up
 * selection and lists for the first time, so navigateTo must not run before those views exist.
 */
package jp.co.ralbedor.cypherguardpdf.android;

import android.app.Activity;
import android.app.Fragment;
import android.app.ListFragment;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.viewer.DocumentTitles;
import app.viewer.HandleAccess;
import app.viewer.TypeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FolderFragment extends ListFragment implements NavigableFragment {
	/**
	 * navigateTo keeps the absolute path of currentDirectory starting with this directory's path.
	 */
	protected File rootDirectory;
	protected File currentDirectory;

	protected TextView pathLabel;
	protected Button parentButton;

	/**
	 * Set in populateActionMenu and cleared in onDestroyActionMode, so it is non-null only while
	 * the selection action mode is open.
	 */
	protected ActionMode actionMode;

	private FileSelectListener listener;

	/**
	 * Rename needs exactly one checked handle and returns false otherwise, even though
	 * updateActionMode already disables the item in that case.
	 */
	private boolean handleActionItem(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_delete_file:
				DeleteFilesDialog dialog = DeleteFilesDialog.newInstance(this.getCheckedHandles());
				dialog.show(getActivity().getFragmentManager(), "delete_file_dialog");
				return true;

			case R.id.menu_move_file:
				MoveFileDialog moveFileDialog =
						MoveFileDialog.newDocumentInstance(this.rootDirectory, this.currentDirectory,
								this.getSelectedNames());
				moveFileDialog.show(getActivity().getFragmentManager(), "move_file_dialog");
				return true;

			case R.id.menu_rename_file:
				List /*<LocalFileHandle>*/ handles = this.getCheckedHandles();
				if (handles.size() != 1) {
					return false;
				}
				RenameFileDialog renameFileDialog =
						RenameFileDialog.newInstance((LocalFileHandle)handles.get(0));
				renameFileDialog.show(getFragmentManager(), "rename_file_dialog");
				return true;
		}
		return false;
	}

	private boolean populateActionMenu(ActionMode mode, Menu menu) {
		this.actionMode = mode;
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.folder_context, menu);
		return true;
	}

	/**
	 * Called on every check change; refreshing the adapter redraws the row checkboxes to match the
	 * new checked set.
	 */
	private void updateActionMode(ActionMode mode) {
		MenuItem renameItem = mode.getMenu().findItem(R.id.menu_rename_file);
		if (1 == this.getListView().getCheckedItemCount()) {
			renameItem.setEnabled(true);
			renameItem.setIcon(R.drawable.ic_rename);
		}
		else {
			renameItem.setEnabled(false);
			renameItem.setIcon(R.drawable.ic_rename_disabled);
		}
		((BaseAdapter)this.getListAdapter()).notifyDataSetChanged();
	}

	private List getSelectedNames() {
		List /*<LocalFileHandle>*/handles = this.getCheckedHandles();
		List selectedNames = new ArrayList(handles.size());
		for (Object handle : handles) {
			selectedNames.add(((LocalFileHandle)handle).getName());
		}
		return selectedNames;
	}

	/**
	 * The checked-position array can keep false entries for items that were unchecked, so each
	 * value is tested and not only its key.
	 */
	private List getCheckedHandles() {
		ListView list = this.getListView();
		List /*<LocalFileHandle>*/handles = new ArrayList(list.getCheckedItemCount());

		SparseBooleanArray checked = list.getCheckedItemPositions();
		for (int i = 0, size = checked.size(); i < size; ++i) {
			if (!checked.valueAt(i)) {
				continue;
			}

			handles.add((LocalFileHandle)list.getItemAtPosition(checked.keyAt(i)));
		}
		return handles;
	}

	@Override
	public boolean handleBack() {
		return this.navigateUp();
	}

	@Override
	public MainActivity.HandleListType getSection() {
		return MainActivity.HandleListType.DOCUMENTS;
	}

	@Override
	public Fragment asFragment() {
		return this;
	}

	/**
	 * The action mode is ended first because its checked positions refer to the list that is about
	 * to be replaced.
	 */
	protected void navigateTo(final File directory) {
		if (null != this.actionMode) {
			this.actionMode.finish();
		}
		this.currentDirectory = directory;
		// A null target, or one that is not an existing directory, falls back to the root.
		if (null == this.currentDirectory || !this.currentDirectory.isDirectory()) {
			this.currentDirectory = this.rootDirectory;
		}
		this.currentDirectory = this.currentDirectory.getAbsoluteFile();
		// If the absolute path does not begin with the root's path, the root is shown instead.
		if (!this.currentDirectory.getPath().startsWith(this.rootDirectory.getPath())) {
			this.currentDirectory = this.rootDirectory;
		}

		File[] entries = this.currentDirectory.listFiles();
		// When the directory cannot be listed, the adapter and labels keep showing the previous
		// listing even though currentDirectory has already changed.
		if (null == entries) {
			return;
		}
		List /*<File>*/files = new ArrayList(entries.length);
		for (File entry : entries) {
			if (entry.isDirectory()) {
				files.add(entry);
			}
		}
		// Directories are sorted on their own before any files are appended, and later only the
		// file tail is sorted, so directories stay on top.
		Collections.sort(files);
		final int dirCount = files.size();

		for (File entry : entries) {
			final String name = entry.getName();
			// Keeps only non-directory entries ending in .cpd or .pdf; all other files are left
			// out.
			if (entry.isDirectory() || !(name.endsWith(".cpd") || name.endsWith(".pdf"))) {
				continue;
			}
			files.add(entry);
		}
		Collections.sort(files.subList(dirCount, files.size()));

		List /*<LocalFileHandle>*/handles = new ArrayList();
		for (Object f : files) {
			final File file = (File)f;
			if (file.isDirectory()) {
				handles.add(LocalFileHandle.fromFile(file).build());
			}
			else {
				// A cached handle from RecentFiles is reused. Otherwise a PDF-type handle titled
				// through DocumentTitles is built, for .cpd files as well, and added to
				// RecentFiles so the next listing finds it.
				LocalFileHandle recentHandle = RecentFiles.findDocument(file.getPath());
				if (null != recentHandle) {
					handles.add(recentHandle);
				}
				else {
					final LocalFileHandle handle = LocalFileHandle.fromFile(file)
							.withItemType(LocalFileHandle.TYPE_PDF)
							.withContentName(DocumentTitles.getTitle(LocalFileHandle.fromFile(file).build()))
							.build();
					handles.add(handle);
					RecentFiles.addRecentHandle(handle);
				}
			}
		}

		this.setListAdapter(new FileListAdapter(getActivity(),
				(LocalFileHandle[])handles.toArray(new LocalFileHandle[handles.size()])) {
			@Override
			protected boolean isSelectionMode() {
				// Evaluated on each getView call, so rows show checkboxes as soon as actionMode is
				// set.
				return null != actionMode;
			}
		});
		// At the root the parent button is hidden; one level below the root, the button shows the
		// root's display name instead of its folder name.
		if (this.currentDirectory.getPath().equals(this.rootDirectory.getPath())) {
			this.pathLabel.setText(R.string.documents_root_directory_name);
			this.parentButton.setVisibility(View.INVISIBLE);
		}
		else {
			this.pathLabel.setText(this.currentDirectory.getName());
			this.parentButton.setVisibility(View.VISIBLE);
			if (this.currentDirectory.getParentFile().getPath().equals(this.rootDirectory.getPath())) {
				this.parentButton.setText(R.string.documents_root_directory_name);
			}
			else {
				this.parentButton.setText(this.currentDirectory.getParentFile().getName());
			}
		}
	}

	protected void notifyFileSelected(LocalFileHandle handle) {
		FileSelectListener listener = this.listener;
		if (null != listener) {
			listener.onFileSelected(handle);
		}
	}

	/**
	 * Returning false at the root lets handleBack report the back press as not consumed.
	 */
	protected boolean navigateUp() {
		if (this.currentDirectory.getPath().equals(this.rootDirectory.getPath())) {
			return false;
		}
		else {
			navigateTo(this.currentDirectory.getParentFile());
			return true;
		}
	}

	public void refresh() {
		navigateTo(this.currentDirectory);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Multiple-modal choice mode starts the action mode on a long press and routes check
		// changes to the listener below.
		this.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		this.getListView().setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				return populateActionMenu(mode, menu);
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Returning false tells the framework the menu was not changed here; the rename
				// item's state is set in updateActionMode instead.
				return false;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				return handleActionItem(item);
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				// Clearing the field turns selection mode off for the adapter.
				actionMode = null;
			}

			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
												  boolean checked) {
				updateActionMode(mode);
			}
		});
		// currentDirectory is null on a fresh start and holds the restored directory after
		// recreation; navigateTo handles both cases.
		this.refresh();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The root is set here, before onActivityCreated lists anything.
		this.rootDirectory = ApplicationImpl.getDocumentsDir();
		this.listener = TypeUtils.castOrNull(FileSelectListener.class, activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);
		// Restores the directory that onSaveInstanceState saved under the same key.
		if (null != savedInstanceState) {
			this.currentDirectory =
					(File)savedInstanceState.getSerializable("jp.co.ralbedor.cypherguardpdf.android.FolderFragment.current-directory");
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View linear = inflater.inflate(R.layout.resource_frg_folder, container, false);
		this.parentButton = linear.findViewById(R.id.folder_parent);
		this.pathLabel = linear.findViewById(R.id.folder_path);
		this.parentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FolderFragment.this.navigateUp();
			}
		});
		return linear;
	}

	@Override
	public void onDetach() {
		// Ends selection so that the action mode does not outlive the fragment's attachment.
		if (null != this.actionMode) {
			this.actionMode.finish();
		}
		super.onDetach();
	}

	@Override
	public void onListItemClick(ListView list, View v, int position, long id) {
		LocalFileHandle handle = (LocalFileHandle)this.getListView().getItemAtPosition(position);
		// Items without a File are ignored.
		if (!handle.hasFile()) {
			return;
		}
		if (HandleAccess.isDirectory(handle)) {
			this.navigateTo(handle.getFile());
		}
		else {
			this.notifyFileSelected(handle);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_add_folder:
				// The new folder goes under the directory currently shown.
				NewFolderDialog dialog = NewFolderDialog.newInstance(this.currentDirectory);
				dialog.show(getActivity().getFragmentManager(), "new_folder_dialog");
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(
				"jp.co.ralbedor.cypherguardpdf.android.FolderFragment.current-directory",
				this.currentDirectory);
	}

	public interface FileSelectListener {
		void onFileSelected(LocalFileHandle file);
	}
}
