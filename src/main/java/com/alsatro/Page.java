/*
 * Holds a page rectangle in page coordinates, a title, a fill style that acts as the page
 * background, and the time the page was last touched. Width and height are derived as right minus
 * left and bottom minus top, and no setter checks that they stay positive. toSvg turns the size
 * and background into an SVG root node. When asked, and when a workspace is linked, it also adds
 * view box values that it computes through that workspace's scale and offsets.
 */
package com.alsatro;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;

import geom.Bounds;

import app.shape.StrokeStyle;

import svg.SvgAttr;
import svg.SvgWriter;
import svg.StyleAttr;
import svg.ViewBoxAttr;

public class Page {

    private float left;
    private float right;
    private float top;
    private float bottom;
    /**
     * Package-private, so classes in the same package can set the title without going through
     * setTitle.
     */
    String title;
    /**
     * Milliseconds from SystemClock.elapsedRealtime, which counts from boot, so it compares only
     * with other values from that same clock.
     */
    private long lastTouched;
    private Paint paint = new Paint();
    private StrokeStyle paintStyle;
    private Workspace workspace;

    public float getBottom() {
        return this.bottom;
    }

    public RectF getBounds() {
        return new RectF(this.left, this.top, this.right, this.bottom);
    }

    public String getTitle() {
        return this.title;
    }

    public float getHeight() {
        return this.bottom - this.top;
    }

    public long getLastTouched() {
        return this.lastTouched;
    }

    public float getLeft() {
        return this.left;
    }

    public Bounds getBoundsRect() {
        return new Bounds(this.left, this.top, this.right, this.bottom);
    }

    public float getRight() {
        return this.right;
    }

    /**
     * The flag asks for the view box extras, which are added only when a workspace is present.
     * Width and height are written by string concatenation, so a width of 800 becomes "800.0".
     */
    public SvgWriter.SvgNode toSvg(boolean flag) {
        SvgWriter.SvgNode svgNode = new SvgWriter.SvgNode(SvgAttr.TAG);
        svgNode.putAttribute("id", "svg_root");
        svgNode.putAttribute(SvgAttr.WIDTH, "" + this.getWidth());
        svgNode.putAttribute(SvgAttr.HEIGHT, "" + this.getHeight());
        if (flag) {
            if (this.workspace != null) {
                // The view box size is the viewport size divided by the workspace scale; a 1080
                // wide viewport at scale 2 gives 540.0. The minimum corner is the page point under
                // the screen origin.
                svgNode.putExtra(ViewBoxAttr.VWIDTH, java.lang.Float.toString(this.workspace.scaleToPage(this.workspace.getPageWidth())));
                ViewBoxAttr vbHeightAttr = ViewBoxAttr.VHEIGHT;
                svgNode.putExtra(vbHeightAttr, java.lang.Float.toString(this.workspace.scaleToPage(this.workspace.getPageHeight())));

                svgNode.putExtra(ViewBoxAttr.MINX, java.lang.Float.toString(this.workspace.toPageX(0.0)));
                svgNode.putExtra(ViewBoxAttr.MINY, java.lang.Float.toString(this.workspace.toPageY(0.0)));
            }
        }
        // The mask drops the alpha byte so the color fits the six-digit form; opaque white
        // 0xFFFFFFFF becomes "#FFFFFF".
        String hexColor = String.format("#%06X", (Object)(0xFFFFFF & getPaintStyle().getFillColor()));
        svgNode.putStyle(StyleAttr.BACKGROUND, hexColor);

        return svgNode;
    }

    public StrokeStyle getPaintStyle() {
        return this.paintStyle;
    }

    public float getTop() {
        return this.top;
    }

    public float getWidth() {
        return this.right - this.left;
    }

    /**
     * Stamps and returns the same reading, so a caller can use the value without reading the
     * getter again.
     */
    public long touch() {
        long lastUpdate = SystemClock.elapsedRealtime();
        this.lastTouched = lastUpdate;
        return lastUpdate;
    }

    public void setBottom(float bottom) {
        this.bottom = bottom;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLeft(float left) {
        this.left = left;
    }

    public void setRight(float right) {
        this.right = right;
    }

    /**
     * Copies the four edges as given, without reordering them or checking them.
     */
    public void setBoundsRect(Bounds rect) {
        this.setTop(rect.top);
        this.setBottom(rect.bottom);
        this.setRight(rect.right);
        this.setLeft(rect.left);
    }

    public void setTop(float top) {
        this.top = top;
    }

    public Page(float left, float top, float right, float bottom, Workspace workspace) {
        this.title = null;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.paintStyle = new StrokeStyle();
        this.paintStyle.setStyle(Paint.Style.FILL);
        this.paintStyle.setFillColor(Color.WHITE);
        this.paintStyle.setStrokeColor(Color.WHITE);
        // The style is applied to the paint before its alphas are set, so the paint's alpha is set
        // on its own below. Later edits to paintStyle reach the paint only if applyTo is called
        // again.
        this.paintStyle.applyTo(this.paint);
        this.paintStyle.setFillAlpha(255);
        this.paintStyle.setStrokeAlpha(255);
        this.paint.setAlpha(255);
        this.workspace = workspace;
        this.title = null;
        this.lastTouched = SystemClock.elapsedRealtime();
    }

}
