/*
 * Models a circular arc through a start, a middle and an end point as a chain of cubic Bezier
 * curves inside a SegmentPath. The constructor and setPoints feed the points to computeSegments,
 * which maps the unit-circle quarter curves onto the arc's circle and trims the last one to the
 * leftover angle. initSegments and rebuildSegments then copy the results into pooled BezierCurve
 * objects under the write lock, moving curves between segments and spareSegments. With no center,
 * the arc becomes a single straight curve from start to end.
 */
package app.shape;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.slice.SliceState;
import app.snap3.ControlLine2;
import com.alsatro.ui.menu.SelectionMenu;
import curves.BezierCurve;
import geometry.CrashLog;
import geometry.GeometryUtil;
import geometry.LineMath;
import geometry.TransformMatrix;
import svg.PathAttr;
import svg.SvgWriter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * A circular arc through a start, a middle and an end point, made of cubic Bezier segments.
 * <p>
 * Curves that are not in use are kept in spareSegments and reused when the arc is rebuilt.
 */
public class ArcShape extends SegmentPath {
	
	/**
	 * Swept angle in radians, set only by computeSegments and left unchanged on the straight-line
	 * path.
	 */
	private double arcAngle;
	private Vec2 center;
	
	private Vec2 start, middle, end;
	/**
	 * Created in attachSegmentHandles, set as every curve's splitLink and returned by getLabel.
	 */
	private SliceState painter;
	private Vec2 arcDirection;
	
	/**
	 * Raw list of BezierCurve; in this class's code the four curves made in initSegments are
	 * always split between segments and this list.
	 */
	private LinkedList spareSegments = new LinkedList();
	
	
	/**
	 * @param utilCenterCopy center of the circle, or null for a straight segment
	 */
	public ArcShape(Vec2 start, Vec2 end, Vec2 middle, Vec2 utilCenterCopy) {
		super(null);
		this.start = start.clone();
		this.end = end.clone();
		this.middle = middle.clone();
		this.center = utilCenterCopy == null? null : utilCenterCopy.clone();

		// This must run before initSegments, which hands painter to every new curve.
		attachSegmentHandles();
		initSegments();
	}

	@Override
	public void attachSegmentHandles() {
		painter = new SliceState(this);
	}
	 
	
	private void initSegments() {
		// Four curves, one per quarter-curve row in computeSegments, all collapsed onto middle
		// until used.
		for(int i = 0; i < 4; i++) {
			BezierCurve line = new BezierCurve(new Vec2[]{middle, middle, middle, middle}, this);
			line.splitLink = painter;
			spareSegments.addLast(line);
		}
		 
		this.lockWrite();
		ArrayList<Vec2[]> coords = computeSegments();
		for(int i = 0; i < coords.size(); i++) {
			Vec2[] cps = coords.get(i);
			BezierCurve curve = (BezierCurve) spareSegments.pop();
			curve.setPoints(cps[0], cps[1], cps[2], cps[3]);
			segments.add(curve);
		}
		this.unlockWrite();
		super.invalidatePath();
	}
	

