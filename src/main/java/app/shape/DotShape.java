/*
 * Represents a single point as a filled circle around a mutable center, drawn on an Android canvas
 * at the current view scale and exported as an SVG circle whose radius is the style's stroke
 * width. Center and stroke width stay unscaled; scale is applied only when drawing, and transforms
 * move the center object in place.
 */
package app.shape;

import android.graphics.Canvas;
import android.graphics.Paint;

import geometry.TransformMatrix;
import svg.CircleAttr;
import svg.SvgWriter;
import svg.SvgWriter.RenderOptions;
import svg.SvgWriter.SvgNode;

import java.util.LinkedList;
import java.util.List;

public class DotShape extends BaseShape {
	private float scale = 1f;
	private Vec2 center;
	/**
	 * Draws the dot with whatever applyHighlight puts on the paint; draw calls it only when flag
	 * is 2, before the ordinary fill circle.
	 */
	private void drawDot(Canvas canvas, Paint p) {
		// Radius reads back the scaled stroke width, so the highlight circle matches the dot
		// drawn at width times scale.
		p.setStrokeWidth(style.getStrokeWidth() * scale);
		applyHighlight(p);
		canvas.drawCircle(center.x * scale, center.y * scale,
				p.getStrokeWidth(), p);
		// The mask filter is cleared so the fill circle drawn next in draw does not carry it.
		p.setMaskFilter(null); // reset
	}
	public DotShape(Vec2 center) {
		this.center = center;
	}

	@Override
	public void setStyle(StrokeStyle s) {
		// Stores a separate StrokeStyle built from the given one and forces it filled, so the dot
		// is always painted solid and the caller's style object is not changed here.
		style = new StrokeStyle(s);
		style.setFilled(true);
	}

	@Override
	public void setSize(float scale) {
		this.scale = scale;
	}

	@Override
	public void applyTransform(TransformMatrix m) {
		// A null matrix returns before the base class sees it, leaving the shape untouched.
		if (m == null)
			return;
		super.applyTransform(m);
		center.transformBy(m);
	}

	@Override
	public List getPoints() {
		// Describes the dot as one small triangle around the center with offsets (1,0), (-1,-1)
		// and (-1,1); for center (5,5) that is (6,5), (4,4) and (4,6).
		Vec2[] pointlist = new Vec2[3];
		pointlist[0] = center.add(new Vec2(1, 0));
		pointlist[1] = center.add(new Vec2(-1, -1));
		pointlist[2] = center.add(new Vec2(-1, 1));
		List res = new LinkedList();
		res.add(new PointList(pointlist));
		return res;
	}

	@Override
	public Vec2 nearestPoint(Vec2 p, float maxD) {
		// Always the center, whatever the query point or distance limit.
		return center.clone();
	}

	@Override
	public BaseShape copyShape() {
		// The copy gets its own center object, so transforming one dot leaves the other in place.
		DotShape ds = new DotShape(center.clone());
		ds.setStyle(getStyle());
		ds.scale = scale;
		return ds;
	}

	@Override
	public Vec2[] getControlPoints() {
		return new Vec2[]{center.clone()};
	}

	@Override
	public SvgNode toSvgElement(RenderOptions options) {
		SvgNode ret = new SvgNode(CircleAttr.TAG);
		ret.putAttribute(CircleAttr.CX, center.x + "");
		ret.putAttribute(CircleAttr.CY, center.y + "");
		// Center and radius are written unscaled, so the SVG does not depend on the current view
		// scale.
		ret.putAttribute(CircleAttr.R, style.getStrokeWidth() + "");
		ret.putAttribute("id", describe());
		SvgWriter.applyStyle(ret, this.getStyle());
		return ret;

	}

	@Override
	public void draw(Canvas canvas, Paint paint, int flag) {
		if (flag == 2)
			drawDot(canvas, paint);
		// The fill radius is the paint's stroke width after the style is applied, times scale:
		// width 2 at scale 3 gives radius 6.
		style.applyTo(paint);
		paint.setColor(getStyle().getStrokeColor());
		paint.setAlpha(getStyle().getStrokeAlpha());
		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(center.x * scale, center.y * scale, paint.getStrokeWidth() * scale,
				paint);
	}

	@Override
	public Object clone() {
		return copyShape();
	}

}
