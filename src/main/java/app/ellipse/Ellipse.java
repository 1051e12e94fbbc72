/*
 * Models an ellipse as four cubic Bezier quarter arcs, made by mapping a unit circle through an
 * affine transform built from a center and two radius vectors. The constructor builds the
 * quarters, joins the first quarter's start point to the last quarter's end point, and only then
 * creates the EllipseState that records the geometry. setPoints and applyTransform change the
 * center and radii. The stored transform is kept in step with them, so getSegmentAt can map a
 * position back into the unit-circle frame. toSvgElement exports an SVG ellipse element rather
 * than a path.
 */
package app.ellipse;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.alsatro.ui.menu.SelectionMenu;

import app.shape.BaseShape;
import app.shape.SegmentPath;
import app.shape.Vec2;
import app.snap3.ControlPoint;

import curves.BezierCurve;

import geometry.Arc;
import geometry.CrashLog;
import geometry.TransformMatrix;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

import svg.EllipseAttr;
import svg.PathAttr;
import svg.SvgWriter;
import svg.TransformAttr;

public class Ellipse extends SegmentPath {

	private TransformMatrix transform;

	public Ellipse(Vec2 center, Vec2 aVector, Vec2 bVector) {
		super(null);
		this.centerPoint = center.clone();
		this.radiusAPoint = aVector.clone();
		this.radiusBPoint = bVector.clone();
		buildSegments();
		attachSegmentHandles();
		// Both points come from the unit point (0,-1), so they coincide. Merging them closes the
		// outline on one shared control point.
		ControlPoint firstPoint = segments.get(0).splitLink.start;
		firstPoint.mergeFrom(segments.get(segments.size() - 1).splitLink.end);

		for (BezierCurve splitShape : segments) {
			splitShape.splitLink.setEnabled(false);
		}

		// This must run last, because EllipseState reads getRadiusA, getRadiusB and getCenter in
		// its constructor.
		state = new EllipseState(this);
	}

	private void buildSegments() {

		// Offset of each inner control point from its arc end, in unit-circle coordinates. It sets
		// how closely each cubic follows its quarter arc.
		final float control1 = 0.551784f;

		// unit circle as four cubic Bezier quarter arcs, mapped onto the ellipse below
		float coords[] = { 0, -1,
				control1, -1,
				1, -control1,
				1, 0,

				1 , 0,
				1 , control1,
				control1, 1,
				0 , 1,

				0 , 1,
				-control1 , 1,
				-1 , control1,
				-1 , 0,

				-1 , 0,
				-1 , -control1,
				-control1 , -1,
				0 , -1 };

		transform = new TransformMatrix();
		// Sends local (0,0) to the center, local (0,1) to center+A and local (1,0) to center+B, so
		// a point (x,y) lands at center + x·B + y·A. Example: center (10,10), A=(0,5), B=(3,0)
		// sends (1,0) to (13,10) and (0,-1) to (10,5).
		transform.setPointMapping(new float[] { 0, 0, 0, 1, 1, 0,},
				new float[] { getCenter().x, getCenter().y, getCenter().x + radiusAPoint.x,
						getCenter().y + radiusAPoint.y, getCenter().x + radiusBPoint.x, getCenter().y +
						radiusBPoint.y });

		transform.mapPoints(coords);


		// Each quarter takes 8 floats (start, c1, c2, end). On a rebuild the existing BezierCurve
		// objects are updated in place, and new ones are created only when fewer than four exist.
		for (int i = 0; i < 4; i++) {

			Vec2 start = new Vec2(coords[8 * i], coords[8 * i + 1]);
			Vec2 c1    = new Vec2(coords[8 * i + 2], coords[8 * i + 3]);
			Vec2 c2    = new Vec2(coords[8 * i + 4], coords[8 * i + 5]);
			Vec2 end   = new Vec2(coords[8 * i + 6], coords[8 * i + 7]);

			if (i <= segments.size() - 1) {
				segments.get(i).setPoints(start, c1, c2, end);
			} else {
				BezierCurve newSeg = new BezierCurve(new Vec2[] { start, c1, c2, end }, this);
				segments.add(newSeg);
			}
		}
	}

	@Override
	protected Ellipse deepCopy(HashMap bindings) {
		Ellipse newEllipse = new Ellipse(centerPoint, radiusAPoint, radiusBPoint);
		if(newEllipse.segments.size() != 4 || segments.size() != 4) {
			CrashLog.logStack(getClass().getSimpleName(), "while cloning, doesn't have 4 segments");
		} else {
			for(int i = 0; i < 4; i++ ) {
				bindings.put((BaseShape) segments.get(i), (BaseShape) newEllipse.segments.get(i));
			}
		}
		newEllipse.setStyle(getStyle());
		return newEllipse;
	}

	private Vec2 radiusAPoint;
	private Vec2 radiusBPoint;
	private Vec2 centerPoint;
	private EllipseState state;

	/**
	 * Compares radius lengths with a fixed tolerance of 1 unit. For example, lengths 5 and 5.6
	 * count as a circle, while 5 and 6 do not.
	 */
	public boolean isCircle() {
		return Math.abs(radiusAPoint.length() - radiusBPoint.length()) < 1;
	}

	/**
	 * Only circles are tested: a point is near the edge when its distance from the center is
	 * within threshold of radius A. Non-circles always return false.
	 */
	public boolean isNearEdge(Vec2 p, float threshold) {
		if (isCircle()) {
			double dist =  p.distanceTo(getCenter());
			return Math.abs(dist - radiusAPoint.length()) < threshold;
		}
		else {
			return false;
		}
	}