	/**
	 * Splits the arc into groups of four Bezier control points; without a center,
	 * a single straight segment from start to end.
	 */
	private ArrayList<Vec2[]> computeSegments() {

		ArrayList<Vec2[]> chunks = new ArrayList<Vec2[]>();
		if(this.center == null) {
			Vec2 mid = start.midpoint(end);
			chunks.add(new Vec2[]{start, mid, mid, end});
			return chunks;
		}

		boolean isCircleArc = GeometryUtil.isClockwise(start, middle, end);
		// When the angle seen from the middle point is below a right angle, the arc through the
		// middle is the larger one, so arcAngle below becomes 2π minus the angle between the
		// radii.
		boolean shouldFindInnerAngle = start.minus(middle).angleBetween(end.minus(middle)) < Math.PI / 2;
		Vec2 startRadius = start.minus(center);
		Vec2 endRadius = end.minus(center);
		
		final boolean shift = shouldFindInnerAngle;
		boolean stripAmount = shift;
		this.arcAngle = stripAmount? Math.PI * 2 - startRadius.angleBetween(endRadius) : startRadius.angleBetween(endRadius);
		arcDirection = startRadius.perpendicular();
		
		
		float[] pts;

		// quarter circles of the unit circle as cubic Bezier control points
		if(isCircleArc) {
			pts = new float[] {
					0,1, 			0.551784f,1, 	1,0.551784f, 					1,0, 
					1,0, 		  	1,-0.551784f, 	0.551784f,-1, 					0,-1,
					0,-1, 		-0.551784f,-1, 	-1,-0.551784f, 				-1,0,
					-1,0, 		-1,0.551784f, 	 -0.551784f,1, 					0,1,
					
					};
		} else {
			pts = new float[] {
					0,1, 		-0.551784f,1, 	-1,0.551784f, 					-1,0, 
					-1,0, 	-1,-0.551784f, 	-0.551784f,-1, 					0,-1,
					0,-1, 	 0.551784f,-1, 		 1,-0.551784f, 				1,0,
					1,0, 	1,0.551784f, 	 0.551784f,1, 							0,1,
					
					};
		}
		// The unit x axis is mapped onto the perpendicular of the start radius and the unit y axis
		// onto the start radius itself, so (0,1), where every point table begins, lands exactly on
		// start.
		TransformMatrix mapping = new TransformMatrix();
		float[] realCoords = new float[] { 0, 0,  0, 1f, 1, 0 };
		mapping.setPointMapping(realCoords, new float[] {
				center.x, center.y,
				center.x + startRadius.x, center.y + startRadius.y,
				center.x + arcDirection.x, center.y + arcDirection.y
		});
		
		mapping.mapPoints(pts);
		
		final double maxCurveArc = Math.PI / 2;
		// For example, arcAngle 3π/4 gives fullCurves 2 and arcFraction 0.5: the first quarter
		// curve is kept whole and the second is split at t 0.5.
		int fullCurves = (int)(arcAngle / maxCurveArc) + 1;
		double arcFraction = (arcAngle % maxCurveArc) / maxCurveArc;
		for(int i = 0; i < fullCurves * 8; i+=8) {
			Vec2[] quadratic = new Vec2[] {
					new Vec2(pts[i + 0], pts[i + 1]), 	new Vec2(pts[i + 2], pts[i + 3]), 
					new Vec2(pts[i + 4], pts[i + 5]), 	new Vec2(pts[i + 6], pts[i + 7]) };
			
		 
			// Only the final iteration is split, keeping the part before arcFraction.
			if(i + 8 >= fullCurves * 8) {
				// the last curve covers only the remaining fraction of a quarter circle
				Vec2[][] splits = splitCurve(quadratic, arcFraction);
				quadratic = splits[0];
			}
			
			chunks.add(quadratic);
			
		}
		// use the exact endpoints at both ends
		chunks.get(chunks.size() - 1)[3] = end;
		chunks.get(0)[0] = start;
		
		
		return chunks;
		
	}
	private void rebuildSegments() {
		this.lockWrite();
		ArrayList<Vec2[]> coords = computeSegments();
		int i;
		for(i = 0; i < coords.size(); i++) {
			Vec2[] cps = coords.get(i);
			if(i < segments.size()) {
				BezierCurve curve = (BezierCurve) segments.get(i);
				curve.setPoints(cps[0], cps[1], cps[2], cps[3]);
			} else {
				// take a spare curve
				BezierCurve curve = (BezierCurve) spareSegments.pop();
				curve.setPoints(cps[0], cps[1], cps[2], cps[3]);
				segments.add(curve);
			}
		}
		// Curves not needed any more are collapsed onto the nearer end and kept as spares.
		while(i < segments.size()) {
			BezierCurve curve = (BezierCurve)segments.get(i);
			segments.remove(i);
			
			Vec2 center;
			if(curve.getStop().distanceTo(start) < curve.getStart().distanceTo(end)) center = start;
			else center = end;
			curve.setPoints(center, center, center, center);
			spareSegments.push(curve);
		}
		this.unlockWrite();
		super.invalidatePath();
	}
	/**
	 * @return the center of the circle through the three points, or null when there is none
	 * or it lies too far away
	 */
	public static Vec2 intersect(Vec2 pv1, Vec2 point, Vec2 pv2) {
		
		Vec2 center1 = pv1.midpoint(point);

		Vec2 control1 = center1.add(point.minus(pv1).perpendicular());
		Vec2 center2 = point.midpoint(pv2);
		Vec2 control2 = center2.add(pv2.minus(point).perpendicular());
		

		Vec2 intersect = LineMath.intersectSegments(center1, control1, center2, control2);
	
		if(intersect == null)
			return null;
		double d = intersect.distanceTo(pv1);
		if(d > pv2.distanceTo(pv1) * 3 || d > 1000)
			return null;
		return intersect;
	}

