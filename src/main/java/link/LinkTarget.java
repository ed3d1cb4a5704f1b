/*
 * Immutable; each constructor fixes one kind, and PdfActivity.openLink tests getUri for null to
 * choose between opening the URI and jumping to the page.
 */
package link;

/**
 * Where a PDF link leads: a URI, or a zero-origin page index when there is no URI.
 */
public class LinkTarget {
    private final String uri;
    private final int pageIndex;

    public LinkTarget(String uri) {
        this.uri = uri;
        this.pageIndex = -1;
    }

    public LinkTarget(int pageIndex) {
        this.uri = null;
        this.pageIndex = pageIndex;
    }

    /**
     * Null for a link to a page.
     */
    public String getUri() {
        return uri;
    }

    /**
     * -1 for a link to a URI.
     */
    public int getPageIndex() {
        return pageIndex;
    }
}
