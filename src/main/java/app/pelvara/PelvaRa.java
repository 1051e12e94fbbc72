/*
 * Places a live WebView over a rectangular shape on the drawing workspace and keeps the two in
 * step. Position and size live in posX, posY, width and height in workspace units. resetCorners
 * derives the four corners, and updateLayout turns the position into screen margins for the view,
 * scaled by scale. createWebView builds the view on the UI thread, and PageLoadClient reports load
 * state back through pageLoaded and setUrl. draw paints a placeholder or the view's drawing cache
 * while the live view is hidden during pan and transform strokes, and dispose tears the view down
 * again on the UI thread.
 */
package app.pelvara;

import app.strokes.TouchManager;

import app.shape.BaseShape;
import app.shape.Vec2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.alsatro.AppController;
import com.alsatro.R;
import com.alsatro.Workspace;
import com.alsatro.ui.PadView;

import geometry.GeometryUtil;
import geometry.Item;
import geometry.TransformMatrix;

import java.util.List;

import svg.SvgWriter.RenderOptions;
import svg.SvgWriter.SvgNode;
import svg.WebViewAttr;

public class PelvaRa extends BaseShape {
    private static Paint labelPaint;
    /**
     * Upper bound for width and height in resize, and the base of the right and bottom margins in
     * updateLayout.
     */
    private static float maxSize = (Workspace.getBaseSize() * 160.0f);
    private static Paint shadowPaint = new Paint();
    /**
     * Corners in order top-left, top-right, bottom-right, bottom-left. They are rewritten in
     * place, so the array returned by getControlPoints sees every update.
     */
    private Vec2[] corners = {new Vec2(), new Vec2(), new Vec2(), new Vec2()};
    private CustomViewChromeClient chromeClient;
    private SelfRefCallback callback = null;
    private RelativeLayout container2;
    /**
     * Size in workspace units; on screen it is multiplied by scale.
     */
    private float height = 480.0f;
    public RelativeLayout.LayoutParams layoutParams;
    private Workspace host = null;
    /**
     * Set and cleared by PageLoadClient; draw uses it to choose between the placeholder and the
     * cached bitmap.
     */
    boolean pageLoaded = false;
    private AppController owner;
    private Path path = new Path();
    private PadView padView = null;
    private float posX;
    private float posY;
    /**
     * Initial scroll offset handed to PageLoadClient and copied by copyShape; the live offset is
     * read from the web view when exporting.
     */
    private int scrollX = 0;
    private int scrollY = 0;
    private float scale = 1.0f;
    private TouchManager shapeType = null;
    private float width = 600.0f;
    private PageLoadClient webClient;
    WebView webView = null;
    private String url = null;

    public PelvaRa(AppController main, String str, float x, float y) {
        this(main, str, x, y, 600.0f, 480.0f, 0, 0);
    }

