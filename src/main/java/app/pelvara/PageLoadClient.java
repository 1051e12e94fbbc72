/*
 * Keeps a PelvaRa's pageLoaded flag and url in step as its WebView navigates and finishes pages,
 * and applies the scroll offset given at construction on the first finished page only.
 */
package app.pelvara;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alsatro.AppController;

/**
 * Tracks loading for a PelvaRa and restores a saved scroll offset once a page finishes.
 */
class PageLoadClient extends WebViewClient {
    private int scrollX;
    private int scrollY;
    private AppController owner;
    private WebView webView = null;
    private PelvaRa shape;
    private boolean scrollRestored = false;

    PageLoadClient(AppController app, PelvaRa shape2, int x, int y) {
        this.owner = app;
        this.shape = shape2;
        // The view is read once here, so the shape's web view must exist before this client is
        // built, which createWebView ensures.
        this.webView = shape2.webView;
        this.scrollX = x;
        this.scrollY = y;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        this.shape.pageLoaded = true;
        // The flag makes the restore a one-time step, and later pages keep whatever scroll they
        // reach.
        if (!this.scrollRestored) {
            this.scrollRestored = true;
            this.webView.setScrollX(this.scrollX);
            this.webView.setScrollY(this.scrollY);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Recording the new url lets the shape export it. Clearing pageLoaded makes draw show the
        // placeholder until this page finishes.
        this.shape.setUrl(url);
        this.shape.pageLoaded = false;
        return super.shouldOverrideUrlLoading(view, url);
    }
}
