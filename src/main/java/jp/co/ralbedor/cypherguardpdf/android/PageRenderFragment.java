/*
 * Holds an open document, draws its pages into bitmaps on one background thread, and answers link
 * hit tests against what it last drew. Every document call goes through a single-thread executor:
 * outline loading, page renders, link lookups and the final close. They therefore run one at a
 * time, in the order they were submitted. Render requests arrive through startRenderTask and
 * startDualTask as RenderTask subclasses, which are tracked in pendingTasks and cancelled together
 * on onStop. The epoch counter, bumped on each onStop, makes tasks started earlier drop their
 * main-thread result. Renders record page rects and sizes in concurrent maps, which the findLink
 * methods read to turn view coordinates into page coordinates before asking the worker for a link.
 */
package jp.co.ralbedor.cypherguardpdf.android;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;

import app.viewer.AndroidUtils;
import app.viewer.BitmapCallback;
import app.viewer.CallableTask;
import app.viewer.TypeUtils;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import session.DocumentSession;
import link.LinkTarget;
import jp.co.ralbedor.cypherguardpdf.android.fpdfemb.Canceller;
import jp.co.ralbedor.cypherguardpdf.android.fpdfemb.Document;
import jp.co.ralbedor.cypherguardpdf.android.fpdfemb.Page;

public class PageRenderFragment extends Fragment {
    private PdfActivity activity;
    /**
     * Incremented on every onStop. Each task copies it when it starts and delivers its result only
     * if the value is still equal.
     */
    private int epoch;
    /**
     * The single worker thread. It is created in onCreate only when a document is present and
     * stays null otherwise.
     */
    private ExecutorService executor;
    protected Document document;
    /**
     * The rect and size maps hold the geometry of the last render, keyed by page index. The link
     * lookups below read them on the main thread to map touches onto pages.
     */
    private Map leftPageRects = new ConcurrentHashMap();
    /**
     * Pixel size of each single page, written by renderSinglePage unless skipCache is set.
     * findLinkInCenteredPage needs an entry here to hit-test.
     */
    private Map pageSizes = new ConcurrentHashMap();
    /**
     * The last loaded outline, kept so that an activity attached later still receives it.
     */
    private List outline;
    /**
     * Tasks that have started and have not yet delivered or been cancelled. cancelAllTasks empties
     * it newest first.
     */
    private Deque pendingTasks = new ArrayDeque();
    /**
     * White paint drawn under each page rect before the page renders, so each page's area starts
     * white whatever fillColor surrounds it.
     */
    private Paint paint;
    private Page[] openPages = new Page[2];
    protected DocumentSession session;
    /**
     * Right-side counterpart of leftPageRects, filled by renderPagePair unless skipCache is set.
     */
    private Map rightPageRects = new ConcurrentHashMap();

    /**
     * This is the only path that sets the document and session; the no-argument constructor leaves
     * both null.
     */
    public static PageRenderFragment create(DocumentSession documentSession, Document doc) {
        PageRenderFragment pageRenderFragment = new PageRenderFragment();
        pageRenderFragment.session = documentSession;
        pageRenderFragment.document = doc;
        return pageRenderFragment;
    }

