package shadows.pdf;

import android.graphics.Bitmap;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.ralbedor.cypherguardpdf.android.fpdfemb.Page;

/**
 * Stand-in for the native side of fpdfemb.Page (the PDF engine in libCypherGuardPdf): hands on to
 * Apache PDFBox. Sizes are in points, the box is the crop box (left, top, right, bottom), a render
 * draws the page scaled into a rectangle of the Bitmap (clipped to it) and a Canceller set before
 * or during it makes it fail. Links are hit-tested on the unrotated page.
 */
@Implements(Page.class)
public class ShadowPage {
    /** A page peer: its document and its PDFBox page. */
    static class Pg {
        final ShadowDocument.Doc doc;
        final int index;
        final PDPage page;

        Pg(ShadowDocument.Doc doc, int index) {
            this.doc = doc;
            this.index = index;
            this.page = doc.pdf.getPage(index);
        }
    }

    @Implementation
    protected static long loadPage(int index, long fpdfDocNativePeer) {
        ShadowDocument.Doc doc = ShadowDocument.get(fpdfDocNativePeer);
        synchronized (doc) {
            return index < 0 || index >= doc.pdf.getNumberOfPages() ? 0 : ShadowDocument.add(new Pg(doc, index));
        }
    }

    @Implementation
    protected static void destroyNativePeer(long nativePeer) {
        ShadowDocument.peers.remove(nativePeer);
    }

    /** Width and height as shown, so turned a quarter for a page rotated by 90 or 270 degrees. */
    @Implementation
    protected static void getSize(long pageNativePeer, float[] buf) {
        PDPage page = ((Pg) ShadowDocument.get(pageNativePeer)).page;
        boolean turned = page.getRotation() % 180 != 0;
        buf[0] = turned ? page.getCropBox().getHeight() : page.getCropBox().getWidth();
        buf[1] = turned ? page.getCropBox().getWidth() : page.getCropBox().getHeight();
    }

    @Implementation
    protected static void getBBox(long pageNativePeer, float[] buf) {
        PDRectangle box = ((Pg) ShadowDocument.get(pageNativePeer)).page.getCropBox();
        buf[0] = box.getLowerLeftX();
        buf[1] = box.getUpperRightY();
        buf[2] = box.getUpperRightX();
        buf[3] = box.getLowerLeftY();
    }

    @Implementation
    protected static boolean render(long nativePeer, Bitmap dest, int dstX, int dstY, int renderWidth, int renderHeight, long cancellerNativePeer) {
        Pg pg = ShadowDocument.get(nativePeer);
        AtomicBoolean cancelled = ShadowDocument.get(cancellerNativePeer);
        Rectangle clip = new Rectangle(dstX, dstY, renderWidth, renderHeight).intersection(new Rectangle(dest.getWidth(), dest.getHeight()));
        if (clip.isEmpty()) {
            return !cancelled.get();
        }
        float[] size = new float[2];
        getSize(nativePeer, size);
        BufferedImage image = new BufferedImage(clip.width, clip.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setBackground(Color.WHITE);
        graphics.translate(dstX - clip.x, dstY - clip.y);
        synchronized (pg.doc) {
            if (cancelled.get()) {
                return false;
            }
            try {
                new PDFRenderer(pg.doc.pdf).renderPageToGraphics(pg.index, graphics, renderWidth / size[0], renderHeight / size[1]);
            } catch (IOException e) {
                return false;
            } finally {
                graphics.dispose();
            }
        }
        if (cancelled.get()) {
            return false;
        }
        int[] pixels = image.getRGB(0, 0, clip.width, clip.height, null, 0, clip.width);
        dest.setPixels(pixels, 0, clip.width, clip.x, clip.y, clip.width, clip.height);
        return true;
    }

    /** The link under point (x, y) of a w x h rendering of the page, as a peer of its document; 0 for none. */
    @Implementation
    protected static long getHyperLinkNativePeer(long pageNativePeer, int x, int y, int w, int h) {
        Pg pg = ShadowDocument.get(pageNativePeer);
        PDRectangle box = pg.page.getCropBox();
        float pageX = box.getLowerLeftX() + x * box.getWidth() / w;
        float pageY = box.getUpperRightY() - y * box.getHeight() / h;
        synchronized (pg.doc) {
            try {
                for (PDAnnotation annotation : pg.page.getAnnotations()) {
                    if (annotation instanceof PDAnnotationLink && annotation.getRectangle().contains(pageX, pageY)) {
                        return pg.doc.own(annotation);
                    }
                }
            } catch (IOException e) {
                return 0;
            }
        }
        return 0;
    }
}
