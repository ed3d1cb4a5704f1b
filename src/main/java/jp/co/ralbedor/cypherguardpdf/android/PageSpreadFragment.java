/*
 * A PageFragment that draws its page centered in the spread layout. newPage and newSpread store
 * the left and right page numbers in the arguments that PageFragment.onCreateView reads.
 * onCreateView also keeps the layout root's background color for rendering. It routes single taps
 * on pageView to PdfActivity.onSingleTapAction, but only after the page has been rendered and
 * shown.
 */
package jp.co.ralbedor.cypherguardpdf.android;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import jp.co.ralbedor.cypherguardpdf.R;
import app.viewer.TypeUtils;

public class PageSpreadFragment extends PageFragment {

    @Override
    protected int getGravity() {
        return Gravity.CENTER;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.pdf_page_spread_fragment;
    }

    /**
     * ページを表示する PageFragment を作成します。
     *
     * @param pageNumber ページ番号
     * @return ページを表示する PageFragment（左右同じ）
     */
    public static PageSpreadFragment newPage(int pageNumber) {
        // A single page is a spread with the same page number on both sides.
        return newSpread(pageNumber, pageNumber);
    }

    /**
     * 見開きページを表示する PageFragment を作成します。
     *
     * @param pageNumberLeft 左側のページ番号
     * @param pageNumberRight 右側のページ番号
     * @return 見開きでページを表示する PageFragment
     */
    public static PageSpreadFragment newSpread(int pageNumberLeft, int pageNumberRight) {
        // The keys must match the ones read in PageFragment.onCreateView.
        Bundle arguments = new Bundle(2);
        arguments.putInt("pageNumberLeft", pageNumberLeft);
        arguments.putInt("pageNumberRight", pageNumberRight);

        PageSpreadFragment f = new PageSpreadFragment();
        f.setArguments(arguments);
        return f;
    }

    private boolean handleTap(float x, float y) {
        // Taps are ignored until the bitmap is stored and the progress bar hidden, meaning the
        // page is actually on screen.
        if (!ready.get()) {
            return false;
        }
        if (progressBar != null && progressBar.getVisibility() != View.GONE) {
            return false;
        }
        final PdfActivity pdfActivity = TypeUtils.castOrNull(PdfActivity.class, getActivity());
        // If castOrNull gives null, tap handling ends here.
        if (pdfActivity == null) {
            return false;
        }
        // Passes the tap point together with the view size so the activity can relate the position
        // to the view.
        return pdfActivity.onSingleTapAction(x, y, pageView.getWidth(), pageView.getHeight());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // コンテンツ画像の背景がタップされた時の処理

        final View v = super.onCreateView(inflater, container, savedInstanceState);

        // 背景になっている色を保管しておく
        {
            final ColorDrawable viewBackground = TypeUtils.castOrNull(ColorDrawable.class, v.getBackground());
            // Gray is used when castOrNull gives null for the root background. Otherwise the
            // root's color becomes the render background.
            backgroundColor = (viewBackground == null) ? Color.GRAY : viewBackground.getColor();
        }

        // GestureDetector の準備
        final GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // The result goes back to GestureDetector, but onTouch below discards it.
                return !handleTap(e.getX(), e.getY());
            }
        });

        // イベント設定
        // GestureDetector はタッチイベントを与えないと動作しない
        pageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                gestureDetector.onTouchEvent(motionEvent);
                // Returning true for every event, including the first down, keeps the whole touch
                // sequence flowing to this listener. GestureDetector needs that sequence to
                // confirm a single tap.
                return true;
            }
        });

        return v;
    }
}
