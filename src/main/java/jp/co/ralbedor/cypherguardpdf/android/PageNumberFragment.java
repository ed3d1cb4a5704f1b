/*
 * Shows one page as a tappable page-number label and passes taps to the host activity. newInstance
 * stores the same number under both the left and right page keys, so the fragment stands for a
 * single page. Clicks reach the host only while attached and only if the host implements
 * PageClickListener.
 */
package jp.co.ralbedor.cypherguardpdf.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.viewer.TypeUtils;

public class PageNumberFragment extends PageFragment {
    protected TextView pageLabel;
    private PageClickListener listener;

    public interface PageClickListener {
        void onPageClick(int pageNumber);
    }

    public static PageNumberFragment newInstance(int pageNumber) {
        Bundle bundle = new Bundle(2);
        bundle.putInt("pageNumberLeft", pageNumber);
        bundle.putInt("pageNumberRight", pageNumber);
        PageNumberFragment fragment = new PageNumberFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    protected void dispatchPageClick() {
        if (this.listener != null) {
            this.listener.onPageClick(this.leftPageNumber);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_page_number;
    }

    @Override
    protected int getGravity() {
        return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Null when the activity does not implement PageClickListener, which makes
        // dispatchPageClick do nothing.
        this.listener = TypeUtils.castOrNull(PageClickListener.class, activity);
    }

    @Override
    public void onDetach() {
        // Cleared before super.onDetach, so a click that arrives after detaching reaches no
        // listener.
        this.listener = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View root = super.onCreateView(layoutInflater, viewGroup, bundle);
        this.pageLabel = root.findViewById(R.id.fragment_page_number_textview_label);
        this.pageLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
        // The label is one-based: leftPageNumber 0 shows "1".
        this.pageLabel.setText(Integer.toString(this.leftPageNumber + 1));
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PageNumberFragment.this.dispatchPageClick();
            }
        });
        return root;
    }
}
