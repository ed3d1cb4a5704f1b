/*
 * Opens a PDF through a native engine and exposes its title, page count, layout, reading
 * direction, outline, links and pages. A document comes from one of three sources: a
 * DocumentSession reader, a file path passed straight to native code, or a content Uri read
 * through a file channel. readBlock, whose Method the static initializer hands to native code,
 * serves bytes from either the reader or the channel. Pages open lazily and sit in a 30-entry LRU
 * cache that closes each page when it is removed. close releases the byte source, then the cached
 * pages, then the native document; afterwards getPage and getBookmarks throw
 * IllegalStateException.
 */
package jp.co.ralbedor.cypherguardpdf.android.fpdfemb;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.LruCache;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import session.DocumentSession;
import jp.co.ralbedor.android.vallerex.capsule.reader.ContentReader;
import jp.co.ralbedor.cypherguardpdf.android.LocalFileHandle;
import link.LinkTarget;

public class Document implements Closeable {
    /**
     * The native document handle: 0 before initialize creates it and again after close, and
     * getPage, getBookmarks and close test for that 0.
     */
    long nativePeer;
    protected FileSource fileSource;
    protected DocumentSession provider;
    protected ContentReader contentReader;
    protected int pageIndex;
    private String title;
    private int pageCount;
    private boolean rightToLeft;
    private PageLayout pageLayout;
    private String pageLayoutName;

    /**
     * Each page counts as size 1, so the limit of 30 is a page count. Removal closes the page, so
     * a Page returned earlier by getPage may be closed later, once 30 newer pages push it out or
     * when close evicts them all.
     */
    private LruCache pageCache = new LruCache<Integer, Page>(30) {
        @Override
        protected int sizeOf(Integer key, Page value) {
            return sizeOfPage(key, value);
        }

        @Override
        protected void entryRemoved(boolean evicted, Integer key, Page oldValue, Page newValue) {
            entryEvicted(evicted, key, oldValue, newValue);
        }

        protected int sizeOfPage(Integer key, Page value) {
            return 1;
        }

        protected void entryEvicted(boolean evicted, Integer key, Page oldValue, Page newValue) {
            // Pages already closed are skipped so their native peer isn't destroyed twice.
            if (oldValue != null && oldValue.nativePeer != 0)
                oldValue.close();
            super.entryRemoved(evicted, key, oldValue, newValue);
        }
    };


    private Document() {
    }

    /**
     * Returns false when the reader can't be opened, the native load fails or the document has no
     * pages, and open turns false into a null result. A negative page count is treated as an error
     * and throws instead.
     */
    private boolean initialize(OpenParams cfg, Context context) throws IOException {
        nativePeer = createNativePeer(this);
        if (nativePeer == 0) {
            throw new OutOfMemoryError("native new failed.");
        }
        if (cfg.provider != null) {
            // The reader is opened for this pageIndex and must later be closed with closeReader
            // for the same index, which close does only when contentReader is non-null.
            this.provider = cfg.provider;
            this.pageIndex = cfg.pageIndex;
            contentReader = this.provider.openReader(this.pageIndex);
            if (contentReader == null)
                return false;
            // Only the content size is passed here, with no path; the bytes themselves come from
            // contentReader through readBlock.
            if (!loadDocument(nativePeer, contentReader.getSize(), null))
                return false;
            title = provider.getTitle();
        } else {
            if (cfg.handle.hasFile()) {
                String path = cfg.handle.getPath();
                // A local file goes to native code by path, as NUL-terminated UTF-8, with a length
                // of 0.
                if (!loadDocument(nativePeer, 0, encodeString("UTF-8", path)))
                    return false;
            } else {
                // The Uri is opened read-only before loadDocument, because readBlock's
                // non-provider branch reads from fileSource; the length comes from the handle.
                fileSource = FileSource.open(context, cfg.handle.getUri());
                if (!loadDocument(nativePeer, cfg.handle.getFileSize(), null))
                    return false;
            }
            // The native title is UTF-16LE and is cut at the first NUL by decodeString.
            title = decodeString("UTF-16LE", getTitle(nativePeer));
        }

        pageCount = getPageCount(nativePeer);
        if (pageCount == 0) {
            return false;
        } else if (pageCount < 0) {
            throw new IOException("pageCount = " + pageCount);
        }
        rightToLeft = isRightToLeft(nativePeer);
        pageLayoutName = decodeString("US-ASCII", getPageLayout(nativePeer));
        try {
            // A null name or any name that isn't exactly an enum constant falls back to
            // SinglePage. For example, "twocolumnleft" in the wrong case makes valueOf throw, and
            // the catch picks SinglePage.
            pageLayout = pageLayoutName == null ? PageLayout.SinglePage : PageLayout.valueOf(pageLayoutName);
        } catch (IllegalArgumentException ex) {
            pageLayout = PageLayout.SinglePage;
        }
        return true;
    }

