/*
 * Wraps one page loaded natively from a document peer, reading its size and bounding box once when
 * opened. It renders into a bitmap region with a cancel token and hit-tests rectangles for link
 * peers that Document.getLinkTarget resolves. open returns null when loading fails and closes the
 * partly built page if init throws. After close the peer is 0, and render and getLinkAt throw
 * IllegalStateException.
 */
package jp.co.ralbedor.cypherguardpdf.android.fpdfemb;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.Closeable;

public class Page implements Closeable {
    long nativePeer;
    protected int pageIndex;
    private RectF bounds;
    private PointF size;

    private Page() {

    }

    private static native long loadPage(int index, long fpdfDocNativePeer);

    private static native boolean render(long nativePeer, Bitmap dest, int dstX, int dstY, int renderWidth, int renderHeight, long cancellerNativePeer);

    private static native void getSize(long pageNativePeer, float[] buf);

    private static native void getBBox(long pageNativePeer, float[] buf);

    private static native long getHyperLinkNativePeer(long pageNativePeer, int x, int y, int w, int h);

    private static native void destroyNativePeer(long nativePeer);

    /**
     * One four-float buffer is reused. getSize fills the first two slots with width and height,
     * then getBBox fills all four in the left, top, right, bottom order that the RectF constructor
     * takes.
     */
    private boolean init(int pageIndex, long fpdfDocNativePeer) {
        this.pageIndex = pageIndex;
        nativePeer = loadPage(pageIndex, fpdfDocNativePeer);
        if (nativePeer == 0) {
            return false;
        }
        float[] buf = new float[4];
        getSize(nativePeer, buf);
        size = new PointF(buf[0], buf[1]);
        getBBox(nativePeer, buf);
        bounds = new RectF(buf[0], buf[1], buf[2], buf[3]);
        return true;
    }

    /**
     * Package-private, so only Document creates pages, passing its own native peer.
     */
    static Page open(int index, long fpdfDocNativePeer) {
        Page page = new Page();
        boolean success;
        try {
            success = page.init(index, fpdfDocNativePeer);
        } catch (Throwable e) {
            page.close();
            throw e;
        }
        if (!success) {
            page.close();
            return null;
        }
        return page;
    }

    public long getLinkAt(int x, int y, int w, int h) {
        if (nativePeer == 0)
            throw new IllegalStateException("Already closed.");
        return getHyperLinkNativePeer(nativePeer, x, y, w, h);
    }

    public PointF getSize() {
        return size;
    }

    /**
     * Can be called repeatedly; only the first call destroys the native page.
     */
    @Override
    public void close() {
        try {
            if (nativePeer != 0)
                destroyNativePeer(nativePeer);
        } finally {
            nativePeer = 0;
        }
    }

    /**
     * @return 成功すれば destBitmap が返ります。失敗すれば nullが返ります。
     */
    public Bitmap render(Bitmap destBitmap, Rect targetRect, Canceller cancellerData) {
        if (nativePeer == 0)
            throw new IllegalStateException("Already closed.");
        int x, y, w, h;
        // With no rect, the whole bitmap is the target, so an 800x600 bitmap gives 0, 0, 800, 600.
        // Otherwise Rect(100, 50, 300, 250) gives x=100, y=50, w=200, h=200.
        if (targetRect == null) {
            x = 0;
            y = 0;
            w = destBitmap.getWidth();
            h = destBitmap.getHeight();
        } else {
            x = targetRect.left;
            y = targetRect.top;
            w = targetRect.width();
            h = targetRect.height();
        }
        // cancellerData must not be null, because its native peer is read here.
        if (!render(nativePeer, destBitmap, x, y, w, h, cancellerData.nativePeer))
            return null;
        return destBitmap;
    }
}
