package jp.co.ralbedor.cypherguardpdf.android;

import android.graphics.Bitmap;
import android.graphics.Rect;

import app.viewer.CallableTask;

/**
 * Redraws pages into an existing bitmap at known rects. shouldRender decides on the worker thread
 * whether to draw, and onDone runs there once all present sides render. onResult runs on the
 * main thread.
 */
class DualPageRenderTask extends PageRenderFragment.RenderTask {
    final PageRenderFragment fragment;
    final Bitmap bitmap;
    final CallableTask shouldRender;
    final CallableTask onDone;
    final CallableTask onResult;
    final int fillColor;
    final int leftIndex;
    final Rect leftRect;
    final Rect rightRect;
    final int rightIndex;

    @Override
    void render() throws Exception {
        this.fragment.renderDualPage(this, this.leftIndex, this.rightIndex, this.leftRect, this.rightRect, this.fillColor, this.bitmap, this.shouldRender, this.onDone);
    }

    @Override
    void onRendered() {
        try {
            if (this.result != null) {
                // Non-null only when drawing happened and the last page drawn rendered.
                this.onResult.call();
            }
        } catch (Throwable th) {
            // Lets checked exceptions from call() leave onRendered unwrapped.
            throw sneakyThrow(th);
        }
    }

    // Rethrows a checked exception without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as is. The return type lets
        // callers write "throw".
        throw (T) thrown;
    }

    DualPageRenderTask(PageRenderFragment pageRenderFragment, int leftIndex, int rightIndex, Rect leftRect, Rect rightRect, int fillColor, Bitmap renderBitmap, CallableTask shouldRender, CallableTask onDone, CallableTask onResult) {
        pageRenderFragment.super();
        this.fragment = pageRenderFragment;
        this.leftIndex = leftIndex;
        this.rightIndex = rightIndex;
        this.leftRect = leftRect;
        this.rightRect = rightRect;
        this.fillColor = fillColor;
        this.bitmap = renderBitmap;
        this.shouldRender = shouldRender;
        this.onDone = onDone;
        this.onResult = onResult;
    }
}
