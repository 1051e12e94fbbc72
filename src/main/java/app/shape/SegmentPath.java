/*
 * Polyline of BezierCurve segments kept in path order, each segment pointing back here through
 * parentGroup and container while it belongs to this path. An Android Path is cached with
 * coordinates multiplied by scale; it is rebuilt lazily in getPath when empty and is rewound after
 * structural edits. relinkSegments refreshes each segment's neighbour links after list changes,
 * and edits take the write lock while reads take the read lock. The deform methods drag one end
 * with a quadratic falloff, splitSegments breaks the chain into a new path, and UndoableSnapshot
 * restores an earlier segment list.
 */
package app.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import app.snap3.ControlLine2;
import app.snap3.ControlPoint;
import app.snap3.Connectable;
import app.shape2.AreaUpdater;
import app.shape2.PointNode;
import app.shape2.ShapeLinker;
import app.shape2.ShapeState;
import app.shape2.ShapeTracker;
import com.alsatro.ui.menu.SelectionMenu;
import curves.BezierCurve;
import geometry.CrashLog;
import geometry.TransformMatrix;
import svg.PathAttr;
import svg.SvgWriter;
import svg.SvgWriter.RenderOptions;
import svg.SvgWriter.SvgNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * A path made of consecutive bezier curve segments.
 */
public class SegmentPath extends GraphShape implements ShapeContainer {

	/**
	 * Path order; while a segment is listed here its parentGroup and container are this path.
	 */
	public ArrayList<BezierCurve> segments = new ArrayList<BezierCurve>();
	/**
	 * Cached drawing path in scaled coordinates; an empty path means getPath must rebuild it.
	 */
	private Path path = new Path();
	/**
	 * Style source, also handed to paths created by splitSegments.
	 */
	private RawLine parent; 

	public SegmentPath(RawLine parent) {
		this.parent = parent;
		if(parent != null) {
			setStyle(parent.getStyle());
		}
	}
	
	@Override
	public void recomputeBounds() {
		lockRead(true);
		// The bounds are the union of each segment's freshly recomputed bounds.
		clearBounds();
		for (Iterator iterator = segments.iterator(); iterator.hasNext();) {
			BezierCurve curve = (BezierCurve) iterator.next();
			curve.recomputeBounds();
			unionRects(curve.getBounds());
		}
		unlockRead();
	}
	
	@Override
	public boolean removeShape(BaseShape shape) {
		if (!(shape instanceof BezierCurve)) return false;
		BezierCurve rm = (BezierCurve) shape;
		int pos = segments.indexOf(rm);
		// Only the first or last segment can be removed here, so the chain never splits into two
		// pieces; splitSegments handles middle segments.
		if (pos == -1|| (pos > 0 && pos < segments.size() - 1)) return false;// in the middle
		return removeSegmentAt(pos);
	}

	private void relinkSegments() {
		for (int i = 0; i < segments.size(); i++) {
			BezierCurve curve = (BezierCurve) segments.get(i);
			// rightCurve is the previous segment and leftCurve the next; the ends get null.
			curve.rightCurve = i - 1 < 0 ? null : (BezierCurve) segments.get(i - 1);
			curve.leftCurve = i + 1 < segments.size() ? (BezierCurve) segments.get(i + 1) : null;
		}
	}

	public void invalidatePath() {
		// Rewinding empties the cache so the next getPath rebuilds it from the segments.
		path.rewind();
	}

	/**
	 * Rescales the cached path to the new size.
	 */
	@Override
	public void setSize(float size) {
		// The cache is rescaled by size/scale rather than rebuilt; for example, going from 1 to 2
		// doubles every cached coordinate.
		if (size == scale) return;
		TransformMatrix mat = new TransformMatrix();
		mat.setScaling(size / scale, size / scale);
		scale = size;
		path = mat.copyPathTransformed(path);
	}

