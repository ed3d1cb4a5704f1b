/*
 * Carries one render request from startRenderTask to the worker. render forwards every field to
 * PageRenderFragment.runRender, which fills result, and onRendered hands that result to onResult
 * after deliver's epoch check. bitmapRef and rectsRef are shared with the caller, so a bitmap of
 * equal size is reused across requests and the caller can read the spread rects afterwards.
 */
package jp.co.ralbedor.cypherguardpdf.android;

import android.graphics.Bitmap;
import android.graphics.Point;

import app.viewer.BitmapCallback;
import app.viewer.CallableTask;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Renders one page or a spread into bitmapRef. onBitmapReady receives the bitmap on the worker thread,
 * cached or fresh; onResult receives it on the main thread only if no onStop happened since the
 * task started.
 */
class SpreadRenderTask extends PageRenderFragment.RenderTask {
    final PageRenderFragment fragment;
    final AtomicReference bitmapRef;
    final BitmapCallback onBitmapReady;
    /**
     * Called first on the worker; a non-null bitmap from it skips rendering entirely.
     */
    final CallableTask cachedBitmap;
    final int fillColor;
    final int gap;
    final int leftIndex;
    final BitmapCallback onResult;
    /**
     * Filled with the left and right rects only when a spread is rendered; single pages leave it
     * unchanged.
     */
    final AtomicReference rectsRef;
    final int rightIndex;
    final Point size;
    /**
     * When true, this render's geometry is kept out of the fragment's link hit-test maps.
     */
    final boolean skipCache;

    SpreadRenderTask(PageRenderFragment pageRenderFragment, int leftIndex, int rightIndex, Point size, int gap, int fillColor, boolean skipCache, AtomicReference bitmapRef, AtomicReference rectsRef, CallableTask cachedBitmap, BitmapCallback onBitmapReady, BitmapCallback onResult) {
        pageRenderFragment.super();
        this.fragment = pageRenderFragment;
        this.leftIndex = leftIndex;
        this.rightIndex = rightIndex;
        this.size = size;
        this.gap = gap;
        this.fillColor = fillColor;
        this.skipCache = skipCache;
        this.bitmapRef = bitmapRef;
        this.rectsRef = rectsRef;
        this.cachedBitmap = cachedBitmap;
        this.onBitmapReady = onBitmapReady;
        this.onResult = onResult;
    }

    @Override
    void render() throws Exception {
        this.fragment.runRender(this, this.leftIndex, this.rightIndex, this.size, this.gap, this.fillColor, this.skipCache, this.bitmapRef, this.rectsRef, this.cachedBitmap, this.onBitmapReady);
    }

    @Override
    void onRendered() {
        // result is null when the render failed or produced nothing, and then onResult is not
        // called.
        if (this.result != null) {
            this.onResult.onBitmap((Bitmap) this.result);
        }
    }
}
