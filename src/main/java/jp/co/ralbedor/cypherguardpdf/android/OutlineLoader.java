/*
 * Fetches the document's bookmarks off the main thread and hands the list, which may be null or
 * empty, to the fragment on the main thread.
 */
package jp.co.ralbedor.cypherguardpdf.android;

import android.os.AsyncTask;

import java.util.List;

/**
 * Loads the bookmarks on the fragment's executor and passes them to setOutline on the main thread.
 */
class OutlineLoader extends AsyncTask {
    final PageRenderFragment fragment;

    OutlineLoader(PageRenderFragment pageRenderFragment) {
        this.fragment = pageRenderFragment;
    }

    protected List loadOutline(Void... params) {
        return this.fragment.document.getBookmarks();
    }

    protected void onOutlineLoaded(List outline) {
        this.fragment.setOutline(outline);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The raw AsyncTask signatures only forward to the typed methods, casting the parameters
        // and the result.
        return loadOutline((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object outline) {
        onOutlineLoaded((List) outline);
    }
}
