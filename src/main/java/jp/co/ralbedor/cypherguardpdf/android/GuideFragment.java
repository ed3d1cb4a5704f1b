/*
 * Shows the app's bundled HTML guide in a WebView and keeps the action bar subtitle in step with
 * the page being read. onCreateView configures the WebView and either restores its saved history
 * or loads the index page. A chrome client feeds each received page title to updateSubtitle, and a
 * view client sends every link through handleUrl. handleBack walks back through the WebView
 * history before the host's own back handling, and onSaveInstanceState stores the state that
 * onCreateView later restores.
 */
package jp.co.ralbedor.cypherguardpdf.android;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.viewer.AndroidUtils;

import java.util.Locale;

public class GuideFragment extends Fragment implements NavigableFragment
{
    /**
     * Assigned in onCreateView; handleBack dereferences it without a check, so it must not be
     * called before the view exists.
     */
    WebView webView;

    /**
     * Returns false to let the WebView load the URL itself and true to consume it. Raw-resource
     * links stay inside the guide; the subtitle is reset to the bare base label until
     * onReceivedTitle supplies the new title. Every other URL is consumed even when no app can
     * open it, so the WebView never leaves the guide.
     */
    private boolean handleUrl(String url)
    {
        if (url.startsWith("file:///android_res/raw/")) {
            updateSubtitle(null);
            return false;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        PackageManager manager = getActivity().getPackageManager();
        // The resolveActivity check skips launching when nothing handles the URL; the catch covers
        // a handler vanishing between the check and the launch.
        if (manager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // nothing to do
            }
        }
        return true;
    }

    /**
     * Returns quietly when the fragment is detached or the activity has no action bar, since
     * WebView callbacks can arrive late. A null or empty title gives just the base label;
     * otherwise base "B" and title "Intro" give "B: Intro". Locale.ENGLISH keeps the format
     * independent of the device locale.
     */
    private void updateSubtitle(String title)
    {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        ActionBar bar = activity.getActionBar();
        if (bar == null) {
            return;
        }

        String base = getString(R.string.toc_app_guide);
        if (title == null || title.length() == 0) {
            bar.setSubtitle(base);
        } else {
            bar.setSubtitle(String.format(Locale.ENGLISH, "%s: %s", base, title));
        }
    }

    private void configureWebSettings()
    {
        // A wide viewport with overview mode fits pages to the screen width; zooming is pinch-only
        // because the on-screen controls are hidden.
        WebSettings settings = AndroidUtils.applySafeSettings(webView.getSettings());
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setDefaultTextEncodingName("UTF-8");
    }

    @Override
    public boolean handleBack()
    {
        // Returning false lets the caller fall back to its default back behavior.
        if (!webView.canGoBack()) {
            return false;
        }

        WebBackForwardList history = webView.copyBackForwardList();
        // Takes the title of the entry being returned to; for example, current index 2 gives entry
        // 1. The range check guards against an index outside the list.
        int index = history.getCurrentIndex() - 1;
        if (index >= 0 && index < history.getSize()) {
            WebHistoryItem item = history.getItemAtIndex(index);
            if (item != null) {
                updateSubtitle(item.getTitle());
            }
        }
        webView.goBack();
        return true;
    }

    @Override
    public MainActivity.HandleListType getSection()
    {
        return MainActivity.HandleListType.GUIDE;
    }

    @Override
    public Fragment asFragment()
    {
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Activity activity = getActivity();
        // Unlike updateSubtitle, this assumes both the activity and its action bar are non-null.
        activity.getActionBar().setSubtitle(R.string.toc_app_guide);

        webView = (WebView)inflater.inflate(R.layout.view_web, container, false);
        configureWebSettings();
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title)
            {
                updateSubtitle(title);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                return handleUrl(url);
            }
        });
        boolean restored = false;
        if (savedInstanceState != null) {
            // restoreState returns null when the bundle holds no usable WebView state. In that
            // case the cache, including disk files, is cleared and the index page is loaded fresh.
            restored = webView.restoreState(savedInstanceState) != null;
        }
        if (!restored) {
            webView.clearCache(true);
            webView.loadUrl("file:///android_res/raw/guide_index.html");
        }
        return webView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The view may never have been created, so webView can still be null here.
        if (webView != null) {
            webView.saveState(outState);
        }
    }
}
