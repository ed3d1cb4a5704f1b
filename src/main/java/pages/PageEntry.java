/*
 * Sorting entries puts pages in file-name order, and the index keeps each page's place in the
 * package. A null file name makes compareTo throw NullPointerException.
 */
package pages;

/**
 * One page of a package: its storage file name and its index in the package. Pages sort by file
 * name.
 */
public class PageEntry implements Comparable<PageEntry> {
    private final String fileName;
    private final int index;

    public PageEntry(String fileName, int index) {
        this.fileName = fileName;
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public int compareTo(PageEntry other) {
        // Only the file name decides the order, so two entries with equal names compare as 0
        // whatever their indexes.
        return fileName.compareTo(other.fileName);
    }
}