	@Override
	public void applyTransform(final TransformMatrix matrix) {
		for (Iterator<BezierCurve> iterator = segments.iterator(); iterator.hasNext();) {
			BezierCurve bezierCurve = iterator.next();
			bezierCurve.applyTransform(matrix);
		}
		// The cached path holds coordinates times scale, so the matrix is wrapped in 1/scale and
		// scale scalings to act on the cache in the same space as the segments.
		final TransformMatrix transform = new TransformMatrix(matrix);
		transform.preScale(1 / scale, 1 / scale);
		transform.postScale(scale, scale);
		path = transform.copyPathTransformed(path);
		//altered shape points, so you must recompute the path bounds
		touch();
	}

	/**
	 * Detaches the segment's container and owner before the locked removal, then clears the path
	 * cache.
	 */
	private boolean removeSegmentAt(int index) {
		if (index == -1) return false;
		BezierCurve c = (BezierCurve) segments.get(index);
		c.setContainer(null);
		c.parentGroup = null;
		lockWrite();
		segments.remove(index);
		unlockWrite();
		invalidatePath();
		return true;
	}


	/**
	 * Each entry maps a segment array to its replacement; forward installs the key arrays in place
	 * of the value arrays and backward does the reverse. The owner is read from the first segment
	 * of the installed array; ownerless entries are logged and skipped, and the result is always
	 * true.
	 */
	public static boolean swapSegmentGroups(HashMap plan, boolean forward) {
		for (Iterator iterator = plan.keySet().iterator(); iterator.hasNext();) {
			BezierCurve[] from = (BezierCurve[]) iterator.next();
			BezierCurve[] to = (BezierCurve[]) plan.get(from);
			SegmentPath parent = (forward ? to[0] : from[0]).parentGroup;
			if (parent == null) {
				CrashLog.logStack("ConsecLine", "can't replace Bezier");
				continue;
			}
			if (forward) parent.replaceSegments(to, from);
			else parent.replaceSegments(from, to);
		}

		return true;
	}

	public boolean replaceSegments(BezierCurve[] from, BezierCurve[] to) {
		// from must be a contiguous run starting at from[0]: from.length items are removed at pos
		// whatever they are. Example: [a,b,c,d] with from [b,c] and to [x] gives [a,d], then
		// [a,x,d].
		int pos = segments.indexOf(from[0]);
		if (pos < 0) return false;
		lockWrite();
		for (BezierCurve curve : from) {
			curve.setContainer(null);
			curve.parentGroup = null;
			segments.remove(pos);
		}
		for (BezierCurve curve : to) {
			segments.add(pos++, curve);
			curve.setContainer(this);
			curve.parentGroup = this;
		}
		unlockWrite();
		// Relinking after the list is final gives the inserted run and its neighbours correct
		// links.
		relinkSegments();
		invalidatePath();
		return true;
	}

