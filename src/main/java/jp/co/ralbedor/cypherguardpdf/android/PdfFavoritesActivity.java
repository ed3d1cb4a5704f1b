/*
 * Manages a per-document list of favorite page numbers, persisted through FavoritesStore in a file
 * chosen by the file id passed in the intent. onCreate reads the file id and current page from the
 * extras, loads the stored list (falling back to an empty one on any failure) and binds it to a
 * multi-choice list. The options menu inserts the current page in sorted position and the
 * contextual action mode removes checked rows. Both paths write the list back and refresh the
 * adapter through saveAndRefresh. Tapping a row returns that page number as the result and
 * finishes.
 */
package jp.co.ralbedor.cypherguardpdf.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.NavUtils;

import app.viewer.FavoritesStore;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class PdfFavoritesActivity extends Activity {

	/**
	 * Used in both directions: read as the caller's current zero-based page, which must be 0 or
	 * more, and written as the result page for a tapped row.
	 */
	public static final String EXTRA_PAGE_NUMBER = "jp.co.ralbedor.cypherguardpdf.android.PdfFavoritesActivity.EXTRA_PAGE_NUMBER";

	/**
	 * The value must be at least 3 characters long for readFileId to accept it.
	 */
	public static final String EXTRA_FILE_ID = "jp.co.ralbedor.cypherguardpdf.android.PdfFavoritesActivity.EXTRA_FILE_ID";

    private FavoritesStore store;

	private File file;
	
	protected String fileId;

	protected int pageNumber;

	/**
	 * Zero-based page numbers as Integer. addCurrentPage keeps the list ascending and skips
	 * duplicates, provided the loaded list is already sorted. The adapter wraps this same object,
	 * so each change must be followed by notifyDataSetChanged.
	 */
	protected List favorites;

    private ListView listView;

    public PdfFavoritesActivity() {
    	// Created in the constructor, so the store holds the activity before onCreate; it is first
    	// used in readFileId.
    	store = new FavoritesStore(this);
    }

    /**
     * Add the current page to the list if it is not already in it
     */
    private void addFavorite() {
    	if (addCurrentPage()) {
    		saveAndRefresh();
    	}
    }

    /**
     * Remove all favorites checked in list multi choice mode
     */
    private void removeSelectedFavorites() {
    	// Checked items are collected first and then removed together, because removing while
    	// walking the checked positions would shift the indices of later rows.
    	final List selectedFavorites = new ArrayList(favorites.size());
    	// The sparse array can keep entries whose value is false for rows that were unchecked
    	// again, which is why each value is tested.
    	final SparseBooleanArray checkedPositions = listView.getCheckedItemPositions();
    	final int checkedCount = checkedPositions.size();

    	for (int i = 0; i < checkedCount; i++)
			if (checkedPositions.valueAt(i))
				selectedFavorites.add(favorites.get(checkedPositions.keyAt(i)));

    	// removeAll matches by equality, so every entry equal to a selected page goes; with no
    	// duplicates this is exactly the checked rows.
    	favorites.removeAll(selectedFavorites);

    	saveAndRefresh();
    }

    /**
	 * Add the current page into favorites list.
	 * The list will be still in ascending sorted order.
	 * @return true if the page is added, false if it is already in the list
	 */
	private boolean addCurrentPage() {
		// The walk stops at the first entry greater than the page, and previousIndex is then that
		// entry's index. Example: list [2, 5, 9] and page 6: 2 and 5 pass, 9 is greater,
		// previousIndex is 2, and the result is [2, 5, 6, 9].
		final ListIterator iterator = favorites.listIterator();

		while (iterator.hasNext()) {
			final int favorite = (Integer)iterator.next();

			if (favorite == pageNumber) {
				return false;
			} else if (favorite > pageNumber) {
				// The insert goes through the list rather than the iterator, and the method
				// returns at once, so the iterator is not touched afterwards.
				favorites.add(iterator.previousIndex(), pageNumber);
				return true;
			}
		}

		// Reached when the list is empty or every entry is smaller, so the page is appended at the
		// end.
		favorites.add(pageNumber);

		return true;
	}

	/**
	 * Read favorites from the document's favorites file.
	 */
	private void loadFavorites() throws IOException, ClassNotFoundException {
		favorites = store.readPageNumbers(file);
	}

	/**
	 * Save favorites into the document's favorites file.
	 */
	private void saveFavorites() throws IOException {
		store.writePageNumbers(file, favorites);
	}

	private void returnFavoritePage(int position) {
    	final Intent data = new Intent();

    	// The boxed Integer from the list is stored through the Serializable overload of putExtra.
    	data.putExtra(EXTRA_PAGE_NUMBER, (Serializable)favorites.get(position));

    	setResult(RESULT_OK, data);
    	finish();
    }

	private String formatPageLabel(int position) {
		// Stored numbers are zero-based; adding 1 shows them one-based, so a stored 0 is labelled
		// as page 1.
		return getString(R.string.favorites_item_label_page_number, ((Integer) favorites.get(position)) + 1);
	}

	/**
	 * Any exception while reading leaves an empty list, so setupList always receives a non-null
	 * backing list.
	 */
	private void loadFavoritesSafely() {
        try {
        	loadFavorites();
		} catch (Exception e) {
			favorites = new ArrayList();
		}
    }

	private boolean readFileId(Bundle extras) {
		fileId = extras.getString(EXTRA_FILE_ID);

		if (fileId != null && fileId.length() >= 3) {
			// Returns false when the store gives no file for the id, which makes readIntentExtras
			// finish the activity.
			return (file = store.getSerFile(fileId)) != null;
		} else {
			return false;
		}
	}

	private boolean readPageNumber(Bundle extras) {
		// A default of -1 marks a missing extra; only zero or positive page numbers pass.
		return (pageNumber = extras.getInt(EXTRA_PAGE_NUMBER, -1)) >= 0;
	}

    /**
     * Read the file id and the current page number from intent extras
     * Close activity if either of them is invalid
     */
    private void readIntentExtras() {
        final Intent intent = getIntent();

        if (intent == null) {
            finish();
            return;
        }

        final Bundle extras = intent.getExtras();

        if (extras == null) {
            finish();
            return;
        }

    	// read file id from intent
    	if (!readFileId(extras)) {
    		finish();
    		return;
    	}

        if (!readPageNumber(extras)) {
            finish();
            return;
        }
    }

	/**
	 * A failed save is only logged; the in-memory list and the view still show the change.
	 */
	private void saveAndRefresh() {
		try {
    		saveFavorites();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}

    	((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Setup list view adapter and multi choice mode
	 */
    private void setupList() {
    	// The multiple-choice row layout carries the check mark used by the modal choice mode;
    	// getView swaps the default text for the page label.
    	listView.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, favorites) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final TextView view = (TextView) super.getView(position, convertView, parent);
				view.setText(formatPageLabel(position));
				return view;
			}
		});

    	listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				final MenuInflater menuInflater = mode.getMenuInflater();

				menuInflater.inflate(R.menu.menu_actionmode_favorites, menu);

				return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Returning false tells the framework the menu inflated in onCreateActionMode was
				// not changed.
				return false;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				switch (item.getItemId()) {
					default:
						return false;

					// The checked positions are read before mode.finish, because ending the action
					// mode clears the checks.
					case R.id.menuitem_actionmode_remove:
						removeSelectedFavorites();

						mode.finish();

						return true;
				}
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
			}
    	});

    	// In modal mode a long press starts the action mode with the listener above, while a plain
    	// tap still reaches the item click listener.
    	listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
    	
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				returnFavoritePage(position);
			}
		});
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // read Intent extras
        readIntentExtras();

        setContentView(R.layout.activity_document_favorites);
        listView = findViewById(R.id.listview_document_favorites);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // try to load favorites
        loadFavoritesSafely();

        // The adapter keeps the list object that was loaded, so later edits must change that list
        // in place rather than replace the field.
        setupList();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_favorites, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			default:
				return super.onOptionsItemSelected(item);
				
			// Adds the page passed in at launch, not a selected row.
			case R.id.menuitem_toggle_favorite:
				addFavorite();
				break;

			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
				break;
		}

		return true;
	}
}
