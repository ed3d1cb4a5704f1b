/*
 * Shows a document outline, received as a serializable List of Bookmark entries in the launching
 * intent, as an indented list, and returns the chosen entry's page index as the activity result.
 * onCreate reads the list through loadOutline before inflating the layout. setupOutlineList then
 * binds an adapter whose rows are indented by bookmark level. Tapping a row calls
 * returnPageResult, which sets RESULT_OK with EXTRA_PAGE_NUMBER and finishes.
 */
package jp.co.ralbedor.cypherguardpdf.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.NavUtils;

import app.viewer.AndroidUtils;
import app.viewer.TypeUtils;

import jp.co.ralbedor.cypherguardpdf.android.fpdfemb.Bookmark;

import java.util.List;

public class PdfDocumentOutlineActivity extends Activity {

    /**
     * Result extra key; it holds the int page index of the tapped bookmark.
     */
    public static final String EXTRA_PAGE_NUMBER = "jp.co.ralbedor.cypherguardpdf.android.PdfDocumentOutlineActivity.EXTRA_PAGE_NUMBER";

    /**
     * Intent extra key under which the caller puts the outline as a Serializable list; each
     * element is later cast to Bookmark.
     */
    public static final String EXTRA_DOCUMENT_OUTLINE = "jp.co.ralbedor.cypherguardpdf.android.PdfDocumentOutlineActivity.EXTRA_DOCUMENT_OUTLINE";

    /**
     * Set once in loadOutline and shared by the adapter and the click handler, so list-view
     * positions map directly to indices in this list.
     */
    protected List outline;

    private ListView listView;

    private void returnPageResult(int position) {
    	final Intent data = new Intent();

    	// The list view is backed by this same list, so the clicked position indexes outline
    	// directly.
    	data.putExtra(EXTRA_PAGE_NUMBER, ((Bookmark)outline.get(position)).getPageIndex());

    	setResult(RESULT_OK, data);
    	finish();
    }

    /**
     * Check if the content is specified through intent extras.
     * Close activity if it does not.
     */
    private void loadOutline() {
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

        // The extra is read as a Serializable and used as a raw List; elements are cast to
        // Bookmark only when a row is drawn or tapped.
        outline = TypeUtils.<List> identity(extras.getSerializable(EXTRA_DOCUMENT_OUTLINE));

        if (outline == null) {
            finish();
            return;
        }
    }

    /**
     * Setup list view adapter and click listener.
     */
    private void setupOutlineList() {
    	// Passing outline to the ArrayAdapter makes the row count follow its size; getView
    	// replaces the default text with the bookmark title.
    	listView.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, outline) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final Bookmark bookmark = (Bookmark)outline.get(position);
				final TextView view = (TextView) super.getView(position, convertView, parent);
				// Indent grows by 32 dp per nesting level on top of a 4 dp base, e.g. level 0
				// gives 4 dp and level 2 gives 68 dp.
				final int marginDp = bookmark.getLevel() * 32 + 4;

				view.setText(bookmark.getTitle());
				// The dp value is converted to pixels for the current screen density; only left
				// padding is applied, and the other sides are zeroed.
				view.setPadding(AndroidUtils.dpToPx(marginDp, PdfDocumentOutlineActivity.this), 0, 0, 0);
				// A single line with an end ellipsis keeps long titles from wrapping, so every row
				// stays one line high.
				view.setSingleLine();
				view.setEllipsize(TextUtils.TruncateAt.END);

				return view;
			}
		});

    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				returnPageResult(position);
			}
		});
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The outline must be read before setupOutlineList hands it to the adapter.
        loadOutline();

        setContentView(R.layout.activity_document_outline);
        listView = findViewById(R.id.listview_document_outline);

        // Shows the Up arrow; pressing it arrives in onOptionsItemSelected as android.R.id.home.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        setupOutlineList();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			default:
				return super.onOptionsItemSelected(item);
				
			// Up navigation returns to the parent activity within the same task; the method then
			// returns true to mark the item handled.
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
				break;
		}
		
		return true;
	}
}