	public Vec2 getCenter() {
		return centerPoint.clone();
	}


	@Override
	public EllipseState getLabel() {
		return state;
	}


	public Vec2 getRadiusA() {
		return radiusAPoint.clone();
	}

	public Vec2 getRadiusB() {
		return radiusBPoint.clone();
	}

	/**
	 * Returns null until four quarters and a transform exist. In the local frame, quarter 0 spans
	 * x≥0,y<0, quarter 1 spans x≥0,y≥0, quarter 2 spans x<0,y≥0 and quarter 3 spans x<0,y<0.
	 * Points on an axis go to the non-negative side.
	 */
	public BezierCurve getSegmentAt(Vec2 position) {
		if (segments.size() < 4 || transform == null) {
			return null;
		}

		// pick the quarter by the quadrant of the position in the ellipse's local frame
		TransformMatrix trans = new TransformMatrix();
		transform.invertInto(trans);
		Vec2 localOriginDelta = position.clone();
		localOriginDelta.transformBy(trans);
		BezierCurve portion;

		if (localOriginDelta.x  < 0 && localOriginDelta.y < 0) {
			portion = segments.get(3);
		}
		else if (localOriginDelta.x  < 0) {
			portion = segments.get(2);
		}
		else if (localOriginDelta.y < 0) {
			portion = segments.get(0);
		}
		else {
			portion = segments.get(1);
		}
		return portion;
	}

	/**
	 * If any argument is null, the call does nothing. The three fields are written under the write
	 * lock, then the quarters are rebuilt from them and the path is invalidated.
	 */
	public void setPoints(Vec2 aRadius, Vec2 bRadius, Vec2 center) {
		if (aRadius == null || bRadius == null
				|| center == null) {
			return;
		}
		lockWrite();
		radiusAPoint.setFrom(aRadius);
		radiusBPoint.setFrom(bRadius);
		centerPoint.setFrom(center);
		unlockWrite();
		buildSegments();
		super.invalidatePath();
	}

	@Override
	public void applyTransform(TransformMatrix transform) {
		// The center is mapped as a point, with translation. The radii are mapped as vectors,
		// without translation.
		transform.mapPointsInPlace(centerPoint);
		transform.mapVectorsInPlace(radiusAPoint);
		transform.mapVectorsInPlace(radiusBPoint);
		// The field is named through this because the parameter shadows it. Concatenating keeps
		// the inverse used by getSegmentAt consistent with the moved quarters.
		this.transform.postConcat(transform);
		super.applyTransform(transform);
	}

	@Override
	public Collection getChildren() {
		// Circles report no children. Other ellipses report one Arc between the two ends of the A
		// axis, center+A and center−A.
		if(isCircle()) {
			return Collections.emptyList();
		} else {
			Collection result = Collections.singleton(new Arc(getCenter().add(radiusAPoint),
					getCenter().minus(radiusAPoint)));
			return result;
		}
	}

	float scale3 = 1;

	@Override
	protected void drawControlLines(Canvas canvas, Paint paint) {
		(style.isVisible() ? style : SelectionMenu.getPaintStyle()).applyTo(paint);
		drawStroke(canvas, paint);
	}



	@Override
	public SvgWriter.SvgNode toSvgElement(SvgWriter.RenderOptions options) {

		// Returns null when no quarters have been built.
		if (segments.isEmpty()) {
			return null;
		}

		// The exported center is shifted by (options.width, options.height). The radius vectors
		// are not shifted.
		Vec2 offcenter = new Vec2(options.width, options.height);
		SvgWriter.SvgNode result = new SvgWriter.SvgNode(EllipseAttr.TAG);

		Vec2 center = centerPoint.add(offcenter);
		Vec2 rx = radiusAPoint.clone();
		Vec2 ry = radiusBPoint.clone();

		result.putAttribute(EllipseAttr.CX, String.valueOf(center.x));
		result.putAttribute(EllipseAttr.CY, String.valueOf(center.y));
		result.putAttribute(EllipseAttr.RX, String.valueOf(rx.length()));
		result.putAttribute(EllipseAttr.RY, String.valueOf(ry.length()));

		// rx lies along A, so the rotation is A's angle converted from radians to degrees. For
		// example, π/2 gives 90, applied around the shifted center.
		double angle = radiusAPoint.angle() * 180d / Math.PI;
		TransformMatrix mat = new TransformMatrix();
		mat.setRotationAround((float) angle, center.x, center.y);
		result.putAttribute(TransformAttr.TRANSFORM, SvgWriter.matrixToString(mat));

		// The raw center and both radius vectors are also written out, since rx, ry and the
		// rotation alone do not say which vector is A or B or their signs.
		result.putAttribute(EllipseAttr.AVERAGE,String.valueOf(center.x) + ","
				+ String.valueOf(center.y));
		result.putAttribute(EllipseAttr.PC, String.valueOf(rx.x) + ","
				+ String.valueOf(rx.y));
		result.putAttribute(EllipseAttr.SC, String.valueOf(ry.x) + ","
				+ String.valueOf(ry.y));

		result.putAttribute("id", describe());

		result.putAttribute(PathAttr.STROKECAP, "round");

		result.putAttribute(PathAttr.STROKEJOIN, "round");
		SvgWriter.applyStyle(result, getStyle());
		return result;
	}
}