	/**
	 * Moves the start of the path to v, shifting every segment by a weight that
	 * falls off quadratically along the path.
	 * 
	 * @param v the new start position
	 * @param boundSeg segment whose predecessor keeps its end unchanged and ends the deformation, or null
	 * @return the segments that were moved
	 */
	public LinkedList deformFromStart(Vec2 v, BezierCurve boundSeg) {
		// The shift is v minus the first start, and the point at segment boundary i gets weight
		// (1-i/num)^2, with control points getting thirds-blends of the end weights. Example
		// num=2: segment 0 gets 1, .75, .5, .25 and segment 1 gets .25, .167, .083, 0, so joins
		// stay shared and the far end stays fixed.
		LinkedList affectedSegments = new LinkedList();
		if (segments.size() == 0) return affectedSegments;
		Vec2 slidingVec = new Vec2(v);
		slidingVec.subtractInPlace(((BezierCurve) segments.get(0)).startPoint);
		int num = segments.size();
		int lockPos = boundSeg != null ? segments.indexOf(boundSeg) : Integer.MIN_VALUE;
		// With no bound, or a bound not in the list, lockPos can never equal i+1, so every segment
		// moves.
		if (lockPos == -1) lockPos = Integer.MIN_VALUE;
		for (int i = 0; i < num; i++) {
			BezierCurve sc = (BezierCurve) segments.get(i);
			// The segment just before boundSeg keeps its cp2 and end and stops the loop, leaving
			// boundSeg and later segments untouched; a boundSeg at index 0 anchors nothing.
			boolean anchor = (i + 1 == lockPos);
			float ratek = 1 - ((float) i) / num;
			float ratek1 = 1 - ((float) i + 1) / num;
			float fc = ratek * ratek;
			float gc = ratek1 * ratek1;
			float ratio1 = (gc + 2 * fc) / 3;
			float ratio = (fc + 2 * gc) / 3;
			Vec2 nsp = sc.startPoint.add(slidingVec.scale(fc));
			Vec2 ncp1 = sc.controlPoint1.add(slidingVec.scale(ratio1));
			// the anchor segment keeps its end unchanged
			Vec2 ncp2 = anchor ? sc.controlPoint2 : sc.controlPoint2.add(slidingVec.scale(ratio));
			Vec2 nep = anchor ? sc.endPoint : sc.endPoint.add(slidingVec.scale(gc));
			sc.setPoints(nsp, ncp1, ncp2, nep);
			affectedSegments.add(sc);
			if (anchor) break;
		}
		touch();
		return affectedSegments;
	}

	/**
	 * Moves the end of the path to v, working from the last segment backwards and
	 * shifting every segment by a weight that falls off quadratically along the path.
	 * 
	 * @param v the new end position
	 * @param boundSeg segment whose successor keeps its start unchanged and ends the deformation, or null
	 * @return the segments that were moved
	 */
	public LinkedList deformFromEnd(Vec2 v, BezierCurve boundSeg) {
		LinkedList affectedSegments = new LinkedList();
		if (segments.size() == 0) return affectedSegments;
		Vec2 slidingVec = new Vec2(v);
		// Mirror of deformFromStart: i counts back from the last segment, the shift is v minus the
		// last end, and the same weights apply with start and end swapped.
		slidingVec.subtractInPlace(((BezierCurve) segments.get(segments.size() - 1)).endPoint);
		int num = segments.size();
		int lockPos = boundSeg != null ? segments.indexOf(boundSeg) : Integer.MIN_VALUE;
		if (lockPos == -1) lockPos = Integer.MIN_VALUE;
		for (int i = 0; i < num; i++) {
			BezierCurve sc = (BezierCurve) segments.get(segments.size() - 1 - i);
			// Anchors when the segment before this one in list order is boundSeg; that segment
			// keeps its start and cp1 and the loop stops.
			boolean anchor = (segments.size() - 1 - (i + 1) == lockPos);
			float ratek = 1 - ((float) i) / num;
			float ratek1 = 1 - ((float) i + 1) / num;
			float fc = ratek * ratek;
			float gc = ratek1 * ratek1;
			float ratio1 = (gc + 2 * fc) / 3;
			float ratio = (fc + 2 * gc) / 3;
			Vec2 nsp = sc.startPoint;
			if (!anchor) nsp = nsp.add(slidingVec.scale(gc));
			Vec2 ncp1 = sc.controlPoint1;
			if (!anchor) ncp1 = ncp1.add(slidingVec.scale(ratio));
			Vec2 ncp2 = sc.controlPoint2.add(slidingVec.scale(ratio1));
			Vec2 nep = sc.endPoint.add(slidingVec.scale(fc));
			sc.setPoints(nsp, ncp1, ncp2, nep);
			affectedSegments.add(sc);
			if (anchor) break;
		}
		touch();
		return affectedSegments;
	}