	/**
	 * Splits a cubic Bezier curve at t.
	 * @return two Bezier curves, the part before t and the part after t
	 */
	private Vec2[][] splitCurve(Vec2[] line, double t) {
		Vec2[][] components = new Vec2[2][4];
		Vec2 fst = line[0].interpolate(line[1], t);
		Vec2 mid = line[1].interpolate(line[2], t);
		Vec2 lst = line[2].interpolate(line[3], t);
		Vec2 fst2 = fst.interpolate(mid, t);
		Vec2 mid2 = mid.interpolate(lst, t);
		
		Vec2 middle = fst2.interpolate(mid2, t);
		
		components[0] = new Vec2[]{ line[0], fst, fst2, middle };
		components[1] = new Vec2[]{ middle, mid2, lst, line[3] };
		return components;
	}
	@Override
	protected ArcShape deepCopy(HashMap alreadyCopied) {
			// The new arc rebuilds its own curves from the points, and then each old active
			// segment is mapped to the new one at the same position, so later copies find these
			// curves in alreadyCopied. Spare curves are not mapped. On a size mismatch the problem
			// is logged and only the common prefix is mapped.
			ArcShape realCopy = new ArcShape(this.start, this.end, this.middle, this.center);
			if(realCopy.segments.size() != segments.size()) {
				CrashLog.logStack(getClass().getSimpleName(), "while cloning, doesn't have same segments size");
			}
			
			for(int i = 0; i < segments.size() && i < realCopy.segments.size(); i++) {
				alreadyCopied.put(segments.get(i), realCopy.segments.get(i));
			}
			
			realCopy.setStyle(this.getStyle());
			return realCopy;
	}
	public double getArcAngle() {
		return arcAngle;
	}
	public Vec2 getCenterCopy() {
		return center != null?  center.clone() : null;
	}
	
	@Override
	public ControlLine2 getLabel() {
		return painter;
	}
	
	public Vec2 getEndCopy() {
		return end.clone();
	}
	public Vec2 getMiddlePoint() {
		// Returns the stored instance rather than a clone, so changes to it alter this arc's
		// middle point.
		return middle;
	}
	
	public Vec2 getStartCopy() {
		return start.clone();
	}
	
	

	@Override
	public void applyTransform(TransformMatrix t) {
		super.applyTransform(t);
				// Only the defining points and the center are moved here; arcAngle and
				// arcDirection keep their old values.
				t.mapPointsInPlace(start, middle, end);
		if(this.center != null)
			this.center.transformBy(t);
	}
	public void setPoints(Vec2 start, Vec2 end, Vec2 middle) {
		this.start = start.clone();
		this.end = end.clone();
		this.middle = middle.clone();
		// A null result from intersect makes rebuildSegments produce the straight-line form.
		this.center = intersect(start, middle, end);
		rebuildSegments();
	}
	 
	@Override
	public Collection getChildren2() {
		ArrayList all = new ArrayList();
		// Spare curves come first and are included even though they are collapsed.
		all.addAll(spareSegments);
		all.addAll(segments);
		return all;
	}

	@Override
	public Vec2 getStart() {
		Vec2 orig = super.getStart();
		// Falls back to the stored start when SegmentPath reports none.
		return orig == null? getStartCopy() : orig;
	}
	@Override
	public Vec2 getStop() {
		Vec2 orig = super.getStop();
		return orig == null? getEndCopy() : orig;
	}
	
	@Override
	  protected void drawControlLines(Canvas destination, Paint p) {
		  // An invisible style is swapped for the selection menu's paint style, so the stroke is
		  // still drawn.
		  StrokeStyle smooth = style.isVisible()? style : SelectionMenu.getPaintStyle(); 
			smooth.applyTo(p); 
		drawStroke(destination, p);
	  }
	
	@Override
	public SvgWriter.SvgNode toSvgElement(SvgWriter.RenderOptions opt) {
		float height = opt.height;
		float width = opt.width;
		// Each point is shifted by (width, height); with width 100 and height 50, a start of (5,5)
		// is written as (105,55).
		Vec2 offset = new Vec2(width, height);
		SvgWriter.SvgNode realPath = super.toSvgElement(opt);
		if(realPath == null) return null;
	
		realPath.putAttribute(PathAttr.PATH_TYPE, "circle-arc");
		realPath.putAttribute(PathAttr.START_POINT, start.add(offset).toString());
		realPath.putAttribute(PathAttr.END_POINT, end.add(offset).toString());
		realPath.putAttribute(PathAttr.MIDDLE_POINT, middle.add(offset).toString());
	
		if(center != null) {
			realPath.putAttribute(PathAttr.CIRCLE_CENTER, center.add(offset).toString());
		}
		return realPath;
	}
	
}
