/*
 * Shows a zoomed copy of the current page spread and lets the user pinch, pan, tap and over-scroll
 * it. Showing the view loads the spread's bitmap and page bounds from the activity's current page
 * fragment and starts an identity matrix; hiding it drops all of that. The low-resolution bitmap
 * is drawn through the matrix, and a 6x6 grid of quarter-view tiles is drawn over it at fixed
 * size; each tile is rendered in the background by the render fragment. Panning moves the matrix
 * and the tile offset together, and recenterTiles rotates the grid by whole tiles and asks the
 * activity to schedule rendering. A generation counter, bumped on each visibility change, discards
 * tile results that finish after the content was replaced.
 */
package jp.co.ralbedor.cypherguardpdf.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

import jp.co.ralbedor.cypherguardpdf.android.PdfActivity.FittingMode;

import app.viewer.AndroidUtils;
import app.viewer.CallableTask;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Renders the zoomed PDF page
 */

public class PdfZoomView extends View {

    /**
     * Side length of the square tile grid, giving 36 tiles. Each tile is a quarter of the view on
     * each axis, so the grid spans one tile beyond each edge of the view.
     */
    private static final int RENDER_PLANES = 6;

    /**
     * Outer edge, in pixels past the view border, of the gradient band drawn while over-scrolled.
     * It is also the most the view's own scroll position may reach in onOverScrolled.
     */
    private int edgeSizeLarge;
    private int edgeSizeSmall;
    /**
     * Over-scroll distance past which a released drag asks the activity to change page. At 96dp it
     * lies between the small (88dp) and large (100dp) edge sizes.
     */
    private int overScrollLimit;

    /**
     * Holds the size of one tile. drawTiles also moves it around as the draw target, so only its
     * width and height are meaningful elsewhere.
     */
    private Rect tileRect;
    /**
     * Maps page-bitmap pixels to view pixels. It only ever gets scales and translations, which
     * handlePageTap relies on when it inverts it. It is null while the view is hidden.
     */
    private Matrix matrix;
    /**
     * Bounds of each page inside the spread bitmap. A missing page is an empty rect, not null,
     * because of toRectF.
     */
    private RectF leftPageRect;
    private RectF rightPageRect;
    /**
     * Spread bitmap taken from the current page fragment when the view becomes visible. It is null
     * while hidden.
     */
    private Bitmap pageBitmap;
    private int backgroundColor;
    private PdfActivity activity;
    /**
     * True during a pinch. While it is set, scrolls and taps are swallowed. scaleAt can leave it
     * set after hiding the view at fit size.
     */
    private boolean scaling;

    private Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * The four edge paints draw blue-to-background gradients for the over-scroll band. The right
     * and bottom paints depend on the view size and are rebuilt in onSizeChanged.
     */
    private Paint leftPaint = new Paint();
    private Paint topPaint = new Paint();
    private Paint rightPaint = new Paint();
    private Paint bottomPaint = new Paint();

    /**
     * Tile bitmaps, indexed [row][column]. recenterTiles permutes the references, so a bitmap can
     * move to another cell.
     */
    private Bitmap[][] tiles = new Bitmap[RENDER_PLANES][];
    /**
     * Per-tile ready flags. They are replaced, never cleared, so a render task that still holds an
     * old flag cannot mark a cell of the new grid as ready.
     */
    private AtomicBoolean[][] tileReady = new AtomicBoolean[RENDER_PLANES][];

    private GestureDetectorCompat scrollDetector;
    private GestureDetectorCompat tapDetector;

    /**
     * Offset of the tile grid from its aligned position. Panning adds to it, and recenterTiles
     * takes away whole tiles. Setting it back to zero realigns the grid with the view.
     */
    private PointF scrollOffset;
    /**
     * Cached scroll-bar metrics. A new instance is made on each hide so nothing stale survives.
     */
    private ScrollInfo scrollInfo;
    /**
     * Incremented on every visibility change. renderTile captures it, and tile callbacks act only
     * while it is unchanged.
     */
    private AtomicInteger generation;

//********************************************************************************************************
// Constructor
//********************************************************************************************************

    public PdfZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);

        for (int i = 0; i < RENDER_PLANES; i++) {
            tiles[i] = new Bitmap[RENDER_PLANES];
            tileReady[i] = new AtomicBoolean[RENDER_PLANES];
            for (int j = 0; j < RENDER_PLANES; j++) {
                tileReady[i][j] = new AtomicBoolean(false);
            }
        }

        scrollOffset = new PointF(0, 0);
        scrollInfo = new ScrollInfo();
        generation = new AtomicInteger();
        // The flags and arrays above must exist before init, because the rest of the view indexes
        // them without null checks.
        init(context);
    }

//********************************************************************************************************
// Public Methods
//********************************************************************************************************

    public ScaleGestureDetector.OnScaleGestureListener createScaleListener() {
        // Forwards pinch events to beginScale, handleScale and endScale. onTouchEvent feeds only
        // the tap and scroll detectors, so this listener must be attached to a
        // ScaleGestureDetector for pinching to work.
        return new ScaleGestureDetector.OnScaleGestureListener() {

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                return handleScale(detector);
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return beginScale(detector);
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                endScale(detector);
            }

        };
    }