	@Override
	public Path getPath() {
		// Each segment gets its own moveTo, so the cache is a series of subpaths, each scaled by
		// scale; an empty segment list leaves it empty.
		if (path.isEmpty()) {
			lockRead(true);
			for (Iterator iterator = segments.iterator(); iterator.hasNext();) {
				BezierCurve segment = (BezierCurve) iterator.next();
				path.moveTo(segment.startPoint.x * scale, segment.startPoint.y * scale);
				path.cubicTo(segment.controlPoint1.x * scale, segment.controlPoint1.y * scale,
						segment.controlPoint2.x * scale, segment.controlPoint2.y * scale,
						segment.endPoint.x * scale, segment.endPoint.y * scale);
			}
			unlockRead();
		}
		return path;
	}

	/**
	 * Removes the given segment; segments after it are moved into a new path.
	 * 
	 * @param seg the segment to split at
	 * @param shapeTracker records the paths that are changed
	 * @return holds the newly created path, if any
	 */
	public ShapeLinker splitSegments(BezierCurve seg, ShapeTracker shapeTracker) {
		// This path is saved to the tracker before any check, even when nothing changes. Example:
		// splitting [a,b,c,d,e] at c moves d,e into a new path and leaves [a,b]; splitting at an
		// end just removes that segment.
		ShapeLinker linker = new ShapeLinker();
		shapeTracker.save(SegmentPath.this);
		int splitPos = segments.indexOf(seg);
		if (splitPos == -1) return linker;
		if (splitPos == 0 || splitPos == segments.size() - 1) {
			removeSegmentAt(splitPos);
			return linker;
		}
		SegmentPath nat = new SegmentPath(parent);
		nat.setStyle(getStyle());
		shapeTracker.save(nat);
		if (container != null) container.addShape(nat);
		int k1 = splitPos + 1;
		for (int k = k1; k < segments.size(); k++) {
			// addShape re-owns each moved segment to the new path before it is removed from this
			// list.
			nat.addShape((BezierCurve) segments.get(k));
		}
		
		lockWrite();
		// Removing from the back keeps the lower indexes valid while trimming.
		for (int k = segments.size() - 1; k >= k1; k--) {
			segments.remove(k);
		}
		unlockWrite();
		removeSegmentAt(splitPos);
		nat.relinkSegments();
		linker.addShape(nat);

		relinkSegments();
		invalidatePath();
		return linker;
	}

	@Override
	public Connectable getLabel() {
		return null;
	}

	@Override
	public Vec2[] getControlPoints() {
		List ret = new ArrayList();
		BezierCurve lastSeg = null;
		for (Iterator iterator = segments.iterator(); iterator.hasNext();) {
			BezierCurve segment = (BezierCurve) iterator.next();
			Vec2[] p = segment.getControlPoints();
			// Every segment after the first drops its first control point as shared with the
			// previous segment; two four-point segments give seven points.
			boolean rip = lastSeg != null;
			for (Vec2 vec2 : p) {
				if(!rip) {
					ret.add(vec2);
				}
				rip = false;
			}
			lastSeg = segment;
		}
		return (Vec2[]) ret.toArray(new Vec2[] {});
	}

	/**
	 * Throws IndexOutOfBoundsException on an empty path, as getSegment does for a bad index.
	 */
	public BezierCurve getLastSegment() {
		return (BezierCurve) segments.get(segments.size() - 1);
	}
	
	public BezierCurve getSegment(int k) {
		return (BezierCurve) segments.get(k);
	}

	protected SegmentPath deepCopy(HashMap oldNewMap) {
		// The copy has no parent; each segment is copied through oldNewMap so shared objects map
		// consistently, and handles are then rebuilt over the copies.
		SegmentPath ret = new SegmentPath(null);
		ret.setStyle(getStyle());
		for (int i = 0; i < segments.size(); i++) {
			BezierCurve oldSeg = (BezierCurve) segments.get(i);
			BezierCurve newSeg = (BezierCurve) oldSeg.copy(oldNewMap);
			newSeg.parentGroup = ret;
			newSeg.setContainer(ret);
			ret.segments.add(newSeg);
		}
		ret.attachSegmentHandles();
		return ret;
	}
	
