/*
 * Holds a shape's drawing style: stroke and fill colors with their alpha, width, paint style,
 * dash, fill pattern, spacing, visibility and a mark flag. applyTo copies the width, style, dash
 * and the color that matches the paint style onto an Android Paint. Defaults are an opaque black
 * stroke of width 8 with a fully transparent fill.
 */
package app.shape;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import app.editor.FontItem;

public class StrokeStyle {

	private float strokeWidth=8.0f;
	private int joinFlags=17;
	private Paint.Style style=Paint.Style.STROKE;
	private FontItem fillPattern=null;
	private DashEffect dashEffect=null;
	private int fillColor=0;
	private int strokeColor=0xFF000000;
	public Paint applyTo(Paint paint) {

		// A null Paint is returned as null.
		if (paint == null)
			return paint;

		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(style);
		paint.setPathEffect(dashEffect);
		int alpha;

		// The color is chosen after setStyle. FILL uses the fill color, while STROKE or
		// FILL_AND_STROKE use the stroke color, and the alpha comes from that same color. Join
		// flags, fill pattern and spacing are not applied.
		if (paint.getStyle() == Paint.Style.FILL) {
			paint.setColor(fillColor);
			alpha = getFillAlpha();
		} else {
			paint.setColor(strokeColor);
			alpha = getStrokeAlpha();

		}
		paint.setAlpha(alpha);
		return paint;
	}

	public void clearDash() {
		this.dashEffect = null;
	}

	public void setDash(float... ds) {

		this.dashEffect = new DashEffect(ds, 0f);
	}

	public int getFillAlpha() {
		return Color.alpha(fillColor);
	}

	public int getFillColor() {
		return fillColor;
	}

	public FontItem getFillPattern() {
		return fillPattern;
	}

	public int getJoinFlags() {
		return joinFlags;
	}

	public float getSpacing() {
		return spacing;
	}

	public float[] getDashIntervals() {
		if (dashEffect == null || !(dashEffect instanceof DashEffect))
			return null;

		DashEffect d2 = (DashEffect) dashEffect;
		return d2.getIntervals();
	}

	public DashEffect getDashEffect() {
		return dashEffect;
	}

	public int getStrokeAlpha() {
		return Color.alpha(strokeColor);
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

	public Paint.Style getStyle() {
		return style;
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * Fill pattern and dash are compared by reference, while colors, width, style, visibility,
	 * spacing and join flags are compared by value. The marked flag is ignored.
	 */
	public boolean equalsStyle(StrokeStyle style2) {
		if (this.fillColor != style2.fillColor)
			return false;
		if (this.strokeColor != style2.strokeColor)
			return false;
		if (this.strokeWidth != style2.strokeWidth)
			return false;
		if (this.style != style2.style)
			return false;
		if (this.visible != style2.visible)
			return false;
		if (this.fillPattern != style2.fillPattern)
			return false;
		if (this.dashEffect != style2.dashEffect)
			return false;
		if (spacing != style2.spacing)
			return false;
		if (joinFlags != style2.joinFlags)
			return false;
		return true;
	}

	private float spacing=50f;
	private Paint cachedPaint;
	private boolean visible=true;
	private boolean marked=false;

	public void setFilled(boolean filled) {

		this.style = filled ? Paint.Style.FILL : Paint.Style.STROKE;
		cachedPaint = null;
	}

	public void setFillAlpha(int alpha) {

		// Keeps red, green and blue and replaces only the alpha: a fill of 0xFF00FF00 with alpha
		// 128 becomes 0x8000FF00.
		fillColor = Color.argb(alpha, Color.red(fillColor), Color.green(fillColor), Color.blue(fillColor));
		cachedPaint = null;
	}

	public void setFillColor(int color) {

		this.fillColor = color;
		cachedPaint = null;
	}

	public void setFillPattern(FontItem fillPattern) {
		this.fillPattern = fillPattern;
		cachedPaint = null;
	}

	public void setSpacing(float spacing) {
		this.spacing = spacing;
	}

	public void setStrokeAlpha(int alpha) {
		strokeColor = Color.argb(alpha, Color.red(strokeColor), Color.green(strokeColor), Color.blue(strokeColor));
		cachedPaint = null;
	}

	public void setStrokeColor(int color) {
		this.strokeColor = color;

		cachedPaint = null;
	}

	public void setStrokeWidth(float width) {
		this.strokeWidth = width;
		cachedPaint = null;
	}

	public void setStyle(Paint.Style style) {
		this.style = style;
		cachedPaint = null;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** Whether the shape was already marked for deletion during a cleanup pass. */
	public boolean isMarked() {
		return marked;
	}

	public void setMarked(boolean marked) {
		this.marked = marked;
	}

	private StrokeStyle(float strokeWidth, int strokeColor, int alpha, Paint.Style fillFlags, DashEffect dashEffect2) {
		// The stroke color also becomes the fill color, but the alpha is applied only to the
		// stroke.
		this(strokeWidth, strokeColor, strokeColor, alpha, fillFlags, dashEffect2, true);
	}

	private StrokeStyle(float strokeWidth, int strokeColor, int fillColor, int alpha, Paint.Style style, DashEffect dashEffect, boolean visible) {

		this.strokeWidth = strokeWidth;
		this.strokeColor = strokeColor;
		// This must follow the stroke color assignment, because it rebuilds that color with the
		// new alpha.
		setStrokeAlpha(alpha);
		this.setFillColor(fillColor);
		this.style = style;
		this.visible = visible;
		this.dashEffect = dashEffect == null ? null : dashEffect.clone();

	}

	public StrokeStyle(Paint paint) {
		// Paint.getColor already carries the Paint's alpha, so the stroke keeps that alpha and the
		// fill takes the whole color. No dash is taken.
		this(paint.getStrokeWidth(), paint.getColor(), paint.getAlpha(), paint.getStyle(), (DashEffect) null);
	}

	public StrokeStyle() {
	}

	/**
	 * Copies every setting except the marked flag, cloning any dash so the two styles do not share
	 * a DashEffect.
	 */
	public StrokeStyle(StrokeStyle otherStyle) {
		this.strokeWidth = otherStyle.strokeWidth;

		this.strokeColor = otherStyle.strokeColor;
		this.fillColor = otherStyle.fillColor;

		this.style = otherStyle.style;
		this.visible = otherStyle.visible;
		this.dashEffect = otherStyle.dashEffect;
		if (dashEffect != null)
			this.dashEffect = dashEffect.clone();
		this.fillPattern = otherStyle.fillPattern;
		this.spacing = otherStyle.spacing;
		this.joinFlags = otherStyle.joinFlags;

	}

	/**
	 * Keeps its own copy of the intervals and phase so a style can read them back and clone the
	 * dash.
	 */
	public class DashEffect extends DashPathEffect {
		float[] intervals;
		float phase;

		@Override
		protected DashEffect clone() {
			return new DashEffect(intervals.clone(), phase);
		}

		public DashEffect(float[] intervals, float phase) {
			super(intervals, phase);
			this.intervals = intervals.clone();
			this.phase = phase;
		}

		public float[] getIntervals() {
			return intervals;
		}
	}
}
