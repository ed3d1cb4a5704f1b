/*
 * Base fragment that shows one rendered page image in pageView, with a progress bar until the
 * image is ready. renderPage passes the page numbers, the view size and the shared bitmapRef and
 * rectsRef to PageRenderFragment.startRenderTask. It also passes three callbacks: one reads the
 * current bitmap, one stores the result and sets ready, and one displays it. Until ready is true,
 * the public getters return null. onCreateView sets pageView and progressBar, so it must run
 * before renderPage. Subclasses supply the layout and the gravity.
 */
package jp.co.ralbedor.cypherguardpdf.android;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import jp.co.ralbedor.cypherguardpdf.R;
import app.viewer.AndroidUtils;
import app.viewer.BitmapCallback;
import app.viewer.CallableTask;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

abstract class PageFragment extends Fragment {
    protected int leftPageNumber;
    protected int rightPageNumber;

    protected View pageView;
    protected ProgressBar progressBar;

    protected int backgroundColor;

    /**
     * The render task receives this reference and can write into it. storeBitmap also writes it.
     */
    private AtomicReference<Bitmap> bitmapRef = new AtomicReference<>();

    protected AtomicBoolean ready = new AtomicBoolean(false);

    private AtomicReference<Rect[]> rectsRef = new AtomicReference<>();

    /**
     * Does nothing once the fragment has no activity. Otherwise it sets the bitmap as pageView's
     * background with the subclass gravity, shows the view, hides the progress bar and runs
     * onShown.
     */
    private void showBitmap(Bitmap bitmap, final Runnable onShown) {
        final Activity activity = getActivity();
        if (activity == null) {
            // 動作しない。
            return;
        }

        final BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        drawable.setGravity(getGravity());
        pageView.setBackgroundDrawable(drawable);
        pageView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        if (onShown != null) {
            onShown.run();
        }
    }

    protected abstract int getLayoutResId();
    protected abstract int getGravity();

    public Bitmap getBitmap() {
        return ready.get() ? bitmapRef.get() : null;
    }
    public Rect getLeftBounds() {
        if (!ready.get()) {
            return null;
        }
        final Rect[] rects = rectsRef.get();
        // Index 0 is the left page's bounds and index 1 the right's, so the array stored through
        // rectsRef needs at least two elements.
        return rects != null ? rects[0] : null;
    }

    public Rect getRightBounds() {
        if (!ready.get()) {
            return null;
        }
        final Rect[] rects = rectsRef.get();
        return rects != null ? rects[1] : null;
    }

    void renderPage(final PageRenderFragment pageRenderFragment, final Runnable onShown, boolean skipCache) {
        final Activity activity = getActivity();
        if (activity == null) {
            // まだ/ もう、このフラグメントが表示される状態ではない。
            return;
        }

        // Once a result is stored, no new task starts. The bitmap is shown again only while the
        // progress bar is still visible, meaning it was stored but not yet displayed.
        if (ready.get()) {
            if  (progressBar != null && progressBar.getVisibility() != View.GONE) {
                if (bitmapRef != null) {
                    showBitmap(bitmapRef.get(), onShown);
                }
            }
            return;
        }

        // Uses the view's size at call time. Before layout, getWidth and getHeight return 0.
        final Point size = new Point(pageView.getWidth(), pageView.getHeight());
        pageRenderFragment.startRenderTask(leftPageNumber, rightPageNumber,
                size, AndroidUtils.dpToPx(4.0F, activity),
                backgroundColor, skipCache,
                bitmapRef, rectsRef,
                new CallableTask() {
                    @Override
                    public Bitmap call() {
                        return getBitmap();
                    }
                },
                new BitmapCallback() {
                    @Override
                    public Object apply(Object o) {
                        return storeBitmap((Bitmap) o);
                    }

                    public Void storeBitmap(Bitmap bitmap) {
                        // 計算結果の Bitmap を保管する
                        bitmapRef.set(bitmap);
                        // The bitmap is set before ready, so a reader that sees ready as true also
                        // sees the new bitmap.
                        ready.set(true);
                        return null;
                    }
                },
                new BitmapCallback() {
                    @Override
                    public Object apply(Object o) {
                        return showResult((Bitmap) o);
                    }

                    public Void showResult(Bitmap bitmap) {
                        // 画像を表示する
                        showBitmap(bitmap, onShown);
                        return null;
                    }
                });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ページ番号の読み込み
        final Bundle arguments = getArguments();
        // Requires arguments set through PageSpreadFragment.newSpread or newPage. A missing key
        // reads as 0.
        leftPageNumber = arguments.getInt("pageNumberLeft");
        rightPageNumber = arguments.getInt("pageNumberRight");

        // リソース（レイアウト）読み込み
        final int layoutResId = getLayoutResId();
        final View v = inflater.inflate(layoutResId, container, false);

        // Both ids must exist in the subclass layout, or later calls on these views will fail.
        pageView = v.findViewById(R.id.page_pdf_page);
        progressBar = v.findViewById(R.id.progressBar);

        return v;
    }
}