	public void attachSegmentHandles() {
		if(segments.size() == 0) return;
		ControlPoint last = null;
		for(Iterator iterator = segments.iterator();
		iterator.hasNext();) {
			BezierCurve s1 = (BezierCurve) iterator.next();
			// Each handle line is chained to the previous segment's handle end, and the first gets
			// null.
			s1.splitLink = new ControlLine2(s1, last, null);
			last = s1.splitLink.end;
		}
	}

	protected void drawControlLines(Canvas canvas, Paint paint) {
		// With an invisible style the selection menu's paint style is used, so control lines still
		// show; handles are then drawn thin at half alpha from each end to its nearby control
		// point.
		StrokeStyle p = style.isVisible() ? style : SelectionMenu.getPaintStyle();
		p.applyTo(paint);
		drawStroke(canvas, paint);
		paint.setStrokeWidth(2);
		paint.setAlpha(paint.getAlpha() / 2);
		for (Iterator iterator = segments.iterator(); iterator.hasNext();) {
			BezierCurve segment = (BezierCurve) iterator.next();
			canvas.drawLine(segment.startPoint.x * scale, segment.startPoint.y * scale,
					segment.controlPoint1.x * scale, segment.controlPoint1.y * scale, paint);
			canvas.drawLine(segment.endPoint.x * scale, segment.endPoint.y * scale,
					segment.controlPoint2.x * scale, segment.controlPoint2.y * scale, paint);
		}
	}

	protected void drawStroke(Canvas canvas, Paint paint) {
		// Multiplies the paint's current width, so callers apply the style first and get style
		// width times scale.
		paint.setStrokeWidth(paint.getStrokeWidth() * scale);
		canvas.drawPath(getPath(), paint);
	}

	public double getLength(){
		double ret = 0;
		for (Iterator iterator = segments.iterator(); iterator.hasNext();) {
			BezierCurve segment = (BezierCurve) iterator.next();
			// The length is the sum of each segment's estimateLength.
			ret += segment.estimateLength();
		}
		return ret;
	}

	/**
	 * @param hardLen - the distance from point to the end of the path
	 * @return the second control point of the last segment if that segment is longer
	 * than the specified length, else the point that distance away from the end
	 */
	public Vec2 pointFromEnd(double hardLen) {
		BezierCurve seg = (BezierCurve) segments.get(segments.size() - 1);
		// When the last segment alone is longer than hardLen, its second control point is returned
		// instead of a point on the curve.
		if(seg.approximateLength(2) > hardLen) {
			return seg.controlPoint2;
		}
		return pointAtDistance(segments.size() - 1, false, hardLen);
	}

	/**
	 * @param hardLen - the distance from point to start of the path
	 * @return the first control point of the first segment if that segment is longer
	 * than the specified length, else the point that distance away from the start
	 */
	public Vec2 pointFromStart(double hardLen) {
		BezierCurve seg = (BezierCurve) segments.get(0);
		if(seg.approximateLength(2) > hardLen) {
			return seg.controlPoint1;
		}
		return pointAtDistance(0, true, hardLen);
	}
	
	/**
	 * Walks segments from segPos in one direction, subtracting each length until one is longer
	 * than the rest, then uses parameterForLength. Example forward with lengths 3 and 4 and
	 * hardLen 3: the first does not exceed 3, hardLen becomes 0, and the second segment's start is
	 * returned.
	 */
	private Vec2 pointAtDistance(int segPos, boolean forward, double hardLen) {
		int k = segPos;
		BezierCurve seg = (BezierCurve) segments.get(k);
		while(hardLen > 0) {
			// if length > distance return a point along the curve
			double len = seg.approximateLength(2);
			if(len > hardLen) {
				float t = seg.parameterForLength(hardLen, forward);
				return seg.pointAt(t);
			}
			hardLen -= len;
			k += forward ? 1 : -1;
			if(k < 0 || k >= segments.size()) break;// ran out of curve to consume
			seg = (BezierCurve) segments.get(k);
			if(seg == null) break;
		}
		return forward ? seg.getStart() : seg.getStop();
	}

