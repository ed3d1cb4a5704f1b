package jp.co.ralbedor.cypherguardpdf.android;

import android.os.AsyncTask;

import java.util.List;

/**
 * Loads the bookmarks on the fragment's executor and passes them to setPages on the main thread.
 */
class PageListLoader extends AsyncTask {
    final PageRenderFragment fragment;

    PageListLoader(PageRenderFragment pageRenderFragment) {
        this.fragment = pageRenderFragment;
    }

    protected List loadPages(Void... params) {
        return this.fragment.document.getBookmarks();
    }

    protected void onPagesLoaded(List pages) {
        this.fragment.setPages(pages);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadPages((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object pages) {
        onPagesLoaded((List) pages);
    }
}