    /**
     * Decodes the bytes with the given charset and keeps only the text before the first NUL
     * character. Bytes for "Ab\0junk" give "Ab", and null input returns null.
     */
    private static String decodeString(String encoding, byte[] bytes) {
        if (bytes == null)
            return null;
        String str = new String(bytes, Charset.forName(encoding));
        int nulpos = str.indexOf('\0');
        return nulpos != -1 ? str.substring(0, nulpos) : str;
    }

    private static native long createNativePeer(Document thisObj);

    private static native void destroyNativePeer(long nativePeer);

    private static native byte[] getTitle(long nativePeer);

    private static native byte[] getPageLayout(long nativePeer);

    private static native int getPageCount(long nativePeer);

    private static native boolean isRightToLeft(long nativePeer);

    private static Document open(OpenParams cfg, Context context) throws IOException {
        // The context is needed for the content resolver and is checked before any native
        // allocation happens.
        if (cfg.handle != null && cfg.handle.hasUri() && context == null)
            throw new IllegalArgumentException("Needs a context to read from a uri");
        Document doc = new Document();
        // initialize returning false becomes a null result, after close has released whatever was
        // opened; when it throws, close releases it too.
        try {
            if (!doc.initialize(cfg, context)) {
                doc.close();
                return null;
            }
        } catch (IOException | RuntimeException e) {
            doc.close();
            throw e;
        }
        return doc;
    }

    /**
     * The caller owns the returned document and must close it. The result is null when the reader
     * is missing, the load fails or there are no pages.
     */
    public static Document openFromProvider(DocumentSession provider, int pageIndex) throws IOException {
        OpenParams cfg = new OpenParams(provider, pageIndex);
        return open(cfg, null);
    }

    /**
     * handle must not be null because hasUri is called on it before anything else; the null-result
     * rules are the same as openFromProvider.
     */
    public static Document openFile(LocalFileHandle handle, Context context) throws IOException {
        if (handle.hasUri() && context == null)
            throw new IllegalArgumentException("Needs a context to read from a uri");
        OpenParams cfg = new OpenParams(handle);
        return open(cfg, context);
    }

    private static byte[] encodeString(String encoding, String str) {
        // Adds a terminating NUL for the native side, so "a.pdf" becomes six UTF-8 bytes.
        return (str + '\0').getBytes(Charset.forName(encoding));
    }

    private static native boolean loadDocument(long nativePeer, long fileLen, byte[] path);

    /**
     * Constant names must spell the native layout name exactly, because initialize selects them
     * with valueOf.
     */
    public enum PageLayout {
        /* Default value; display one page at a time */
        SinglePage,
        /* Display the pages in one column */
        OneColumn,
        /* Display the pages in two columns, with odd-numbered pages on the left */
        TwoColumnLeft,
        /* Display the pages in two columns, with odd-numbered pages on the right */
        TwoColumnRight,
        /* Display the pages two at a time, with odd-numbered pages on the left */
        TwoPageLeft,
        /* Display the pages two at a time, with odd-numbered pages on the right */
        TwoPageRight,
    }


    /**
     * Owns both the descriptor and the channel made from it. close tries each one and ignores its
     * IOException, so a failure closing the channel still lets the descriptor close.
     */
    static class FileSource {
        ParcelFileDescriptor descriptor;
        FileChannel channel;

        FileSource(ParcelFileDescriptor descriptor, FileChannel channel) {
            this.descriptor = descriptor;
            this.channel = channel;
        }

        static FileSource open(Context context, Uri uri) throws FileNotFoundException {
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
            FileInputStream inputStream = new FileInputStream(pfd.getFileDescriptor());
            FileChannel channel = inputStream.getChannel();
            return new FileSource(pfd, channel);
        }