	@Override
	public Vec2 nearestPoint(Vec2 p, float minDistance) {
		// Picks the closest of the per-segment nearest points by Euclidean distance; returns null
		// when there are no segments.
		Vec2 ret = null;
		double closestDist = Double.POSITIVE_INFINITY;
		for (Iterator iterator = segments.iterator();
		iterator.hasNext();) {
			BezierCurve seg = (BezierCurve) iterator.next();
			Vec2 loc = seg.nearestPoint(p, Float.NaN);
			double dist = Math.hypot(loc.x-p.x, loc.y-p.y);
			if(dist < closestDist) {
				ret = loc;
				closestDist = dist;
			}
		}
		return ret;
	}
	
	@Override
	public Set getLinkedItems() {
		// Gathers area groups from every segment's nodes, without the base class's check that each
		// group contains this shape.
		Set ret = new HashSet();
		for(Iterator<BezierCurve> iterator = segments.iterator();
		iterator.hasNext();) {
			BezierCurve seg = iterator.next();
			for(PointNode node : (ArrayList<PointNode>) seg.nodes) {
				ret.addAll(node.belongAreaShapes);
			}
		}
		return ret;
	}

	@Override
	public Vec2 getStart() {
		// An empty path logs a stack trace and returns null, so callers must handle null; getStop
		// does the same.
		if (segments == null || segments.isEmpty()) {
			CrashLog.logStack(this.getClass().getSimpleName(), "getStart when segments empty");
			return null;
		}
		return ((BezierCurve) segments.get(0)).getStart();
	}

	@Override
	public Vec2 getStop()  {
		if (segments == null || segments.isEmpty()) {
			CrashLog.logStack(this.getClass().getSimpleName(), "getStop when segments empty");
			return null;
		}
		return ((BezierCurve) segments.get(segments.size() - 1)).getStop();
	}

	public boolean isEmpty() {
		return segments.isEmpty();
	}

	@Override
	public PointNode findNode(Vec2 p) {
		return null;
	}
	
	@Override
	public List getPoints() {
		return null;
	}

	@Override
	public BaseShape copyShape() {		
		return copy(new HashMap<>());
	}

	@Override
	public boolean addShape(BaseShape shape) {
		if (!(shape instanceof BezierCurve)) return false;
		BezierCurve seg = (BezierCurve) shape;
		segments.add(seg);
		seg.parentGroup = this;
		seg.setContainer(this);
		invalidatePath();
		return true;
	}

	/**
	 * Flag 1 draws the control lines, other flags draw the stroke if the style is visible
	 * (flag 2 with highlight); segments are drawn on top in verbose mode.
	 */
	@Override
	public void draw(Canvas canvas, Paint paint, int flag) {
		if (flag == 1) {
			drawControlLines(canvas, paint);
		} else {
			if (!style.isVisible()) return;
			// Flag 2 draws the highlighted stroke first, then the plain stroke over it.
			if (flag == 2) drawStroked(canvas, paint);
			style.applyTo(paint);
			drawStroke(canvas, paint);
		}
		if(AreaUpdater.verbose) {
			// If the read lock cannot be taken, the per-segment overlay is skipped.
			if (!lockRead(false)) return;
				for (BezierCurve line : (ArrayList<BezierCurve>) segments) {
		        	line.draw(canvas, paint, flag);
				}
			unlockRead();
		}
	}
	
