/*
 * Holds one outline entry: its title, zero-based page index and nesting level. Document fills the
 * protected fields from the same package while walking the outline, and toString prints them as
 * "Bookmark: level [page] title".
 */
package jp.co.ralbedor.cypherguardpdf.android.fpdfemb;

import java.io.Serializable;
import java.util.Locale;

public class Bookmark implements Serializable {
    protected String title;
    protected int pageIndex;
    protected int level;

    public int getLevel() {
        return level;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "Bookmark: %s [%s] %s", level, pageIndex, title);
    }
}
