/*
 * Receives a view intent, forwards the file it names to MainActivity, and then finishes itself. On
 * Android Q and later the data URI is passed on unchanged. On earlier versions, file URIs become a
 * File, content URIs are handled according to their authority, and other schemes open nothing.
 */
package jp.co.ralbedor.cypherguardpdf.android;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class ViewFileActivity extends Activity {
	private void openFromDownloads(Uri uri) {
		// Only the last segment of the URI string is used, percent-decoded: a segment "a%20b.pdf"
		// names "a b.pdf" in the public Downloads directory.
		String[] path = uri.toString().split("/");
		String filename = Uri.decode(path[path.length-1]);
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		File file = new File(downloads, filename);
		try {
			// The canonical path must lie under Downloads plus a separator, so a name that decodes
			// to "../x.pdf", or one that resolves to Downloads itself, opens nothing; an
			// IOException also opens nothing.
			if (!file.getCanonicalPath().startsWith(downloads.getCanonicalPath() + File.separator)) {
				return;
			}
		}
		catch (IOException e) {
			return;
		}
		launchWithFile(file);
	}

	private void resolveContentUri(Uri uri) {
		Cursor cursor = null;

		try {
			cursor = getApplicationContext().getContentResolver()
					.query(uri, null, null, null, null, null);
			if (cursor == null || !cursor.moveToFirst()) {
				return;
			}

			// Scans only the first row's string columns and launches the first value that is an
			// absolute path or a file: URI; all other values are skipped.
			for (int col = 0, nCols = cursor.getColumnCount(); col < nCols; col++) {
				final int type = cursor.getType(col);
				if (type != Cursor.FIELD_TYPE_STRING) {
					continue;
				}

				final String text = cursor.getString(col);
				if (text == null) {
					continue;
				}
				else if (text.startsWith("/") || text.startsWith("file:")) {
					// A file URI gives its path.
					File file = new File(text.startsWith("file:") ? Uri.parse(text).getPath() : text);
					launchWithFile(file);
					break;
				}
			}
		}
		catch (Exception ignored) {
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private void launchWithFile(File file) {
		if (null == file) {
			return;
		}

		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra(MainActivity.EXTRA_FILE, file);
		startActivity(intent);
	}

	private void handleContentUri(Uri uri) {
		if ("com.android.chrome.FileProvider".equals(uri.getAuthority())) {
			openFromDownloads(uri);
		}
		else if ("downloads".equals(uri.getAuthority())) {
			resolveContentUri(uri);
		}
		else {
			launchWithUri(uri);
		}
	}

	private void handleFileUri(Uri uri) {
		// A URI without a path makes the File constructor throw, which is caught here, so nothing
		// is launched.
		try {
			File file = new File(uri.getPath());
			launchWithFile(file);
		} catch (Exception ignore) {
		}
	}

	private void launchWithUri(Uri uri) {
		if (null == uri) {
			return;
		}

		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra(MainActivity.EXTRA_URI, uri);
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Uri uri = getIntent().getData();
		if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
			launchWithUri(uri);
		}
		else {
			if (null == uri) {
				this.finish();
				return;
			}

			final String scheme = uri.getScheme();
			if ("file".equals(scheme)) {
				handleFileUri(uri);
			}
			else if ("content".equals(scheme)) {
				handleContentUri(uri);
			}
		}
		this.finish();
	}
}
