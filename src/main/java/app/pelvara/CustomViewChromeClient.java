/*
 * Shows a page's full-screen custom view, such as video, in place of its WebView. onShowCustomView
 * hides the WebView and adds the supplied view to the videopanel FrameLayout. onHideCustomView
 * reverses this and reports back through the stored callback. The customView field is the shared
 * state: while it is non-null, a second show request is refused.
 */
package app.pelvara;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.alsatro.AppController;
import com.alsatro.MainAndroidActivity;
import com.alsatro.R;

class CustomViewChromeClient extends WebChromeClient {
    private AppController owner;
    private WebView webView;
    private FrameLayout container;
    private MainAndroidActivity activity;
    private View loadingView;
    private View customView;
    private CustomViewCallback customViewCallback;

    CustomViewChromeClient(AppController main, WebView webView2, MainAndroidActivity activity2) {
        this.owner = main;
        this.webView = webView2;
        this.activity = activity2;
        this.container = (FrameLayout) activity2.findViewById(R.id.videopanel);
    }

    @Override
    public View getVideoLoadingProgressView() {
        // The progress view is inflated on first request, and the same instance is returned after
        // that.
        if (this.loadingView == null) {
            this.loadingView = LayoutInflater.from(this.activity).inflate(R.layout.video_loading_progress, (ViewGroup) null);
        }
        return this.loadingView;
    }

    @Override
    public void onHideCustomView() {
        super.onHideCustomView();
        if (this.customView != null) {
            this.webView.setVisibility(View.VISIBLE);
            this.container.setVisibility(View.GONE);
            this.customView.setVisibility(View.GONE);
            this.container.removeView(this.customView);
            // The WebView is told the view is gone before customView is cleared, and clearing the
            // field is what lets the next show request through.
            this.customViewCallback.onCustomViewHidden();
            this.customView = null;
        }
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        // The requested orientation is ignored, so both overloads take the same path.
        onShowCustomView(view, callback);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one custom view is hosted at a time. A second request is rejected by reporting it
        // hidden at once, and the current view stays in place.
        if (this.customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        this.customView = view;
        this.webView.setVisibility(View.GONE);
        this.container.setVisibility(View.VISIBLE);
        this.container.addView(view);
        this.customViewCallback = callback;
    }
}