//********************************************************************************************************
// Private Methods
//********************************************************************************************************

    //----------------------------------------------------------------------------------------------
    // Handle a tap on the page
    //----------------------------------------------------------------------------------------------

    private boolean handlePageTap(float touchX, float touchY) {

        // Returns false when nothing is loaded, so the tap detector reports the tap as consumed.
        if (activity == null) {
            return false;
        }

        if (matrix == null || pageBitmap == null || rightPageRect == null || leftPageRect == null) {
            return false;
        }

        float[] matrixElements = new float[9];
        matrix.getValues(matrixElements);

        float scaleX = matrixElements[Matrix.MSCALE_X];
        float scaleY = matrixElements[Matrix.MSCALE_Y];
        float translateX = matrixElements[Matrix.MTRANS_X];
        float translateY = matrixElements[Matrix.MTRANS_Y];

        // Inverts the scale and translate parts of the matrix to get page-bitmap coordinates. For
        // example, with scale 2 and translation -300, a touch at x=100 maps to (100 + 300) / 2 =
        // 200.
        float pageX = (touchX - translateX) / scaleX;
        float pageY = (touchY - translateY) / scaleY;

        // A single page uses the whole bitmap size as the page size.
        if (!activity.isTwoPage()) {
            int pageNum = activity.getCurrentPageNumber(0);
            return activity.onPageTapAction(pageNum, pageX, pageY, pageBitmap.getWidth(), pageBitmap.getHeight());
        }
        else {
            float leftWidth = leftPageRect.width();
            float leftHeight = leftPageRect.height();

            float rightWidth = rightPageRect.width();
            float rightHeight = rightPageRect.height();

            // This reduces to (rightPageRect.left + rightPageRect.width()) / 2. With a left page at
            // 0..500 and a right page at 500..1000, the result is 500.
            float halfWidth = (leftWidth + rightWidth + (rightPageRect.left - leftPageRect.width())) / 2;
            // The tap x is truncated before it is compared with the spread midpoint.
            boolean tapRight = halfWidth < (int) pageX;

            int pageNum;
            int pageWidth;
            int pageHeight;

            if (tapRight) {
                pageNum = activity.getRightPageIndex();
                pageWidth = (int) rightWidth;
                pageHeight = (int) rightHeight;
                // The subtracted sum equals rightPageRect.left, so pageX becomes relative to the
                // right page. With the right page starting at 500, a tap at 700 gives 200.
                pageX = pageX - (leftWidth + (rightPageRect.left - leftPageRect.width()));
            }
            else {
                pageNum = activity.getLeftPageIndex();
                pageWidth = (int) leftWidth;
                pageHeight = (int) leftHeight;
            }

            return activity.onPageTapAction(pageNum, pageX, pageY, pageWidth, pageHeight);
        }
    }

    //----------------------------------------------------------------------------------------------
    // View rect computations
    //----------------------------------------------------------------------------------------------

    private Rect toViewRect(RectF rect) {
        // Returns where the rect lies relative to the tile grid origin. It maps through the matrix
        // and then removes scrollOffset, because tiles are drawn at scrollOffset plus whole-tile
        // steps.
        RectF viewRect = new RectF(rect);
        matrix.mapRect(viewRect);
        viewRect.offset(-scrollOffset.x, -scrollOffset.y);

        // Right and bottom come from the rounded size, not the rounded far edge. This keeps the
        // width stable as the rect moves: left 10.6 and width 99.8 give 11..111, where rounding
        // the far edge would give 11..110.
        int left = AndroidUtils.roundToInt(viewRect.left);
        int top = AndroidUtils.roundToInt(viewRect.top);
        int right = left + AndroidUtils.roundToInt(viewRect.width());
        int bottom = top + AndroidUtils.roundToInt(viewRect.height());

        return new Rect(left, top, right, bottom);
    }

    private Rect computeLeftPageRect() {
        // Both compute methods return null when the view holds no spread.
        return leftPageRect == null ? null : toViewRect(leftPageRect);
    }

    private Rect computeRightPageRect() {
        return rightPageRect == null ? null : toViewRect(rightPageRect);
    }

    private Rect computeBitmapRect() {
        return pageBitmap == null ? null : toViewRect(new RectF(0, 0, pageBitmap.getWidth(), pageBitmap.getHeight()));
    }

    //----------------------------------------------------------------------------------------------
    // Tile rendering
    //----------------------------------------------------------------------------------------------

    private void renderTile(final int row, final int col, final int leftPageNum, final int rightPageNum, final Rect leftTileRect, final Rect rightTileRect, PageRenderFragment renderer) {

        // Captures the generation and the cell's current flag object. A later resetTiles or
        // visibility change therefore makes this task's result invisible, even though it still
        // writes into the same bitmap.
        final int fixedGeneration = generation.get();
        final AtomicBoolean selfReady = tileReady[row][col];
        final PdfZoomView self = this;

        renderer.startDualTask(leftPageNum, rightPageNum, leftTileRect, rightTileRect, backgroundColor,
            tiles[row][col], new CallableTask<Boolean>() {

                @Override
                public Boolean call() {
                    // Reports whether the tile still needs work; it is false once its flag is set.
                    return !selfReady.get();
                }

            }, new CallableTask<Void>() {

                @Override
                public Void call() {
                    // Marks the tile as ready only if no visibility change happened since the
                    // request.
                    if (self.generation.get() == fixedGeneration) {
                        selfReady.set(true);
                    }
                    return null;
                }

            }, new CallableTask<Void>() {

                @Override
                public Void call() {
                    // Redraws only for a current, ready tile, so stale completions cause no
                    // invalidate.
                    if (self.generation.get() == fixedGeneration && selfReady.get()) {
                        self.invalidate();
                    }
                    return null;
                }

            }
        );
    }

    private void renderTiles(PageRenderFragment renderer, int leftPageNum, int rightPageNum, Rect bitmapLeftRect, Rect bitmapRightRect, boolean onlyRenderCenter) {

        // Each pass shifts the given page rects into the tile's own pixel space, so the rects are
        // changed in place. Vertically they end four tile heights up.
        int bw = tileRect.width();
        int bh = tileRect.height();
        int normBW = 2 * bw;
        int normBH = 2 * bh;

        // With these offsets, tile (row j, column i) receives the page rect moved by ((1 - i) *
        // bw, (1 - j) * bh). With bw = 270, tile (0,0) sees the page shifted by +270, and tile
        // (3,3) sees it shifted by -540, matching where drawTiles places those tiles.
        bitmapLeftRect.offset(normBW, normBH);
        bitmapRightRect.offset(normBW, normBH);

        for (int j = 0; j < RENDER_PLANES; j++) {
            bitmapLeftRect.offset(0, -bh);
            bitmapRightRect.offset(0, -bh);

            for (int i = 0; i < RENDER_PLANES; i++) {
                bitmapLeftRect.offset(-bw, 0);
                bitmapRightRect.offset(-bw, 0);

                // One call handles either the four central tiles or the other 32. Tiles that are
                // already ready are skipped.
                if (isCentralTile(j, i) == onlyRenderCenter && !tileReady[j][i].get()) {

                    // CAUTION: Copy all rects!
                    Rect leftRect = new Rect(bitmapLeftRect);
                    Rect rightRect = new Rect(bitmapRightRect);

                    renderTile(j, i, leftPageNum, rightPageNum, leftRect, rightRect, renderer);
                }
            }

            // Undoes the six leftward steps of the row, ready for the next row.
            bitmapLeftRect.offset(RENDER_PLANES * bw, 0);
            bitmapRightRect.offset(RENDER_PLANES * bw, 0);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Scaling
    //----------------------------------------------------------------------------------------------

    private void scaleAt(float factor, float focusX, float focusY, boolean refreshTiles) {

        // Applies a pinch step about the focus point and keeps the zoom at or above the base
        // scale.
        if (matrix == null) {
            return;
        }

        // mapRadius(1) is the current uniform scale. Shrinking is refused once it is at or below
        // 1. A step from above 1 can still land slightly below 1, for example 1.05 * 0.9 = 0.945.
        if (factor < 1 && matrix.mapRadius(1) <= 1) {
            return;
        }

        matrix.postScale(factor, factor, focusX, focusY);

        // Anything under 1.01 counts as back at fit size.
        boolean scaleToFit = matrix.mapRadius(1) < 1.01F;

        // At the end of a pinch that returns to fit size, the view hides, which clears the matrix
        // and page state. scaling is left true until toggleFit, setFitMode or the next pinch end
        // clears it.
        if (refreshTiles && scaleToFit) {
            scaling = true;
            setVisibility(INVISIBLE);
        }
        else {
            // During the pinch, refresh(false) resets the tile flags, so only the scaled bitmap is
            // drawn. New tiles are requested at the end.
            refresh(refreshTiles);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Tile Re-centering
    //----------------------------------------------------------------------------------------------

    private void recenterTiles() {
        // Rotates the tile grid so that it stays around the view after panning. If no whole-tile
        // step is needed, it only requests rendering while some tile is missing.
        if (activity == null) {
            return;
        }

        int w = tileRect.width();
        int h = tileRect.height();

        // Integer division truncates toward zero. With w = 270, an offset of -600 gives dx = -2,
        // and an offset of 269 gives 0.
        int dx = (int) scrollOffset.x / w;
        int dy = (int) scrollOffset.y / h;

        // Returning without scheduling when every tile is ready avoids a render request on every
        // small scroll.
        if (dx == 0 && dy == 0) {
            for (int y = 0; y < RENDER_PLANES; y++) {
                for (int x = 0; x < RENDER_PLANES; x++) {
                    if (!tileReady[y][x].get()) {
                        activity.scheduleRender();
                        return;
                    }
                }
            }
            return;
        }

        int targetY, targetX;
        boolean outOfScopeY, outOfScopeX;

        Bitmap[][] newTiles = new Bitmap[RENDER_PLANES][];
        AtomicBoolean[][] newReady = new AtomicBoolean[RENDER_PLANES][];

        for (int j = 0; j < RENDER_PLANES; j++) {
            // shiftedRow is the source row plus RENDER_PLANES, so shiftedRow / RENDER_PLANES is 1
            // exactly when the source row j - dy lies inside 0..5. Any other quotient means the row
            // wrapped around.
            int shiftedRow = j - dy + RENDER_PLANES;
            // The double modulo keeps the index in 0..5 even when shiftedRow is negative. For
            // example, shiftedRow = -3 gives ((-3 % 6) + 6) % 6 = 3.
            targetY = (shiftedRow % RENDER_PLANES + RENDER_PLANES) % RENDER_PLANES;
            outOfScopeY = shiftedRow / RENDER_PLANES != 1;

            newTiles[j] = new Bitmap[RENDER_PLANES];
            newReady[j] = new AtomicBoolean[RENDER_PLANES];

            for (int i = 0; i < RENDER_PLANES; i++) {
                int shiftedCol = i - dx + RENDER_PLANES;
                targetX = (shiftedCol % RENDER_PLANES + RENDER_PLANES) % RENDER_PLANES;
                outOfScopeX = shiftedCol / RENDER_PLANES != 1;

                // New cell (j, i) takes the old cell (j - dy, i - dx), wrapping modulo 6. Tiles
                // that still overlap keep their bitmap and ready flag. With dx = -2, columns 0..3
                // take old columns 2..5, and columns 4 and 5 reuse the bitmaps of old columns 0
                // and 1, which need a fresh render.
                newTiles[j][i] = tiles[targetY][targetX];
                newReady[j][i] = tileReady[targetY][targetX];

                if (outOfScopeY || outOfScopeX) {
                    // If the tile's rect is out of range,
                    // nothing has to do with the bitmap.
                    newReady[j][i] = new AtomicBoolean(false);
                }
            }
        }

        // Only the references are rearranged; no bitmap is copied or allocated.
        tiles = newTiles;
        tileReady = newReady;
        // Removes the whole tiles just shifted, so tiles keep their screen position. For example,
        // -600 + 2 * 270 = -60, and |offset| stays under one tile.
        scrollOffset.offset(-dx * w, -dy * h);
        activity.scheduleRender();
    }

    private static boolean isCentralTile(int row, int col) {
        // Rows and columns 2 and 3 are drawn over the middle half of the view on each axis, so
        // they are requested first.
        return 2 <= row && row < 4
            && 2 <= col && col < 4;
    }

    //----------------------------------------------------------------------------------------------
    // Scroll computation
    //----------------------------------------------------------------------------------------------

    private int getOverScrollSign() {
        // Reads the view's own scroll position, which only over-scroll changes. It returns -1 for
        // left, 1 for right, -2 for top, 2 for bottom and 0 for none. Horizontal is checked first,
        // so a diagonal over-scroll reports only its horizontal side.
        if (getScrollX() < -overScrollLimit) {
            return -1;
        }
        if (getScrollY() < -overScrollLimit) {
            return -2;
        }
        if (overScrollLimit < getScrollX()) {
            return 1;
        }
        if (overScrollLimit < getScrollY()) {
            return 2;
        }
        return 0;
    }

    private boolean clampToBounds() {
        // Requires pageBitmap and matrix to be set. It moves the page back into view and shifts
        // scrollOffset by the same amount, so tiles stay aligned with the page. It returns true
        // when a correction was needed, which handleScroll treats as hitting an edge.
        int screenW = getWidth();
        int screenH = getHeight();

        RectF bounds = new RectF(0, 0, pageBitmap.getWidth(), pageBitmap.getHeight());
        matrix.mapRect(bounds);

        boolean moved = false;
        float dx = clampAxis(screenW, bounds.left, bounds.right);
        float dy = clampAxis(screenH, bounds.top, bounds.bottom);

        if (dx != 0 || dy != 0) {
            matrix.postTranslate(dx, dy);
            scrollOffset.offset(dx, dy);
            moved = true;
        }

        return moved;
    }

    private static float clampAxis(int screenW, float left, float right) {
        // Returns the shift that fixes one axis; the parameter holds the view height when used for
        // y. Content narrower than the view is centred: 800 wide at left 100 in 1080 gives a
        // margin of 140 and a shift of 40. Wider content may not leave a gap: left 50 gives -50,
        // and a right edge at 1000 in 1080 gives +80. Otherwise the shift is 0.
        float w = right - left;
        float margin = (screenW - w) / 2;

        if (margin > 0) {
            return margin - left;
        }

        if (left > 0) {
            return -left;
        }

        float shiftRight = screenW - right;
        if (shiftRight > 0) {
            return shiftRight;
        }
        return 0;
    }

    private static RectF toRectF(Rect rect) {
        // Maps a missing page bound to an empty rect, so later code needs no null checks.
        return rect == null ? new RectF() : new RectF(rect);
    }

    private boolean scrollWithinBounds(float distanceX, float distanceY) {
        // Winds back an active over-scroll before any panning happens. A step whose sign is
        // opposite to the current scroll is applied. The same sign, or no over-scroll, zeroes that
        // axis. For example, scrollX = -50 with distanceX = 10 scrolls back to -40 and consumes
        // the step.
        int dx = AndroidUtils.roundToInt(distanceX);
        if (getScrollX() * dx >= 0) {
            dx = 0;
        }

        int dy = AndroidUtils.roundToInt(distanceY);
        if (getScrollY() * dy >= 0) {
            dy = 0;
        }

        // Returning true tells handleScroll to leave the page in place while the over-scroll
        // unwinds.
        if (dx != 0 || dy != 0) {
            scrollBy(dx, dy);
            return true;
        }

        return false;
    }

    //********************************************************************************************************
    // Internal Classes
    //********************************************************************************************************

    private class ScrollInfo {
        /**
         * Scroll-bar metrics in view pixels. When content fits on an axis, range and extent are
         * both 1 and the offset is 0.
         */
        int scrollX;
        int scrollY;
        int contentWidth;
        int contentHeight;
        int viewWidth;
        int viewHeight;

        /**
         * The bitmap size and a copy of the matrix the metrics were last computed from. -1 forces
         * the first computation.
         */
        int cachedWidth = -1;
        int cachedHeight = -1;
        Matrix cachedMatrix;

        /**
         * Returns false, so callers fall back to the View defaults, when nothing is loaded. It
         * recomputes only when the bitmap size or the matrix differs from the cached values.
         */
        boolean update(PdfZoomView view) {
            Bitmap bitmap = view.pageBitmap;

            if (bitmap == null || view.matrix == null) {
                return false;
            }

            // The matrix copy is needed because the live matrix is changed in place. Comparing
            // against the same object would never detect a change.
            if (cachedWidth != bitmap.getWidth()
                || cachedHeight != bitmap.getHeight()
                || !view.matrix.equals(cachedMatrix)) {

                cachedWidth = bitmap.getWidth();
                cachedHeight = bitmap.getHeight();
                cachedMatrix = new Matrix(view.matrix);

                RectF bounds = new RectF(0, 0, cachedWidth, cachedHeight);
                cachedMatrix.mapRect(bounds);

                int viewW = view.getWidth();
                int viewH = view.getHeight();

                contentWidth = AndroidUtils.roundToInt(bounds.width());
                contentHeight = AndroidUtils.roundToInt(bounds.height());

                // In a fit mode where the scrolling axis no longer exceeds the view, the activity
                // is told to reset its fitting mode. The cache was already updated above, so the
                // scroll fields keep their earlier values until the bitmap size or the matrix
                // changes again.
                if (activity.getFittingMode() == FittingMode.HEIGHT
                    && contentWidth <= viewW
                    || activity.getFittingMode() == FittingMode.WIDTH
                    && contentHeight <= viewH) {

                    activity.resetFittingModeAfterResize();
                    return true;
                }

                // The scroll offset is the distance the page's left or top edge has moved past the
                // view edge.
                if (contentWidth <= viewW) {
                    contentWidth = viewWidth = 1;
                    scrollX = 0;
                } else {
                    viewWidth = viewW;
                    scrollX = AndroidUtils.roundToInt(-bounds.left);
                }

                if (contentHeight <= viewH) {
                    contentHeight = viewHeight = 1;
                    scrollY = 0;
                }
                else {
                    viewHeight = viewH;
                    scrollY = AndroidUtils.roundToInt(-bounds.top);
                }
            }

            return true;
        }
    }

    //********************************************************************************************************
    // View Implementations
    //********************************************************************************************************

    private void init(Context context) {
        // Builds the two gesture detectors and the edge paints. The right and bottom paints use
        // getWidth() and getHeight(), which are still zero here, so onSizeChanged replaces them.
        backgroundColor = context.getResources().getColor(R.color.colorBlue);

        scrollDetector = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return handleScroll(distanceX, distanceY);
            }

        });

        tapDetector = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Taps during a pinch are swallowed and do not reach the activity.
                if (scaling) {
                    return true;
                }

                return !handlePageTap(e.getX(), e.getY());
            }

        });

        // The band drawn in onDraw runs from 88dp to 100dp outside the view. The 96dp page-turn
        // limit falls inside that band.
        edgeSizeLarge = AndroidUtils.dpToPx(100, context);
        overScrollLimit = AndroidUtils.dpToPx(96, context);
        edgeSizeSmall = AndroidUtils.dpToPx(88, context);

        // The gradient goes from blue at the outer edge to the background colour at the inner
        // edge; CLAMP keeps it flat beyond both ends.
        leftPaint.setShader(new LinearGradient(
            -edgeSizeLarge, 0,
            -edgeSizeSmall, 0,
            Color.BLUE, backgroundColor, Shader.TileMode.CLAMP
        ));

        topPaint.setShader(new LinearGradient(
            0, -edgeSizeLarge,
            0, -edgeSizeSmall,
            Color.BLUE, backgroundColor, Shader.TileMode.CLAMP
        ));

        rightPaint.setShader(new LinearGradient(
            getWidth() + edgeSizeLarge, 0,
            getWidth() + edgeSizeSmall, 0,
            Color.BLUE, backgroundColor, Shader.TileMode.CLAMP
        ));

        bottomPaint.setShader(new LinearGradient(
            0, getHeight() + edgeSizeLarge,
            0, getHeight() + edgeSizeSmall,
            Color.BLUE, backgroundColor, Shader.TileMode.CLAMP
        ));
    }

    private void resetTiles() {
        // Replaces every flag rather than clearing it, so in-flight tasks keep their old flags and
        // cannot mark these cells. The bitmaps are kept, and the zero offset realigns the grid
        // with the view.
        for (int j = 0; j < RENDER_PLANES; j++) {
            for (int i = 0; i < RENDER_PLANES; i++) {
                tileReady[j][i] = new AtomicBoolean(false);
            }
        }
        scrollOffset.set(0, 0);
    }

    private void drawTiles(Canvas canvas) {
        // Places tile (row j, column i) at scrollOffset + ((i - 1) * w, (j - 1) * h). The grid
        // therefore runs from one tile before the view origin to one tile past its far edge.
        int w = tileRect.width();
        int h = tileRect.height();

        // Starts two tiles back, because the loop steps once before drawing the first row and the
        // first column.
        int x = AndroidUtils.roundToInt(scrollOffset.x) - w * 2;
        int y = AndroidUtils.roundToInt(scrollOffset.y) - h * 2;
        tileRect.offsetTo(x, y);

        for (int j = 0; j < RENDER_PLANES; j++) {
            tileRect.offsetTo(x, y += h);

            for (int i = 0; i < RENDER_PLANES; i++) {
                tileRect.offset(w, 0);

                // Tiles that are not ready are skipped, so the scaled page bitmap underneath shows
                // through.
                if (tileReady[j][i].get()) {
                    canvas.drawBitmap(tiles[j][i], null, tileRect, bitmapPaint);
                }
            }
        }
    }

    private boolean handleScale(ScaleGestureDetector detector) {

        float factor = detector.getScaleFactor();
        float focusX = detector.getFocusX();
        float focusY = detector.getFocusY();

        // Tiles are not refreshed during the pinch; only the matrix changes.
        scaleAt(factor, focusX, focusY, false);

        return true;
    }

    private boolean beginScale(ScaleGestureDetector detector) {

        // check for null
        PdfActivity a = activity;
        // Returning false refuses the pinch.
        if (a == null) {
            return false;
        }

        // check for null
        FittingMode fittingMode = a.getFittingMode();
        if (fittingMode == null) {
            return false;
        }

        // Making the view visible loads the spread and an identity matrix, so the pinch starts
        // from the page at base scale.
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
        }

        // Pinching is only accepted in PAGE mode. In width or height fit, the gesture is refused
        // after the visibility check above.
        if (fittingMode != FittingMode.PAGE) {
            return false;
        }

        scaling = true;

        float factor = detector.getScaleFactor();
        float focusX = detector.getFocusX();
        float focusY = detector.getFocusY();

        scaleAt(factor, focusX, focusY, false);

        return true;
    }

    private void endScale(ScaleGestureDetector detector) {
        // Clears the flag before the final step. If that step lands at fit size, scaleAt sets it
        // again.
        scaling = false;

        float factor = detector.getScaleFactor();
        float focusX = detector.getFocusX();
        float focusY = detector.getFocusY();

        scaleAt(factor, focusX, focusY, true);
    }

    private boolean handleScroll(float distanceX, float distanceY) {
        // Handles both finger pans and the synthetic pan from scrollToEdge. It moves the matrix
        // and tile offset, clamps at the page edges, and turns pushes past an edge into view
        // over-scroll in the fit modes.
        if (scaling) {
            return true;
        }

        // check for null
        PdfActivity a = activity;
        if (a == null) {
            return true;
        }

        // check for null
        if (matrix == null) {
            return true;
        }

        // check for null
        FittingMode fittingMode = a.getFittingMode();
        if (fittingMode == null) {
            return true;
        }

        // Height fit pans only horizontally, and width fit pans only vertically.
        switch (fittingMode) {
            case HEIGHT:
                distanceY = 0;
                break;

            case WIDTH:
                distanceX = 0;
                break;
        }

        if (scrollWithinBounds(distanceX, distanceY)) {
            return true;
        }

        // Scroll-bar metrics from before the move give overScrollBy its starting position and
        // range.
        int oldX = scrollInfo.scrollX;
        int oldY = scrollInfo.scrollY;
        int maxX = scrollInfo.contentWidth - scrollInfo.viewWidth;
        int maxY = scrollInfo.contentHeight - scrollInfo.viewHeight;

        // Subtracting the distance moves the content with the finger. The tile offset must move by
        // the same amount, or the tiles drift from the page.
        matrix.postTranslate(-distanceX, -distanceY);
        scrollOffset.offset(-distanceX, -distanceY);
        // A correction means the pan hit an edge. In PAGE mode the page just stops. In the fit
        // modes the excess is passed on through overScrollBy to onOverScrolled, with limits of
        // 1000 pixels.
        if (clampToBounds()) {
            if (fittingMode != FittingMode.PAGE) {
                overScrollBy(
                    AndroidUtils.roundToInt(distanceX),
                    AndroidUtils.roundToInt(distanceY),
                    oldX, oldY,
                    maxX, maxY,
                    1000,
                    1000,
                    true
                );
            }
        }
        // Realigns the tile grid after every pan and requests rendering for tiles that are missing
        // or uncovered.
        recenterTiles();
        awakenScrollBars();

        return true;
    }

    void renderVisibleTiles(PageRenderFragment renderer) {
        // Requests rendering for the central tiles first, then for the rest. It returns early when
        // nothing is loaded or the view has not been sized yet.
        PdfActivity a = activity;
        if (a == null) {
            return;
        }

        int leftPageIndex;
        int rightPageIndex;

        // In single-page mode the right page index is -1 and its rect is empty.
        if (a.isTwoPage()) {
            leftPageIndex = a.getLeftPageIndex();
            rightPageIndex = a.getRightPageIndex();
        }
        else {
            leftPageIndex = a.getCurrentPageNumber(0);
            rightPageIndex = -1;
        }

        if (tileRect == null) {
            return;
        }

        Rect bitmapLeftRect;
        Rect bitmapRightRect;

        if (activity.isTwoPage()) {

            // A missing page in a two-page spread gets an empty rect instead of its bounds.
            if (leftPageIndex == -1) {
                bitmapLeftRect = new Rect();
            }
            else {
                bitmapLeftRect = computeLeftPageRect();
            }

            if (rightPageIndex == -1) {
                bitmapRightRect = new Rect();
            }
            else {
                bitmapRightRect = computeRightPageRect();
            }

            if (bitmapLeftRect == null || bitmapRightRect == null) {
                return;
            }
        }
        else {
            bitmapLeftRect = computeBitmapRect();
            if (bitmapLeftRect == null) return;
            bitmapRightRect = new Rect();
        }

        // CAUTION: Copy all rects!
        Rect leftRectCopy = new Rect(bitmapLeftRect);
        Rect rightRectCopy = new Rect(bitmapRightRect);
        // The first pass gets copies because renderTiles shifts the rects it is given.
        renderTiles(renderer, leftPageIndex, rightPageIndex, leftRectCopy, rightRectCopy, true);

        // These original rects are still unshifted, so the second pass works from the same page
        // position as the first.
        renderTiles(renderer, leftPageIndex, rightPageIndex, bitmapLeftRect, bitmapRightRect, false);
    }

    void scrollToEdge(boolean left) {
        // Pans to a horizontal edge through handleScroll, so the usual clamping, fit-mode axis
        // locks and scaling checks apply.
        if (!scrollInfo.update(this)) {
            return;
        }

        int maxX = scrollInfo.contentWidth - scrollInfo.viewWidth;
        int maxY = scrollInfo.contentHeight - scrollInfo.viewHeight;

        // A negative distance moves the content right and shows the left edge. A positive distance
        // shows the right edge. The clamp in handleScroll stops at the edge.
        if (left) {
            maxX *= -1;
        }

        handleScroll(maxX, maxY);
    }

    @Override
    protected int computeHorizontalScrollExtent() {
        // The six overrides report the ScrollInfo metrics when a spread is loaded. This lets the
        // standard scroll bars track the zoomed page.
        return scrollInfo.update(this)
            ? scrollInfo.viewWidth
            : super.computeHorizontalScrollExtent();
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        return scrollInfo.update(this)
            ? scrollInfo.scrollX
            : super.computeHorizontalScrollOffset();
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return scrollInfo.update(this)
            ? scrollInfo.contentWidth
            : super.computeHorizontalScrollRange();
    }

    @Override
    protected int computeVerticalScrollExtent() {
        return scrollInfo.update(this)
            ? scrollInfo.viewHeight
            : super.computeVerticalScrollExtent();
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return scrollInfo.update(this)
            ? scrollInfo.scrollY
            : super.computeVerticalScrollOffset();
    }

    @Override
    protected int computeVerticalScrollRange() {
        return scrollInfo.update(this)
            ? scrollInfo.contentHeight
            : super.computeVerticalScrollRange();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The canvas is already offset by the view's own over-scroll. A band drawn outside 0..w or
        // 0..h becomes visible only when the view is scrolled past that side.
        canvas.drawColor(backgroundColor);

        int sl = edgeSizeLarge;
        int ss = edgeSizeSmall;
        int w = canvas.getWidth();
        int h = canvas.getHeight();

        // The band is drawn only after the over-scroll passes 96dp, matching the point where a
        // release would change page.
        switch (getOverScrollSign()) {
            case -1:
                canvas.drawRect(-sl, 0, -ss, h, leftPaint);
                break;

            case 1:
                canvas.drawRect(w + ss, 0, w + sl, h, rightPaint);
                break;

            case -2:
                canvas.drawRect(0, -sl, w, -ss, topPaint);
                break;

            case 2:
                canvas.drawRect(0, h + ss, w, h + sl, bottomPaint);
                break;
        }

        // The scaled low-resolution page is drawn first, and tiles drawn afterwards cover it where
        // they are ready.
        if (pageBitmap != null) {
            canvas.drawBitmap(pageBitmap, matrix, bitmapPaint);
        }

        drawTiles(canvas);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // Turns the position computed by overScrollBy into an amount past the edge. At the right
        // edge with scrollInfo.scrollX = 920, a further 30-pixel push arrives as 950 and becomes
        // 30. At the left edge, 0 - 30 stays -30.
        if (scrollX > 0) {
            scrollX -= scrollInfo.scrollX;
        }
        if (scrollY > 0) {
            scrollY -= scrollInfo.scrollY;
        }

        // The excess adds to any over-scroll already present, and the total is clamped to
        // ±edgeSizeLarge.
        scrollX += getScrollX();
        int sl = edgeSizeLarge;
        if (scrollX < -sl) {
            scrollX = -sl;
        }
        else if (sl < scrollX) {
            scrollX = sl;
        }

        scrollY += getScrollY();
        sl = edgeSizeLarge;
        if (scrollY < -sl) {
            scrollY = -sl;
        }
        else if (sl < scrollY) {
            scrollY = sl;
        }

        scrollTo(scrollX, scrollY);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Rebuilds the size-dependent edge paints and allocates a new tile grid sized for the
        // view.
        super.onSizeChanged(w, h, oldw, oldh);

        int sl = edgeSizeLarge;
        int ss = edgeSizeSmall;

        rightPaint.setShader(new LinearGradient(
            w + sl, 0,
            w + ss, 0,
            Color.BLUE, backgroundColor, Shader.TileMode.CLAMP
        ));

        bottomPaint.setShader(new LinearGradient(
            0, h + sl,
            0, h + ss,
            Color.BLUE, backgroundColor, Shader.TileMode.CLAMP
        ));

        // Rounds up so that four tiles always cover the view. For example, a width of 1081 gives
        // tiles 271 pixels wide, and 4 * 271 = 1084.
        w = (w + 3) / 4;
        h = (h + 3) / 4;
        tileRect = new Rect(0, 0, w, h);

        // Allocates 36 full-colour bitmaps, each a sixteenth of the view's area.
        for (int j = 0; j < RENDER_PLANES; j++) {
            for (int i = 0; i < RENDER_PLANES; i++) {
                tiles[j][i] = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }
        }
        // The new bitmaps are blank, so every tile is rendered again.
        resetTiles();

        System.gc();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The tap detector is fed first, then the scroll detector. Only a release that neither
        // detector consumed reaches the over-scroll handling.
        if (tapDetector.onTouchEvent(event)) {
            return true;
        }

        if (scrollDetector.onTouchEvent(event)) {
            return true;
        }

        // On release, an over-scroll past the limit asks the activity to change page in that
        // direction. If it does not, the view springs back.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int sign = getOverScrollSign();
            if (sign != 0) {
                PdfActivity a = activity;
                if (a != null) {
                    if (a.scrollPage(sign)) {
                        return true;
                    }
                }
            }
            scrollTo(0, 0);
        }

        // Every event is claimed, so the view receives the rest of the gesture.
        return true;
    }

    PdfActivity.FittingMode toggleFit(boolean rightToLeft, boolean isCurrentPageBitmapChanged) {
        // Cycles between page view and the best fit. A visible view is hidden and reports PAGE.
        if (getVisibility() == VISIBLE) {
            setVisibility(INVISIBLE);
            return FittingMode.PAGE;
        }

        // A changed spread bitmap leaves the view hidden.
        if (isCurrentPageBitmapChanged) {
            return FittingMode.PAGE;
        }

        // Showing the view loads the bitmap and a fresh identity matrix. If loading fails,
        // pageBitmap stays null and the branch below reports PAGE.
        setVisibility(VISIBLE);

        if (pageBitmap == null) {
            setVisibility(INVISIBLE);
            return FittingMode.PAGE;
        }

        // Scales that would make the bitmap exactly as wide and as tall as the view.
        float scaleX = (float) getWidth() / pageBitmap.getWidth();
        float scaleY = (float) getHeight() / pageBitmap.getHeight();

        float factor;
        FittingMode nextMode;

        // A bitmap larger than the view on both axes has no enlarging fit, so the view stays in
        // page mode.
        if (scaleX < 1 && scaleY < 1) {
            setVisibility(INVISIBLE);
            return FittingMode.PAGE;
        }

        // The larger scale is chosen, so the page fills one axis and overflows the other. For a
        // 1080x1920 view and a 1080x1200 bitmap, scaleX = 1.0 and scaleY = 1.6, so the result is
        // HEIGHT at 1.6 with horizontal panning.
        if (scaleX >= scaleY) {
            nextMode = FittingMode.WIDTH;
            factor = scaleX;
            matrix.postScale(factor, factor);
        }
        else {
            nextMode = FittingMode.HEIGHT;
            factor = scaleY;
            matrix.postScale(factor, factor);
        }
        // A pinch that ended at fit size left scaling set; the fit mode scrolls and takes taps.
        scaling = false;

        refresh(true);

        // In right-to-left reading at height fit, the view starts at the right edge of the spread.
        if (rightToLeft && nextMode == FittingMode.HEIGHT) {
            scrollToEdge(false);
        }

        return nextMode;
    }

    private void refresh(boolean refreshTiles) {
        clampToBounds();
        resetTiles();

        if (refreshTiles) {
            recenterTiles();
        }

        awakenScrollBars();
    }

    void setFitMode(FittingMode fittingMode, boolean rightToLeft) {
        // Applies a fit mode requested by the activity. PAGE hides the view. WIDTH and HEIGHT show
        // it and scale the bitmap to fill that axis.
        if (activity == null) {
            return;
        }

        if (fittingMode == FittingMode.PAGE) {
            setVisibility(INVISIBLE);
            return;
        }
        // Showing the view does nothing if it was already visible. If it was hidden, it loads the
        // spread; if loading fails, pageBitmap stays null and the method stops.
        setVisibility(VISIBLE);

        if (pageBitmap == null) {
            return;
        }

        if (fittingMode == FittingMode.WIDTH || fittingMode == FittingMode.HEIGHT) {
            scaling = false;
        }

        float factor;
        // Any other mode leaves the matrix unchanged.
        switch (fittingMode) {
            case WIDTH:
                factor = (float) getWidth() / pageBitmap.getWidth();
                break;

            case HEIGHT:
                factor = (float) getHeight() / pageBitmap.getHeight();
                break;

            default:
                return;
        }

        // The fit replaces any earlier scale, also one the view kept while it stayed visible.
        matrix.setScale(factor, factor);
        refresh(true);

        // Right-to-left reading at height fit starts at the right edge, as in toggleFit.
        if (rightToLeft && fittingMode == FittingMode.HEIGHT) {
            scrollToEdge(false);
        }
    }

    void recycleTiles() {
        // Frees the tile bitmaps. The grid still refers to them, and new ones are created only in
        // onSizeChanged.
        for (int j = 0; j < RENDER_PLANES; j++) {
            for (int i = 0; i < RENDER_PLANES; i++) {
                if (tiles[j][i] != null) {
                    tiles[j][i].recycle();
                }
            }
        }

        System.gc();
    }

    void setPdfActivity(PdfActivity activity) {
        this.activity = activity;
    }

    @Override
    public void setVisibility(int visibility) {
        // Repeating the current visibility is passed through without reloading or clearing
        // anything.
        if (getVisibility() == visibility) {
            super.setVisibility(visibility);
            return;
        }

        // Invalidates all tile tasks started before this change.
        generation.incrementAndGet();

        // Hiding drops the spread, matrix and tiles, returns the view's own scroll to 0, and
        // starts fresh scroll-bar metrics.
        if (visibility != VISIBLE) {
            pageBitmap = null;
            leftPageRect = null;
            rightPageRect = null;
            matrix = null;
            resetTiles();
            scrollTo(0, 0);
            scrollInfo = new ScrollInfo();
            super.setVisibility(visibility);
            return;
        }

        // If the activity, fragment or bitmap is missing, super is never called and the view stays
        // hidden.
        if (activity == null) {
            return;
        }

        PageSpreadFragment f = activity.getCurrentPageFragment();
        if (f == null) {
            return;
        }

        pageBitmap = f.getBitmap();
        if (pageBitmap == null) {
            return;
        }

        // Bounds are copied from the fragment; a missing page becomes an empty rect.
        leftPageRect = toRectF(f.getLeftBounds());
        rightPageRect = toRectF(f.getRightBounds());
        matrix = new Matrix();
        // The clamp centres a bitmap that is smaller than the view. Its shift belongs in the
        // matrix, so the tile offset is set back to zero afterwards.
        clampToBounds();
        scrollOffset.set(0, 0);
        super.setVisibility(visibility);
    }

}