        void close() {
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException e) {
                }
            }
            if (descriptor != null) {
                try {
                    descriptor.close();
                } catch (IOException e) {
                }
            }
        }

        /**
         * A positional read leaves the channel's own position unchanged. It returns the number of
         * bytes read, or -1 when position is at or past the end of the file.
         */
        int read(ByteBuffer buffer, long position) throws IOException {
            return channel.read(buffer, position);
        }
    }

    native private static void registerMethods(Method method);

    static {
        // Renaming readBlock or changing its parameter types makes getDeclaredMethod fail, and the
        // class then can't load at all.
        try {
            registerMethods(Document.class.getDeclaredMethod("readBlock", ByteBuffer.class, long.class));
        } catch (NoSuchMethodException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    // Called from native code to read document bytes.
    private int readBlock(ByteBuffer buffer, long position) {
        // Every failure is logged and turned into -1 rather than thrown. In the provider branch
        // the reader's long count is passed on only when it fits in an int.
        if (provider != null) {
            try {
                long length = contentReader.readIntoBuffer(buffer, position);
                if (length < Integer.MIN_VALUE || Integer.MAX_VALUE < length) {
                    Log.e("fpdfemb.Document", "Too many bytes read: " + length);
                    return -1;
                }
                return (int) length;
            } catch (Throwable e) {
                Log.e("fpdfemb.Document", String.format(Locale.ENGLISH, "readBlock(%s, %s) failed.", buffer, position), e);
                return -1;
            }
        } else {
            try {
                return fileSource.read(buffer, position);
            } catch (Exception e) {
                Log.e("fpdfemb.Document", String.format(Locale.ENGLISH, "readBlock(%s, %s) failed.", buffer, position), e);
                return -1;
            }
        }
    }

    /**
     * Exactly one of provider and handle is set, depending on which constructor is used;
     * initialize branches on provider being non-null.
     */
    private static class OpenParams {
        DocumentSession provider;
        int pageIndex;
        LocalFileHandle handle;

        OpenParams(DocumentSession provider, int pageIndex) {
            this.provider = provider;
            this.pageIndex = pageIndex;
        }

        OpenParams(LocalFileHandle handle) {
            this.handle = handle;
        }
    }

    private static native String getLinkURI(long nativePeer, long linkPeer);

    private static native int getDestPageIndex(long nativePeer, long linkPeer);

    private static native long bookmarkGetFirstChild(long nativePeer, long bookmarkPeer);

    private static native String bookmarkGetTitle(long bookmarkPeer);

    private static native long bookmarkGetNextSibling(long nativePeer, long bookmarkPeer);

    private static native int bookmarkGetPage(long nativePeer, long bookmarkPeer);

    /**
     * Walks the outline depth-first: each entry, then its children at level + 1, then its next
     * sibling at the same level. Outline A (with child A1) followed by B yields A/0, A1/1, B/0. An
     * entry with a null title or negative page stops the walk at that point, dropping its children
     * and every later sibling. Recursion depth grows with the number of siblings as well as with
     * nesting.
     */
    private void collectBookmarks(List<Bookmark> list, long bookmarkPeer, int level) {
        if (bookmarkPeer == 0)
            return;
        Bookmark bookmark = new Bookmark();
        bookmark.level = level;
        bookmark.title = bookmarkGetTitle(bookmarkPeer);
        if (bookmark.title == null) {
            return;
        }
        bookmark.pageIndex = bookmarkGetPage(nativePeer, bookmarkPeer);
        if (bookmark.pageIndex < 0) {
            return;
        }
        list.add(bookmark);
        collectBookmarks(list, bookmarkGetFirstChild(nativePeer, bookmarkPeer), level + 1);
        collectBookmarks(list, bookmarkGetNextSibling(nativePeer, bookmarkPeer), level);
    }

    public List<Bookmark> getBookmarks() {
        if (nativePeer == 0)
            throw new IllegalStateException("Already closed.");
        ArrayList<Bookmark> bookmarks = new ArrayList<>();
        // Passing 0 as the bookmark peer asks for the first top-level entry.
        collectBookmarks(bookmarks, bookmarkGetFirstChild(nativePeer, 0), 0);
        return bookmarks;
    }

    /**
     * Safe to call more than once, because each step checks for null or 0. The nested finally
     * blocks make page eviction, peer destruction and the field resets run even if releasing the
     * reader or file source throws.
     */
    @Override
    public void close() {
        try {
            if (this.provider != null && this.contentReader != null)
                this.provider.closeReader(this.pageIndex);
            if (fileSource != null)
                fileSource.close();
        } finally {
            try {
                if (pageCache != null)
                    pageCache.evictAll();
                if (nativePeer != 0)
                    destroyNativePeer(nativePeer);
            } finally {
                contentReader = null;
                provider = null;
                nativePeer = 0;
                fileSource = null;
            }
        }
    }

    /**
     * linkPeer is a value from Page.getLinkAt. A non-empty URI takes precedence over a destination
     * page, and the result is null when the link has neither.
     */
    public LinkTarget getLinkTarget(long linkPeer) {
        if (linkPeer == 0)
            return null;
        String uri = getLinkURI(nativePeer, linkPeer);
        if (uri != null && !uri.isEmpty()) {
            return new LinkTarget(uri);
        }
        int pageIndex = getDestPageIndex(nativePeer, linkPeer);
        if (pageIndex >= 0) {
            return new LinkTarget(pageIndex);
        }
        return null;
    }


    /**
     * Never loads a page: returns null if the index isn't cached, and a hit counts as recent use
     * for LRU order.
     */
    public Page getCachedPage(int index) {
        return (Page) pageCache.get(index);
    }


    public int getPageCount() {
        return pageCount;
    }

    public PageLayout getPageLayout() {
        return pageLayout;
    }

    public String getTitle() {
        return title;
    }

    public boolean isRightToLeft() { return rightToLeft; }

    /**
     * Get handle to PDF page.
     *
     * @param index zero origin page index.
     */

    public synchronized Page getPage(int index) {
        Page page;

        // The method is synchronized so that two threads asking for the same uncached index don't
        // both load it.
        if (nativePeer == 0)
            throw new IllegalStateException("Already closed.");

        page = (Page) pageCache.get(index);
        if (page != null) {
            return page;
        }
        // The cache now owns the page; its removal by eviction or by close() closes the page's
        // native peer.
        page = Page.open(index, nativePeer);
        pageCache.put(index, page);
        return page;
    }

}