    static {
        // Translucent opaque-black fill at alpha 30 with rounded corners for the placeholder, and
        // white bold text for its label.
        shadowPaint.setColor(-16777216);
        shadowPaint.setAlpha(30);
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setPathEffect(new CornerPathEffect(6.0f));
        shadowPaint.setAntiAlias(true);
        shadowPaint.setDither(true);
        labelPaint = new Paint();
        labelPaint.setColor(-1);
        labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    private void drawOutline(Canvas canvas, Paint paint) {
        paint.setStrokeWidth(this.scale * 2.0f);
        applyHighlight(paint);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawPath(buildPath(), paint);
        // The mask filter is cleared after drawing so the paint passed in does not carry it into
        // later drawing.
        paint.setMaskFilter(null);
    }

    private Path buildPath() {
        // The path is built lazily and cached, and resetCorners empties it so the next call
        // rebuilds it from the current corners. Starting at corner 3 and visiting corners 0
        // through 3 closes the outline back at its starting point.
        if (this.path.isEmpty() && this.corners.length == 4) {
            this.path.moveTo(this.corners[3].x, this.corners[3].y);
            for (Vec2 vec2 : this.corners) {
                this.path.lineTo(vec2.x, vec2.y);
            }
        }
        return this.path;
    }

    private void resize(int i, int i2) {
        lockWrite();
        // Each side is the smaller of the request and maxSize, truncated to a whole number, and
        // both are written under the shape's write lock.
        this.width = (float) ((int) Math.min((float) i, maxSize));
        this.height = (float) ((int) Math.min((float) i2, maxSize));
        unlockWrite();
    }

    /**
     * This must run after any change to position or size. It recomputes the corners and empties
     * the cached path so buildPath draws the new rectangle.
     */
    private void resetCorners() {
        this.corners[0].x = this.posX;
        this.corners[0].y = this.posY;
        this.corners[1].x = this.posX + this.width;
        this.corners[1].y = this.posY;
        this.corners[2].x = this.posX + this.width;
        this.corners[2].y = this.posY + this.height;
        this.corners[3].x = this.posX;
        this.corners[3].y = this.posY + this.height;
        this.path.reset();
    }

    @Override
    public void setSize(float s) {
        // Changing scale only moves and resizes the screen view; the workspace position and
        // corners stay as they are.
        this.scale = s;
        updateLayout(0.0f, 0.0f);
    }

    @Override
    public void applyTransform(TransformMatrix transformMatrix) {
        float[] fArr = new float[4];
        fArr[0] = this.posX;
        fArr[1] = this.posY;
        fArr[2] = this.posX + this.width;
        fArr[3] = this.posY + this.height;
        transformMatrix.mapPoints(fArr);
        float[] fArr2 = new float[2];
        // Only the centre of the mapped diagonal is kept and the size is unchanged, so the shape
        // is moved but not resized or rotated. Example: at (0,0) with size 600 by 480, a 2x scale
        // about the origin maps the corners to (0,0) and (1200,960). The centre is (600,480),
        // which gives a new position of (300,240) at the same 600 by 480.
        fArr2[0] = (fArr[0] + fArr[2]) / 2.0f;
        fArr2[1] = (fArr[1] + fArr[3]) / 2.0f;
        this.posX = fArr2[0] - (this.width / 2.0f);
        this.posY = fArr2[1] - (this.height / 2.0f);
        updateLayout(0.0f, 0.0f);
        if (this.webView != null) {
            this.webView.requestLayout();
        }
        // Corners are rebuilt after the move so the outline path follows it, and then the bounds
        // are recomputed.
        resetCorners();
        this.recomputeBounds();
    }

    @Override
    public List getPoints() {
        if (this.corners == null) {
            return null;
        }
        // Triangles are taken from the current corners, which are read under the shape's read
        // lock.
        lockRead(true);
        List<Vec2> t = GeometryUtil.triangulate(this.corners);
        unlockRead();
        return t;
    }

    @Override
    public Object clone() {
        return copyShape();
    }

    @Override
    public BaseShape copyShape() {
        // The copy gets the stored starting scroll, not the web view's current one, and has no web
        // view until its own createWebView runs.
        return new PelvaRa(this.owner, this.url, this.posX, this.posY, this.width, this.height, this.scrollX, this.scrollY);
    }

    @Override
    public void draw(Canvas canvas, Paint paint, int i) {
        // During pan and transform strokes the live view is hidden so the canvas draws the shape
        // instead; showWebView or onRefresh brings it back. The values 8 and 0 below are View.GONE
        // and View.VISIBLE.
        if (this.shapeType.getStrokeState() == TouchManager.StrokeState.STROKE_PAN || this.shapeType.getStrokeState() == TouchManager.StrokeState.STROKE_TRANSFORM) {
            if (!(this.webView == null || this.webView.getVisibility() == 8)) {
                this.webView.setVisibility(View.GONE);
            }
        }
        this.style.applyTo(paint);
        // Mode 2 also draws the highlighted outline under the content.
        if (i == 2) {
            drawOutline(canvas, paint);
        }
        // Nothing is painted while the live view is visible, since it covers this area. Otherwise
        // the placeholder shows until the page has loaded, and then the last drawing cache is
        // drawn at the scaled position. A null cache draws nothing.
        if (this.webView == null || this.webView.getVisibility() != 0) {
            if (!this.pageLoaded || this.webView == null) {
                drawPlaceholder(canvas);
                return;
            }
            Bitmap drawingCache = this.webView.getDrawingCache();
            if (drawingCache != null) {
                canvas.drawBitmap(drawingCache, this.posX * this.scale, this.posY * this.scale, paint);
            }
        }
    }

    public void showWebView() {
        if (this.webView.getVisibility() != 0) {
            this.webView.setVisibility(View.VISIBLE);
        }
        updateLayout(0.0f, 0.0f);
        this.webView.invalidate();
    }

    public void drawPlaceholder(Canvas canvas) {
        canvas.drawPath(buildPath(), shadowPaint);
        // The label sits 8 pixels right of and 20 pixels below the scaled top-left corner.
        canvas.drawText("Website loading...", (this.corners[0].x * this.scale) + 8.0f, (this.corners[0].y * this.scale) + 20.0f, labelPaint);
    }

    @Override
    public Vec2 nearestPoint(Vec2 vec2, float dummy) {
        // Returns null for every query, so this shape offers no nearest point.
        return null;
    }

    public Bitmap captureBitmap() {
        try {
            if (this.webView != null) {
                // Uses the unscaled size at 4 bytes per pixel, so the default 600 by 480 needs
                // about 1.15 MB. If that allocation fails, or no web view exists yet, null is
                // returned.
                Bitmap createBitmap = Bitmap.createBitmap((int) this.width, (int) this.height, Bitmap.Config.ARGB_8888);
                this.webView.draw(new Canvas(createBitmap));
                return createBitmap;
            }
        } catch (OutOfMemoryError e) {
        }
        return null;
    }

    public float getX() {
        return this.posX;
    }

    public float getY() {
        return this.posY;
    }

    public void onRefresh(Object obj) {
        // Acts only when handed this shape, as SelfRefCallback does, and then does the same as
        // showWebView.
        if (obj == this) {
            if (this.webView.getVisibility() != 0) {
                this.webView.setVisibility(View.VISIBLE);
            }
            updateLayout(0.0f, 0.0f);
            this.webView.invalidate();
        }
    }

    public void setUrl(String str) {
        // The stored url is what toSvgElement exports and copyShape passes on.
        this.url = str;
    }

    public PelvaRa(AppController owner2, String str, float x, float y, float width2, float height2, int scrollX2, int scrollY2) {
        this.owner = owner2;
        this.host = owner2.getEditor();
        this.padView = owner2.getActivity().getPadView();
        this.url = str;
        // Starts as wrap-content and is overwritten at once with the scaled size. Since scale is
        // still 1 here, the view size equals the given size.
        this.layoutParams = new RelativeLayout.LayoutParams(-2, -2);
        this.width = width2;
        this.height = height2;
        this.layoutParams.width = (int) (this.scale * width2);
        this.layoutParams.height = (int) (this.scale * height2);
        this.container2 = (RelativeLayout) owner2.getActivity().findViewById(R.id.viewPanel);
        this.container2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("PelvaRa", "clickcasdasd");
            }
        });
        this.posX = x;
        this.posY = y;
        this.scrollX = scrollX2;
        this.scrollY = scrollY2;
        // Position and size must be set before resetCorners, which derives the corners from them.
        resetCorners();
        this.shapeType = owner2.getHandler();
    }

    public void dispose() {
        // The listener is disabled first so no further refresh reaches a view being destroyed.
        // WebView calls must run on the main thread, so teardown runs directly when already there
        // and is posted to it otherwise. createWebView must have run, since webView is used
        // without a null check.
        this.padView.setListenerEnabled(this.callback, false);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            this.container2.removeView(this.webView);
            this.webView.removeAllViews();
            this.webView.destroy();
            return;
        }
        this.owner.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PelvaRa.this.container2.removeView(PelvaRa.this.webView);
                PelvaRa.this.webView.removeAllViews();
                PelvaRa.this.webView.destroy();
            }
        });
    }

    public void dispatchTouch(MotionEvent event) {
        // Forwards the event unchanged to the live web view, which must exist.
        this.webView.dispatchTouchEvent(event);
    }

    @Override
    public Vec2[] getControlPoints() {
        // Returns the live array, not a copy, so callers share the same Vec2 objects that later
        // updates rewrite.
        return this.corners;
    }

    public void applyTransform2(TransformMatrix transformMatrix) {
        float[] fArr = new float[4];
        fArr[0] = this.posX;
        fArr[1] = this.posY;
        fArr[2] = this.posX + this.width;
        fArr[3] = this.posY + this.height;
        transformMatrix.mapPoints(fArr);
        // Unlike applyTransform, the mapped diagonal sets both position and size. A 2x scale about
        // the origin turns (0,0) at 600 by 480 into (0,0) at 1200 by 960, unless maxSize is
        // smaller. Only the two mapped corners count, so rotation is not kept.
        this.posX = fArr[0];
        this.posY = fArr[1];
        resize(Math.round(fArr[2] - fArr[0]), Math.round(fArr[3] - fArr[1]));
        updateLayout(0.0f, 0.0f);
        if (this.webView != null) {
            this.webView.requestLayout();
        }
        resetCorners();
        this.recomputeBounds();
    }

    @Override
    public SvgNode toSvgElement(RenderOptions renderOptions) {
        WebViewAttr webViewAttr;
        SvgNode svgNode = new SvgNode();
        svgNode.putAttribute("id", describe());
        svgNode.setTag(WebViewAttr.TAG);
        svgNode.putAttribute(WebViewAttr.X, "" + this.posX);
        svgNode.putAttribute(WebViewAttr.Y, "" + this.posY);
        // The live scroll offset is saved when a view exists, so the exported element records
        // where the page was scrolled.
        if (this.webView != null) {
            svgNode.putAttribute(WebViewAttr.SCROLL_X, "" + this.webView.getScrollX());
            webViewAttr = WebViewAttr.SCROLL_Y;
            StringBuilder sb2 = new StringBuilder();
            svgNode.putAttribute(webViewAttr, sb2.append("").append(this.webView.getScrollY()).toString());
        } else {
            svgNode.putAttribute(WebViewAttr.SCROLL_X, "0");
            svgNode.putAttribute(WebViewAttr.SCROLL_Y, "1");
        }
        svgNode.putAttribute(WebViewAttr.WIDTH, "" + this.width);
        svgNode.putAttribute(WebViewAttr.HEIGHT, "" + this.height);
        // Concatenation writes the text null when no url is set.
        svgNode.putAttribute(WebViewAttr.URL, "" + this.url);
        return svgNode;
    }

    public void createWebView() {
        // The view is built on the UI thread, so webView stays null until this runnable runs;
        // callers must not rely on it right after this method returns.
        this.owner.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PelvaRa.this.webView = new WebView(PelvaRa.this.owner.getActivity());
                // Both clients are attached before loadUrl, so the first onPageFinished restores
                // the saved scroll. PageLoadClient reads webView in its constructor, so it is
                // created after the view.
                PelvaRa.this.webClient = new PageLoadClient(PelvaRa.this.owner, PelvaRa.this, PelvaRa.this.scrollX, PelvaRa.this.scrollY);
                PelvaRa.this.webView.setWebViewClient(PelvaRa.this.webClient);
                PelvaRa.this.chromeClient = new CustomViewChromeClient(PelvaRa.this.owner, PelvaRa.this.webView, PelvaRa.this.owner.getActivity());
                PelvaRa.this.webView.setWebChromeClient(PelvaRa.this.chromeClient);
                PelvaRa.this.webView.getSettings().setLoadsImagesAutomatically(true);
                PelvaRa.this.webView.getSettings().setJavaScriptEnabled(true);
                PelvaRa.this.webView.getSettings().setBuiltInZoomControls(true);
                PelvaRa.this.webView.getSettings().setSaveFormData(true);
                // The drawing cache is what draw paints while the live view is hidden.
                PelvaRa.this.webView.setDrawingCacheEnabled(true);
                PelvaRa.this.webView.buildDrawingCache(false);
                // The shared layoutParams is attached here, so later updateLayout calls move the
                // view by editing it.
                PelvaRa.this.webView.setLayoutParams(PelvaRa.this.layoutParams);
                PelvaRa.this.updateLayout(0.0f, 0.0f);
                // Registers the callback with the pad view so it can trigger onRefresh on this
                // shape; dispose disables it again.
                PelvaRa.this.callback = new SelfRefCallback();
                PelvaRa.this.padView.setListenerEnabled(PelvaRa.this.callback, true);
                PelvaRa.this.padView.requestFocus();
                PelvaRa.this.container2.addView(PelvaRa.this.webView);
                PelvaRa.this.webView.loadUrl(PelvaRa.this.url);
                PelvaRa.this.padView.requestFocus();
                PelvaRa.this.recomputeBounds();
            }
        });
    }

    // Places the web view over the shape on screen; returns the margins that were set.
    public int[] updateLayout(float scrollX2, float scrollY2) {
        float pageWidth = this.host.getPageWidth();
        float pageHeight = this.host.getPageHeight();
        // Left and top margins are the shape's position mapped to the screen plus the offsets
        // passed in, rounded. Every caller in this class passes zero offsets.
        int round = Math.round(this.host.toScreenX(this.posX) + scrollX2);
        int round2 = Math.round(this.host.toScreenY(this.posY) + scrollY2);
        this.layoutParams.width = (int) (this.width * this.scale);
        this.layoutParams.height = (int) (this.height * this.scale);
        int[] iArr = new int[4];
        iArr[0] = round;
        iArr[1] = round2;
        // Right and bottom margins are the smaller of -(maxSize*scale) and 110% of the distance
        // left to the page edge. For a left margin of 100 on a 1000-wide page the second term is
        // 990, so the negative bound wins whenever maxSize*scale is positive.
        iArr[2] = Math.min((int) ((-maxSize) * this.scale), Math.round((pageWidth - ((float) round)) * 1.1f));
        iArr[3] = Math.min((int) ((-maxSize) * this.scale), Math.round((pageHeight - ((float) round2)) * 1.1f));
        this.layoutParams.setMargins(round, round2, iArr[2], iArr[3]);
        return iArr;
    }

    /**
     * Continuation handed to the pad view; each resume refreshes this shape's live view and
     * returns null.
     */
    private class SelfRefCallback implements Item.Continuation {
        private SelfRefCallback() {
        }

        @Override
        public Object resume(Object obj) {
            PelvaRa.this.onRefresh(PelvaRa.this);
            return null;
        }
    }
}