	@Override
	public boolean isClearOf(float curveClearance) {
		for(BezierCurve curve : (ArrayList<BezierCurve>) segments) {
			if(!curve.isClearOf(curveClearance)) return false;
		}
		return true;
	}
	
	public boolean appendSegment(BezierCurve seg) {
		// The list add is done under the write lock, and ownership is set only after it succeeds.
		lockWrite();
		boolean ret = segments.add(seg);
		unlockWrite();
		if(!ret) return false;
		seg.parentGroup = this;
		seg.setContainer(this);
		invalidatePath();
		return true;
	}

	@Override
	public BaseShape copy(HashMap oldNewMap) {
		// A shape already in oldNewMap returns its existing copy, so a shared path is copied once
		// per copy operation.
		if (oldNewMap != null && oldNewMap.containsKey(this)) {
			return (BaseShape) oldNewMap.get(this);
		}
		return deepCopy(oldNewMap != null ? oldNewMap : new HashMap());
	}
	
	@Override
	public Object clone() {
		return copyShape();
	}
	
	@Override
	public SvgNode toSvgElement(RenderOptions options) {
		// Empty paths produce no element. Each segment adds its four points shifted by
		// (options.width, options.height), and the flat list becomes the path data.
		if(segments.isEmpty()) return null;
		Vec2 offset = new Vec2(options.width, options.height);
		SvgNode ret = new SvgNode(PathAttr.TAG);
		ret.putAttribute("id", describe());
		List plist = new ArrayList();
		for(BezierCurve curve : (ArrayList<BezierCurve>) segments) {
			plist.add(curve.startPoint.add(offset));
			plist.add(curve.controlPoint1.add(offset));
			plist.add(curve.controlPoint2.add(offset));
			plist.add(curve.endPoint.add(offset));
		}
		String p = SvgWriter.toPathString((Vec2[]) plist.toArray(new Vec2[0]));
		ret.putAttribute(PathAttr.STROKECAP, "round");
		ret.putAttribute(PathAttr.STROKEJOIN, "round");
		ret.putAttribute(PathAttr.PATH_DATA, p);
		SvgWriter.applyStyle(ret, getStyle());
		return ret;
	}
	
	@Override
	public Collection getChildren2() {
		// A new list, so changing the result does not change this path's segments.
		return new ArrayList(segments);
	}

	@Override
	public ShapeState getBounds2() {
		return new UndoableSnapshot();
	}
	
	class UndoableSnapshot extends ShapeState {
		/**
		 * Shallow copy of the segment list taken when the snapshot is made.
		 */
		ArrayList savedSegments;		
		public UndoableSnapshot() {
			super();
			savedSegments = (ArrayList) segments.clone();
		}
		@Override
		public ShapeContainer getOwner() {
			return SegmentPath.this;
		}
		@Override
		public ShapeTracker apply() {
			ShapeTracker ret = new ShapeTracker();
			ret.save(SegmentPath.this);
			// Segments present now but absent from the snapshot.
			HashSet added = new HashSet(segments);
			added.removeAll(savedSegments);
			for(BezierCurve curve : (ArrayList<BezierCurve>) savedSegments) {
				// Snapshot segments now owned by another path have that owner saved to the tracker
				// before being reclaimed here.
				if(curve.parentGroup == SegmentPath.this) continue;
				ret.save(curve.parentGroup);
				curve.parentGroup = SegmentPath.this;
				curve.setContainer(SegmentPath.this);
			}
			for(BezierCurve curve : (HashSet<BezierCurve>) added) {
				// Added segments still owned here are detached; those that moved to another path
				// are left alone.
				if(curve.parentGroup != SegmentPath.this) continue;
				curve.setContainer(null);
				curve.parentGroup = null;
			}
			// The snapshot's own list becomes the live list, then links and the cache are
			// refreshed.
			segments = savedSegments;
			relinkSegments();
			invalidatePath();
			return ret;
		}
	}

}
