/*
 * Renders local file handles as list rows: a name, a fixed-width size or directory label, a
 * file-name sub-label for files, and a checkbox while in selection mode. Subclasses decide whether
 * selection mode is on, and the checked state is read from the parent AbsListView. The width of
 * the size column is measured once and shared by all adapters through a static field.
 */
package jp.co.ralbedor.cypherguardpdf.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.viewer.HandleAccess;
import app.viewer.TypeUtils;

import java.util.Locale;

abstract class FileListAdapter extends ArrayAdapter<LocalFileHandle> {
	/**
	 * Zero means not yet measured; applyFixedWidth fills it in while holding the class lock.
	 */
	private static int cachedWidth = 0;

	FileListAdapter(Context context, LocalFileHandle[] values) {
		super(context, R.layout.list_item_directory, R.id.item_label, values);
	}

	/**
	 * Returns false when the parent is not an AbsListView.
	 */
	private static boolean isItemChecked(View parent, int position) {
		AbsListView list = TypeUtils.castOrNull(AbsListView.class, parent);
		return list == null ? false : list.isItemChecked(position);
	}

	protected abstract boolean isSelectionMode();

	/**
	 * Decimal units, about three significant digits: 999 gives "999B", 1234 gives "1.23kB", 56789
	 * gives "56.8kB", 250000 gives "250kB". A value that would round up to the next width, as 999600
	 * to "1000kB", is shown in the next form, "1.00MB". Sizes of 999.5 PB or more give "?".
	 */
	private static String formatSize(LocalFileHandle handle) {
		final long fileSize = handle.getFileSize();
		if (fileSize < 1000L) {
			return "" + fileSize + "B";
		}

		double value = fileSize;
		for (String unit : new String[] { "kB", "MB", "GB", "TB", "PB" } ) {
			value /= 1000;
			// The cutoff is 9.995 rather than 10 because two decimals would round such values up:
			// 9996 bytes gives 9.996, which prints as "10.0kB" instead of "10.00kB".
			if (value < 9.995) {
				return String.format(Locale.ENGLISH, "%.2f%s", value, unit);
			}
			else if (value < 99.95) {
				return String.format(Locale.ENGLISH, "%.1f%s", value, unit);
			}
			else if (value < 999.5) {
				return String.format(Locale.ENGLISH, "%.0f%s", value, unit);
			}
		}
		return "?";
	}

	/**
	 * Measures, on the row's own label, the wider of a sample size text and the directory text;
	 * measure(0, 0) passes unspecified specs, so the natural width is taken. If both measure zero,
	 * the cache stays zero and the next call measures again. The label's text is left changed, and
	 * getView overwrites it right after.
	 */
	private static synchronized void applyFixedWidth(final TextView sizeLabel) {
		if (cachedWidth != 0) {
			sizeLabel.setWidth(cachedWidth);
		}
		else {
			sizeLabel.setText("__000__B");
			sizeLabel.measure(0, 0);
			int fileSizeWidth = sizeLabel.getMeasuredWidth();

			sizeLabel.setText(R.string.file_type_directory);
			sizeLabel.measure(0, 0);
			int directoryWidth = sizeLabel.getMeasuredWidth();

			cachedWidth = Math.max(fileSizeWidth, directoryWidth);
			if (cachedWidth != 0) {
				sizeLabel.setWidth(cachedWidth);
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);

		ImageView folderIcon = view.findViewById(R.id.item_icon);
		TextView nameLabel = view.findViewById(R.id.item_label);
		TextView sizeLabel = view.findViewById(R.id.item_size);
		TextView fileNameLabel = view.findViewById(R.id.item_sublabel);
		CheckBox checkbox = view.findViewById(R.id.item_check);

		// Rows are recycled, so every label is reset before this item's values are filled in.
		nameLabel.setText("");
		sizeLabel.setText("");
		fileNameLabel.setText("");

		LocalFileHandle handle = getItem(position);
		if (handle.getPath().equals(ApplicationImpl.getDocumentsDir().getPath())) {
			nameLabel.setText(R.string.documents_root_directory_name);
		}
		else {
			nameLabel.setText(handle.getDisplayName());
		}
		applyFixedWidth(sizeLabel);
		if (HandleAccess.isDirectory(handle)) {
			folderIcon.setVisibility(View.VISIBLE);
			sizeLabel.setText(R.string.file_type_directory);
		}
		else {
			folderIcon.setVisibility(View.INVISIBLE);
			sizeLabel.setText(formatSize(handle));
			fileNameLabel.setText(handle.getName());
		}
		if (isSelectionMode()) {
			checkbox.setVisibility(View.VISIBLE);
			checkbox.setChecked(isItemChecked(parent, position));
		}
		else {
			checkbox.setVisibility(View.INVISIBLE);
		}
		return view;
	}
}
