/*
 * Shows the bundled privacy policy page in a WebView and hands every other link to whichever app
 * handles an ACTION_VIEW intent for it. onCreate sets up the view, the link routing and the action
 * bar, and loads the page only when no saved WebView state can be restored; onSaveInstanceState
 * writes that state for the next onCreate. The back key walks the WebView history before leaving,
 * and the action bar home item navigates up to the parent activity.
 */
package jp.co.ralbedor.cypherguardpdf.android;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.NavUtils;

import app.viewer.AndroidUtils;

public class PrivacyPolicyActivity extends Activity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacypolicy);
        webView = findViewById(R.id.webView);
        AndroidUtils.applySafeSettings(webView.getSettings());
        webView.setWebChromeClient(new WebChromeClient());
        // Returning false lets the WebView load the URL itself and returning true stops it, so
        // only the policy page stays in this view; any other URL, such as an https or mailto link,
        // is sent out as an intent instead.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // html内のリンククリック判定
                if ("file:///android_res/raw/privacypolicy.html".equals(url)) {
                    return false;
                } else {
                    // 別アプリケーションを開く
                    try {
                        try {
                            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            return true;
                        } catch (Exception e) {
                            ErrorDialog.create(getResources().getString(R.string.title_failed_open_resource),
                                    getResources().getString(R.string.message_failed_open_resource)).show(getFragmentManager(), "error_dialog");
                            return true;
                        }
                    } catch (Throwable e) {
                        return true;
                    }
                }
            }
        });
        // restoreState returns null when the bundle holds no usable WebView state, so a first
        // launch and a failed restore both fall through to a fresh setup and load.
        if ( savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            webView.clearCache(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.setHorizontalScrollBarEnabled(false);
            webView.setVerticalScrollBarEnabled(true);
            // Scale 1 is the smallest starting value, so together with overview mode and a wide
            // viewport the page opens zoomed out to the screen width; the built-in zoom controls
            // let the reader enlarge it.
            webView.setInitialScale(1);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.loadUrl("file:///android_res/raw/privacypolicy.html");
        }
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.title_activity_license);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // 戻るボタンが押された場合
        if((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()){
            webView.goBack();               // 前のページに戻る
            return true;                  // イベントを消費
        }

        return super.onKeyDown(keyCode, event); // イベントを開放
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The history saved here is the state that onCreate later hands to restoreState.
        if ( webView != null ) {
            webView.saveState(outState);
        }
    }
}