    public PageRenderFragment() {
        // A retained instance survives activity recreation, keeping the executor, document and
        // recorded geometry, while onAttach binds it to each new activity.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity hostActivity) {
        super.onAttach(hostActivity);
        // Null unless the host is a PdfActivity; in that case nothing is registered and no outline
        // is pushed.
        this.activity = TypeUtils.castOrNull(PdfActivity.class, hostActivity);
        if (this.activity != null) {
            this.activity.setWorker(this);
            // An outline that loaded while no activity was attached is handed to the new activity
            // here.
            if (this.outline != null) {
                this.activity.setOutline(this.outline);
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // A fragment built without create() has no document. It removes itself and never creates
        // the executor, so onDestroy sees a null executor and only calls super.
        if (this.document == null) {
            getFragmentManager().beginTransaction().remove(this).commit();
            return;
        }
        this.executor = Executors.newSingleThreadExecutor();
        this.paint = new Paint();
        this.paint.setColor(Color.WHITE);
        // This is queued first on the single worker, so the outline loads before any render
        // submitted afterwards.
        new OutlineLoader(this).executeOnExecutor(this.executor, new Void[0]);
    }

    @Override
    public void onDetach() {
        if (this.activity != null) {
            this.activity.clearWorker();
            this.activity = null;
        }
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        if (this.executor == null) {
            super.onDestroy();
            return;
        }
        // Cleanup is queued on the worker instead of run here, so every task already queued
        // finishes before the pages, document and session are closed.
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                // The nested finally blocks make each later step run even if an earlier one
                // throws: pages first, then the document, then the session.
                try {
                    for (Page page : openPages) {
                        if (page != null) {
                            page.close();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    openPages = null;
                    try {
                        document.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        document = null;
                        try {
                            if (session != null) {
                                session.release();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            session = null;
                        }
                    }
                }
            }
        });
        // shutdown still lets the queued cleanup run but refuses new work. After this, onWorker's
        // submit is rejected and onWorker returns null.
        this.executor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // The epoch is bumped before cancelling. A task whose onPostExecute is already pending
        // therefore finds its generation stale and drops its result.
        this.epoch++;
        cancelAllTasks();
        super.onStop();
    }

    final void setOutline(List outline) {
        // A null outline is ignored and leaves any earlier one in place.
        if (outline != null) {
            this.outline = outline;
            if (this.activity != null) {
                this.activity.setOutline(outline);
            }
        }
    }

    private Page getPage(int index) {
        // An index of -1 marks an empty side of a spread and yields no page.
        return index == -1 ? null : this.document.getPage(index);
    }

    private boolean renderSinglePage(RenderTask task, int index, Point area, int margin, AtomicReference bitmapRef, boolean skipCache) {
        Page page = this.document.getPage(index);
        if (page == null) {
            return false;
        }
        // When skipCache is false, the pixel size is recorded for findLinkInCenteredPage. Returns
        // false if the page cannot be fetched or render yields null.
        Bitmap bitmap = obtainBitmap(clampToAspect(area, page.getSize(), margin), bitmapRef);
        if (!skipCache) {
            this.pageSizes.put(index, new Point(bitmap.getWidth(), bitmap.getHeight()));
        }
        // Erased white again here because a newly created bitmap from obtainBitmap starts
        // transparent.
        bitmap.eraseColor(Color.WHITE);
        task.result = page.render(bitmap, null, task.canceller);
        return task.result != null;
    }

    /**
     * Draws a two-page spread into one bitmap. With one side at -1, the present page still gets
     * its own slot in a spread sized as if that page appeared twice, and the other slot stays
     * fillColor. On success, task.result holds the last page render's output.
     */
    private boolean renderPagePair(RenderTask task, int leftIndex, int rightIndex, Point area, int gap, int fillColor, AtomicReference bitmapRef, AtomicReference rectsRef, boolean skipCache) {
        Page leftPage = getPage(leftIndex);
        Page rightPage = getPage(rightIndex);
        // With both sides empty nothing is drawn, and runRender does not call onBitmapReady.
        if (leftPage == null && rightPage == null) {
            return false;
        }
        Point spreadSize = layoutSpread(area, leftPage, rightPage, gap, rectsRef);
        Bitmap bitmap = obtainBitmap(spreadSize, bitmapRef);
        Canvas canvas = new Canvas(bitmap);
        // fillColor covers the gap and the bands above and below a shorter page; the white rects
        // drawn next mark each page's own area.
        bitmap.eraseColor(fillColor);
        if (leftPage != null) {
            Rect leftRect = ((Rect[]) rectsRef.get())[0];
            canvas.drawRect(leftRect, this.paint);
            if (!skipCache) {
                this.leftPageRects.put(leftIndex, leftRect);
            }
            // The left page is rendered before the right. A null left result returns before the
            // right rect is drawn or recorded.
            task.result = leftPage.render(bitmap, leftRect, task.canceller);
            if (task.result == null) {
                return false;
            }
        }
        if (rightPage != null) {
            Rect rightRect = ((Rect[]) rectsRef.get())[1];
            canvas.drawRect(rightRect, this.paint);
            if (!skipCache) {
                this.rightPageRects.put(rightIndex, rightRect);
            }
            task.result = rightPage.render(bitmap, rightRect, task.canceller);
            if (task.result == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lays out a spread and returns its bitmap size, storing the left and right rects in rectsRef
     * as a two-element array. A missing page borrows the other page's size.
     */
    private static Point layoutSpread(Point area, Page leftPage, Page rightPage, int gap, AtomicReference rectsRef) {
        PointF leftSize = (leftPage == null ? rightPage : leftPage).getSize();
        if (rightPage == null) {
            rightPage = leftPage;
        }
        PointF rightSize = rightPage.getSize();
        PointF spreadSize = new PointF(leftSize.x + rightSize.x, Math.max(leftSize.y, rightSize.y));
        // Example: two 600x800 pages, area 1000x700, gap 10. The 1200x800 spread fits to 970x647
        // and is widened to 980. The left rect is 0..485 and the right rect is 495..980, both 647
        // tall.
        Point fitted = clampToAspect(new Point(area.x - gap, area.y), spreadSize, gap);
        fitted.x += gap;
        // leftWidth scales the left page by the same factor as the whole spread. The right rect
        // takes whatever width remains after the gap, so any rounding falls on the right page.
        int leftWidth = AndroidUtils.roundToInt((((float) (fitted.x - gap)) / spreadSize.x) * leftSize.x);
        rectsRef.set(new Rect[]{centerVertically(new Rect(0, 0, leftWidth, fitted.y), spreadSize.y, leftSize.y, fitted.y), centerVertically(new Rect(gap + leftWidth, 0, fitted.x, fitted.y), spreadSize.y, rightSize.y, fitted.y)});
        return fitted;
    }

    private static Rect centerVertically(Rect rect, float fullHeight, float pageHeight, int pixelHeight) {
        // Only the shorter page gets an inset. Example: left 600x800 and right 600x600 at 647 px
        // tall give the right page about 647/800*200/2 ≈ 81 px off its top and bottom, while the
        // left page keeps the full 0..647.
        if (pageHeight < fullHeight) {
            int inset = AndroidUtils.roundToInt((((float) pixelHeight) / fullHeight) * (fullHeight - pageHeight) / 2.0f);
            if (inset > 0) {
                rect.top += inset;
                rect.bottom -= inset;
            }
        }
        return rect;
    }

    // Fits the page aspect ratio into the area; sizes within 2px of the area snap to it.
    private static Point clampToAspect(Point area, PointF pageSize, int margin) {
        // The margin comes off both sides of the width only; the height is used in full.
        Point available = new Point(area.x - (margin * 2), area.y);
        int fitWidth = AndroidUtils.roundToInt((((float) available.y) / pageSize.y) * pageSize.x);
        int fitHeight = AndroidUtils.roundToInt((((float) available.x) / pageSize.x) * pageSize.y);
        // Snapping example: with an available width of 970, a fitWidth of 971 becomes 970. The
        // page is then no longer judged too wide, and the result is the whole 970-wide area.
        if (Math.abs(fitWidth - available.x) <= 2) {
            fitWidth = available.x;
        }
        if (Math.abs(fitHeight - available.y) <= 2) {
            fitHeight = available.y;
        }
        boolean tooWide = fitWidth > available.x;
        boolean tooTall = fitHeight > available.y;
        // When at most one dimension overflows, the overflowing one is pinned to the area and the
        // other keeps its fitted value. For example, a 600x800 page in 500x700 gives fitWidth 525
        // > 500, so the result is 500x667. When neither overflows, the result is fitWidth by the
        // full height.
        if (!tooWide || !tooTall) {
            return tooWide ? new Point(available.x, fitHeight) : new Point(fitWidth, available.y);
        }
        // When both dimensions overflow, the whole available area is used.
        return new Point(available);
    }

    /**
     * Runs on the worker thread. A non-null bitmap from cachedBitmap skips rendering. Otherwise
     * equal indexes render one page, with gap used as that page's margin, and different indexes
     * render a spread. onBitmapReady is called only when a bitmap comes out.
     */
    final void runRender(RenderTask task, int leftIndex, int rightIndex, Point area, int gap, int fillColor, boolean skipCache, AtomicReference bitmapRef, AtomicReference rectsRef, CallableTask cachedBitmap, BitmapCallback onBitmapReady) throws Exception {
        task.result = cachedBitmap.call();
        if (task.result != null) {
            onBitmapReady.onBitmap((Bitmap) task.result);
        } else if (leftIndex == rightIndex ? renderSinglePage(task, leftIndex, area, gap, bitmapRef, skipCache) : renderPagePair(task, leftIndex, rightIndex, area, gap, fillColor, bitmapRef, rectsRef, skipCache)) {
            onBitmapReady.onBitmap((Bitmap) task.result);
        }
    }

    final void renderDualPage(RenderTask task, int leftIndex, int rightIndex, Rect leftRect, Rect rightRect, int fillColor, Bitmap bitmap, CallableTask shouldRender, CallableTask onDone) throws Exception {
        // shouldRender is evaluated on the worker just before drawing, so the decision reflects
        // state at the moment the worker reaches this task.
        if ((Boolean) shouldRender.call()) {
            bitmap.eraseColor(fillColor);
            Canvas canvas = new Canvas(bitmap);
            // A side with index -1 is skipped. A side whose draw fails returns without calling
            // onDone, so onDone runs only when every present side has rendered.
            if (!(leftIndex == -1 || drawPage(task, leftIndex, leftRect, bitmap, canvas, 0)) || !(rightIndex == -1 || drawPage(task, rightIndex, rightRect, bitmap, canvas, 1))) {
                return;
            }
            onDone.call();
        }
    }

    /**
     * Draws only through document.getCachedPage; a null from it fails the draw without rendering.
     */
    private boolean drawPage(RenderTask task, int index, Rect rect, Bitmap bitmap, Canvas canvas, int slot) {
        canvas.drawRect(rect, this.paint);
        Page page = this.document.getCachedPage(index);
        if (page == null) {
            return false;
        }
        task.result = page.render(bitmap, rect, task.canceller);
        return task.result != null;
    }

    void cancelAllTasks() {
        // Tasks join and leave pendingTasks in their main-thread callbacks. cancel(false) does not
        // interrupt the thread, so Canceller.cancel is what stops a render in progress.
        while (!this.pendingTasks.isEmpty()) {
            ((RenderTask) this.pendingTasks.removeLast()).cancelTask();
        }
    }

    /**
     * Returns the link handle at a point given in pixels of a page drawn at width x height. A
     * result of 0 means no link, no cached page or a failed lookup. The caller is blocked until
     * the worker reaches this lookup, behind any renders already queued.
     */
    private long findLinkHandle(final int index, final int x, final int y, final int width, final int height) {
        Long handle = onWorker(new Callable<Long>() {
            @Override
            public Long call() {
                Page page = document.getCachedPage(index);
                if (page == null) {
                    return 0L;
                }
                return page.getLinkAt(x, y, width, height);
            }
        });
        // A null from onWorker maps to 0, the same as no link.
        return handle == null ? 0 : handle;
    }

    private LinkTarget linkTarget(final long handle) {
        return onWorker(new Callable<LinkTarget>() {
            @Override
            public LinkTarget call() {
                return document.getLinkTarget(handle);
            }
        });
    }

    /**
     * Runs a lookup on the worker thread, which serializes every Document call, and waits for it.
     * Null once the worker has shut down or the lookup failed.
     */
    private <T> T onWorker(Callable<T> lookup) {
        try {
            return this.executor.submit(lookup).get();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Hit-tests a spread, assuming it is centred in the view with a 4 dp gap and sized by the
     * rects from the last recorded spread render. The right index is the first parameter.
     */
    public LinkTarget findLinkInSpread(int rightIndex, int leftIndex, float x, float y, int viewWidth, int viewHeight) {
        Rect rightRect;
        // If a page was never recorded on its own side, the other side's rect stands in for its
        // size. If neither is recorded, the lookup returns null.
        if (this.rightPageRects.containsKey(rightIndex)) {
            rightRect = (Rect) this.rightPageRects.get(rightIndex);
        } else {
            rightRect = (Rect) this.leftPageRects.get(leftIndex);
        }
        Rect leftRect;
        if (this.leftPageRects.containsKey(leftIndex)) {
            leftRect = (Rect) this.leftPageRects.get(leftIndex);
        } else {
            leftRect = (Rect) this.rightPageRects.get(rightIndex);
        }
        if (rightRect == null || leftRect == null) {
            return null;
        }
        int touchX = (int) x;
        int touchY = (int) y;
        int leftWidth = leftRect.width();
        int rightWidth = rightRect.width();
        int leftHeight = leftRect.height();
        int rightHeight = rightRect.height();
        // Offsets are rebuilt from the view size rather than taken from the stored rect positions.
        // Example: a view 1000 wide with rects 485 and 485 and a gap of 8 px gives left 11, so a
        // touch at x 600 lands on the right page at 600-(11+485+8)=96.
        int top = (viewHeight - leftHeight) / 2;
        int gap = AndroidUtils.dpToPx(4.0f, getActivity());
        int left = (viewWidth - (leftWidth + gap + rightWidth)) / 2;
        long handle;
        // A touch on the right half of the view hits the right page, which is centred on its own
        // height.
        if (viewWidth / 2 < touchX) {
            handle = findLinkHandle(rightIndex, touchX - (left + leftWidth + gap), touchY - (viewHeight - rightHeight) / 2, rightWidth, rightHeight);
        } else {
            handle = findLinkHandle(leftIndex, touchX - left, touchY - top, leftWidth, leftHeight);
        }
        if (handle == 0L) {
            return null;
        }
        return linkTarget(handle);
    }

    /**
     * The touch is passed through unchanged, so the page is assumed to fill width x height
     * starting at the view's origin.
     */
    public LinkTarget findLink(int index, float x, float y, int width, int height) {
        long handle = findLinkHandle(index, (int) x, (int) y, width, height);
        if (handle == 0L) {
            return null;
        }
        return linkTarget(handle);
    }

    public LinkTarget findLinkInCenteredPage(int index, float x, float y, int viewWidth, int viewHeight) {
        // Only single pages rendered without skipCache have an entry here.
        if (this.pageSizes.get(index) == null) {
            return null;
        }
        Point size = (Point) this.pageSizes.get(index);
        // Example: a view of 1080x1920 and a page of 1000x1332 place the page at 40,294, so a
        // touch at 540,960 queries the point 500,666.
        int left = (viewWidth - size.x) / 2;
        int top = (viewHeight - size.y) / 2;
        long handle = findLinkHandle(index, (int) x - left, (int) y - top, size.x, size.y);
        if (handle == 0L) {
            return null;
        }
        return linkTarget(handle);
    }

    void startRenderTask(int leftIndex, int rightIndex, Point area, int gap, int fillColor, boolean skipCache, AtomicReference bitmapRef, AtomicReference rectsRef, CallableTask cachedBitmap, BitmapCallback onBitmapReady, BitmapCallback onResult) {
        // Both start methods queue behind all earlier work on the single worker. AsyncTask runs
        // onPreExecute at once on the calling thread, which registers the task in pendingTasks.
        new SpreadRenderTask(this, leftIndex, rightIndex, area, gap, fillColor, skipCache, bitmapRef, rectsRef, cachedBitmap, onBitmapReady, onResult).executeOnExecutor(this.executor, new Void[0]);
    }

    void startDualTask(int leftIndex, int rightIndex, Rect leftRect, Rect rightRect, int fillColor, Bitmap bitmap, CallableTask shouldRender, CallableTask onDone, CallableTask onResult) {
        new DualPageRenderTask(this, leftIndex, rightIndex, leftRect, rightRect, fillColor, bitmap, shouldRender, onDone, onResult).executeOnExecutor(this.executor, new Void[0]);
    }

    /**
     * Reuses the bitmap in bitmapRef only when its size matches exactly; otherwise a new ARGB_8888
     * bitmap replaces the reference.
     */
    private static Bitmap obtainBitmap(Point size, AtomicReference bitmapRef) {
        Bitmap bitmap = (Bitmap) bitmapRef.get();
        if (bitmap != null && bitmap.getWidth() == size.x && bitmap.getHeight() == size.y) {
            bitmap.eraseColor(Color.WHITE);
            return bitmap;
        }
        Bitmap created = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
        bitmapRef.set(created);
        return created;
    }

    /**
     * Base for worker renders: subclasses draw in render and deliver on the main thread in
     * onRendered, keeping their output in result.
     */
    abstract class RenderTask extends AsyncTask {
        /**
         * The value of epoch copied when the task starts.
         */
        int generation;
        /**
         * Created per task in onPreExecute and closed when the task leaves pendingTasks.
         */
        Canceller canceller;
        /**
         * The last value produced on the worker, either a cached bitmap or a page render's return.
         * It is null after a failed render.
         */
        Object result;

        abstract void onRendered();

        abstract void render() throws Exception;

        RenderTask() {
        }

        void cancelTask() {
            cancel(false);
            this.canceller.cancel();
        }

        @Override
        protected void onPreExecute() {
            this.generation = PageRenderFragment.this.epoch;
            PageRenderFragment.this.pendingTasks.addLast(this);
            this.canceller = new Canceller();
        }

        /**
         * Any Exception from render becomes the task's value instead of being thrown, so
         * onPostExecute receives either null or the failure.
         */
        protected final Exception runBackground(Void... params) {
            try {
                render();
                return null;
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runBackground((Void[]) params);
        }

        /**
         * AsyncTask calls this instead of onPostExecute for a cancelled task, so the task is
         * released without delivering anything.
         */
        @Override
        protected void onCancelled() {
            releaseTask();
        }

        private void releaseTask() {
            try {
                // Removal from pendingTasks sits in finally, so it happens even if closing the
                // canceller throws.
                this.canceller.close();
            } finally {
                PageRenderFragment.this.pendingTasks.remove(this);
            }
        }

        @Override
        protected void onPostExecute(Object outcome) {
            deliver((Exception) outcome);
        }

        protected void deliver(Exception error) {
            releaseTask();
            // Results of tasks started before the last onStop are dropped.
            if (PageRenderFragment.this.epoch == this.generation) {
                // Failures are only printed, and onRendered is not called.
                if (error != null) {
                    error.printStackTrace();
                    return;
                }
                onRendered();
            }
        }
    }
}
