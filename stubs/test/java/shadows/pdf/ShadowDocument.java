/*
 * Stands in for the PDF engine's document peer by handing work to PDFBox, with every peer
 * (documents, bookmarks, links, and cancel flags from ShadowCanceller) stored under an increasing
 * id in one shared map. A Doc records the ids it creates through own, so destroyNativePeer can
 * drop them and close its PDFBox document. A document loads either from a NUL-terminated UTF-8
 * path or, with no path, by calling the registered readBlock until fileLen bytes are filled, so
 * registerMethods must run before a load without a path. Text goes back NUL-terminated, as
 * UTF-16LE for the title and ASCII for the page layout.
 */
package shadows.pdf;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.ralbedor.cypherguardpdf.android.fpdfemb.Document;

/**
 * Stand-in for the native side of fpdfemb.Document (the PDF engine in libCypherGuardPdf): hands on
 * to Apache PDFBox. A document loads from its path, or else reads its bytes through the Document's
 * own readBlock, the method handed over by registerMethods. Native peers are plain ids into the map
 * below, which ShadowPage and ShadowCanceller share; bookmark and link ids belong to their document
 * and go with it.
 */
@Implements(Document.class)
public class ShadowDocument {
    static final Map<Long, Object> peers = new ConcurrentHashMap<>();
    private static final AtomicLong lastPeer = new AtomicLong();
    private static Method readBlock;

    /** A document peer: the Java object, its PDFBox document and the ids it owns. */
    static class Doc {
        final Document owner;
        PDDocument pdf;
        final List<Long> owned = new ArrayList<>();

        Doc(Document owner) {
            this.owner = owner;
        }

        /** Registers an object that lives as long as this document; 0 stands for null. */
        synchronized long own(Object object) {
            if (object == null) {
                return 0;
            }
            long peer = add(object);
            owned.add(peer);
            return peer;
        }
    }

    static long add(Object object) {
        long peer = lastPeer.incrementAndGet();
        peers.put(peer, object);
        return peer;
    }

    @SuppressWarnings("unchecked")
    static <T> T get(long peer) {
        return (T) peers.get(peer);
    }

    @Implementation
    protected static void registerMethods(Method method) {
        method.setAccessible(true);
        readBlock = method;
    }

    @Implementation
    protected static long createNativePeer(Document thisObj) {
        return add(new Doc(thisObj));
    }

    @Implementation
    protected static void destroyNativePeer(long nativePeer) {
        Doc doc = (Doc) peers.remove(nativePeer);
        synchronized (doc) {
            peers.keySet().removeAll(doc.owned);
            try {
                if (doc.pdf != null) {
                    doc.pdf.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** With no path, reads fileLen bytes through readBlock; false when PDFBox can't load them. */
    @Implementation
    protected static boolean loadDocument(long nativePeer, long fileLen, byte[] path) {
        Doc doc = get(nativePeer);
        try {
            if (path != null) {
                String name = new String(path, StandardCharsets.UTF_8);
                doc.pdf = Loader.loadPDF(new File(name.substring(0, name.indexOf('\0'))));
            } else {
                ByteBuffer buffer = ByteBuffer.allocate((int) fileLen);
                while (buffer.hasRemaining()) {
                    if ((Integer) readBlock.invoke(doc.owner, buffer, (long) buffer.position()) <= 0) {
                        return false;
                    }
                }
                doc.pdf = Loader.loadPDF(buffer.array());
            }
            return true;
        } catch (IOException | ReflectiveOperationException e) {
            return false;
        }
    }

    private static byte[] encode(String text, boolean utf16) {
        return (text + '\0').getBytes(utf16 ? StandardCharsets.UTF_16LE : StandardCharsets.US_ASCII);
    }

    @Implementation
    protected static byte[] getTitle(long nativePeer) {
        String title = ((Doc) get(nativePeer)).pdf.getDocumentInformation().getTitle();
        return encode(title == null ? "" : title, true);
    }

    @Implementation
    protected static byte[] getPageLayout(long nativePeer) {
        String name = ((Doc) get(nativePeer)).pdf.getDocumentCatalog().getCOSObject().getNameAsString(COSName.PAGE_LAYOUT);
        return name == null ? null : encode(name, false);
    }

    @Implementation
    protected static int getPageCount(long nativePeer) {
        return ((Doc) get(nativePeer)).pdf.getNumberOfPages();
    }

    @Implementation
    protected static boolean isRightToLeft(long nativePeer) {
        PDDocumentCatalog catalog = ((Doc) get(nativePeer)).pdf.getDocumentCatalog();
        return catalog.getViewerPreferences() != null && "R2L".equals(catalog.getViewerPreferences().getReadingDirection());
    }

    /** Bookmark peer 0 is the outline root. */
    @Implementation
    protected static long bookmarkGetFirstChild(long nativePeer, long bookmarkPeer) {
        Doc doc = get(nativePeer);
        synchronized (doc) {
            PDOutlineNode node = bookmarkPeer == 0 ? doc.pdf.getDocumentCatalog().getDocumentOutline() : get(bookmarkPeer);
            return node == null ? 0 : doc.own(node.getFirstChild());
        }
    }

    @Implementation
    protected static long bookmarkGetNextSibling(long nativePeer, long bookmarkPeer) {
        Doc doc = get(nativePeer);
        return doc.own(((PDOutlineItem) get(bookmarkPeer)).getNextSibling());
    }

    @Implementation
    protected static String bookmarkGetTitle(long bookmarkPeer) {
        return ((PDOutlineItem) get(bookmarkPeer)).getTitle();
    }

    @Implementation
    protected static int bookmarkGetPage(long nativePeer, long bookmarkPeer) {
        Doc doc = get(nativePeer);
        synchronized (doc) {
            try {
                PDPage page = ((PDOutlineItem) get(bookmarkPeer)).findDestinationPage(doc.pdf);
                return page == null ? -1 : doc.pdf.getPages().indexOf(page);
            } catch (IOException e) {
                return -1;
            }
        }
    }

    @Implementation
    protected static String getLinkURI(long nativePeer, long linkPeer) {
        PDAction action = ((PDAnnotationLink) get(linkPeer)).getAction();
        return action instanceof PDActionURI ? ((PDActionURI) action).getURI() : null;
    }

    /** The link's own destination, else that of its go-to action; -1 for none. */
    @Implementation
    protected static int getDestPageIndex(long nativePeer, long linkPeer) {
        Doc doc = get(nativePeer);
        synchronized (doc) {
            try {
                PDAnnotationLink link = get(linkPeer);
                PDDestination destination = link.getDestination();
                if (destination == null && link.getAction() instanceof PDActionGoTo) {
                    destination = ((PDActionGoTo) link.getAction()).getDestination();
                }
                if (destination instanceof PDNamedDestination) {
                    destination = doc.pdf.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) destination);
                }
                return destination instanceof PDPageDestination ? ((PDPageDestination) destination).retrievePageNumber() : -1;
            } catch (IOException e) {
                return -1;
            }
        }
    }
}
