/*
 * Builds a filled area from an ordered loop of graph nodes: SegmentBuilder walks consecutive
 * nodes, finds the edge each pair shares, and emits one straight or trimmed Bezier Arc per run
 * along the same edge, collecting corner positions and the edges used. Points and segments stay in
 * local coordinates while the Android Path is kept multiplied by the view scale, so setSize and
 * applyTransform must rescale the path separately. The triangulation behind getPoints and
 * getLength is cached and cleared when geometry changes. Rebuilds and transforms run under the
 * write lock, and a failed rebuild restores the previous geometry from a snapshot.
 */
package app.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;

import app.shape2.AreaUpdater;
import app.shape2.PointNode;
import app.snap3.Connectable;
import app.snap3.FixedPointGroup;
import curves.BezierCurve;
import geometry.Arc;
import geometry.CrashLog;
import geometry.GeometryUtil;
import geometry.TransformMatrix;
import svg.PathAttr;
import svg.SvgWriter;
import svg.SvgWriter.RenderOptions;
import svg.SvgWriter.SvgNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class PolygonShape extends ShapeGroup {
	/**
	 * Corner positions in local coordinates, in loop order, with a closing point that repeats the
	 * start removed by build.
	 */
	private LinkedList points = new LinkedList();
	private float scale = 1f;
	private ArrayList segments = new ArrayList();
	/**
	 * Drawing path in view coordinates, already multiplied by scale.
	 */
	private Path path = new Path();
	private List triangles = null; // cached triangulation
	/**
	 * Label object returned by getLabel; replaceWith hands it over between polygons.
	 */
	private FixedPointGroup state;
	/**
	 * Saves references, not copies; this suffices because resetFields swaps in new objects instead
	 * of clearing the old ones, so restore brings back untouched geometry.
	 */
	class Snapshot{
		LinkedList savedPoints;
		ArrayList savedSegments;
		Path savedPath;
		Snapshot(){
			savedPoints = points;
			savedSegments = segments;
			savedPath = path;
		}
		void restore(){
			points = savedPoints;
			segments = savedSegments;
			path = savedPath;
		}
	}

	/**
	 * One-shot walker over items: nodes are accepted in order, and consecutive nodes lying on the
	 * same edge merge into one run that is committed as a segment once the edge changes. Example:
	 * A, B, C on line L and D reached from C over curve K gives a single L segment from A to C
	 * when D arrives.
	 */
	class SegmentBuilder{
		LinkedList nodes = new LinkedList();
		LinkedList edges = new LinkedList();
		PointNode prev = null;
		GraphShape prevEdge = null;
		void addEdge(GraphShape edge, PointNode node) {
			// check and commit, then append node
			if (!nodes.isEmpty() && !edges.isEmpty()) {
				// commit
				commit((GraphShape) edges.peekLast(), (PointNode) nodes.peekLast(), node);
			}
			// The new run starts at node; its end is fixed only by the next edge change or by the
			// closing step in build.
			edges.add(edge);
			nodes.add(node);
		}

		void addStraight(PointNode v1, PointNode v2) {
			segments.add(new Arc(v1.getPosition(), v2.getPosition()));
		}
		boolean accept(PointNode v) {
			if (prev == null) {
				prev = v;
				return true;
			} else {

				// Consecutive nodes must share an edge; otherwise the whole build fails and
				// rebuild restores the old geometry.
				GraphShape edge = prev.sharedEdge(v);
				if (edge == null) {
					CrashLog.logStack(getClass().getSimpleName(),
							"no common lines between 2 consecutive nodes in area");
					return false;
				}
				// Only a change of edge opens a new run, starting at the previous node, which is
				// also where the last run ended.
				if (prevEdge == null || edge != prevEdge) {
					addEdge(edge, prev);
				}
				prev = v;
				prevEdge = edge;
				return true;
			}
		}
		
		void commit(GraphShape edge, PointNode last, PointNode current) {
			// A run that starts and ends at the same node adds neither an element nor a segment.
			if (last == current) {
				CrashLog.logStack(getClass().getSimpleName(),
						"same start and stop when commit segment");
				return;
			}
			// Edges that are neither LineShape nor BezierCurve are recorded in elements but add no
			// segment.
			elements.add(edge);
			if (edge instanceof LineShape) {
				addStraight(last, current);
			} else if (edge instanceof BezierCurve) {
				BezierCurve bz = (BezierCurve) edge;
				if (last.curveParams.containsKey(bz)
						&& current.curveParams.containsKey(bz)) {

					float t = (Float) last.curveParams.get(bz);
					float t2 = (Float) current.curveParams.get(bz);
					// Each node stores its parameter on the curve; the trimmed piece is reversed
					// when the walk runs toward smaller t, so every segment goes from last to
					// current. With t 0.8 at last and 0.3 at current, the curve is trimmed to
					// 0.3..0.8 and reversed.
					if (t2 > t) {
						segments.add(new Arc(bz.trimCurve(t, t2)));
					} else {
						segments.add(new Arc(bz.trimCurve(t2, t)).reverse());
					}

				} else {
					CrashLog.logStack(getClass().getSimpleName(),
							"not contain bezier at the 2 nodes when adding to List");
					// Without both parameters the piece becomes a straight segment between the two
					// nodes.
					addStraight(last, current);
				}
			}
		}
		boolean build() {
			// Elements are rebuilt from scratch each time; points was already emptied by
			// resetFields.
			elements = new HashSet();
			for (PointNode v : (ArrayList<PointNode>) items) {
				if (!accept(v)) {
					return false;
				}
				points.add(v.getPosition());
			}
			GraphShape edge = null;
			PointNode last = null, current = null;
			// Closing step: unless the walk already ended within 1 unit of the first node,
			// accepting the first node again walks the closing edge. Either way the last open run
			// is then committed, ending at the first node, or at the final node when the loop is
			// already closed or that step fails.
			if (!prev.getPosition().isWithin(((PointNode) items.get(0)).getPosition(), 1)
					&& accept((PointNode) items.get(0))) {
				// not cyclic, connect 1st to last
				edge = (GraphShape) edges.peekLast();
				last = (PointNode) nodes.peekLast();
				current = (PointNode) items.get(0);
			} else {
				edge = (GraphShape) edges.peekLast();
				last = (PointNode) nodes.peekLast();
				current = prev;
			}
			commit(edge, last, current);
			// check duplicated points
			if (((Vec2) points.peekLast()).isWithin((Vec2) points.peekFirst(), 0.1)) {
				points.pollLast();
			}
			return true;
		}
	}

	/**
	 * reset the geometry fields without building the path
	 */
	private void resetFields() {
		// Fresh objects rather than clearing, so a Snapshot taken before still holds the old
		// geometry.
		points = new LinkedList();
		segments = new ArrayList();
		path = new Path();
		triangles = null;
	}

	/*
	 * build path from segments, or from points when there are no segments
	 */
	private void buildPath() {
		// The segment branch appends without resetting and relies on a fresh path from resetFields
		// or construction; moveTo is issued only for the first segment, so the segments are
		// expected to join end to start.
		if (!segments.isEmpty()) {
			for (Arc a : (ArrayList<Arc>) segments) {
				if (path.isEmpty()) {
					path.moveTo(a.start.x * scale, a.start.y * scale);
				}
				// A null first control point marks a straight Arc; otherwise it is drawn as a
				// cubic.
				if (a.control1 == null) {
					path.lineTo(a.end.x * scale, a.end.y * scale);
				} else {
					path.cubicTo(a.control1.x * scale, a.control1.y * scale,
							a.control2.x * scale, a.control2.y * scale,
							a.end.x * scale, a.end.y * scale);
				}
			}
		} else if (!points.isEmpty()) {

			path.reset();
			for (Vec2 p : (LinkedList<Vec2>) points) {
				if (path.isEmpty()) {
					path.moveTo(p.x * scale, p.y * scale);

				} else {
					path.lineTo(p.x * scale, p.y * scale);
				}
			}
		}
	}

	private void appendSegment(StringBuilder sb, Arc a, Vec2 paper) {
		// Only the first segment written gets a move-to command; later ones continue from the
		// previous end point.
		boolean needMoveCommand = sb.length() < 1;
		if (a.control1 == null) {
			// Every coordinate is offset by the paper vector built from the options' width and
			// height: start (1, 2) with a 100 by 50 paper is written as 101 52.
			Vec2 start = a.start.add(paper);
			Vec2 end = a.end.add(paper);
			if (needMoveCommand) {
				sb.append(PathAttr.MOVE_TO_ABS.toString() + start.x + " "
						+ start.y + " ");
			}
			sb.append(PathAttr.LINE_TO_ABS.toString() + end.x + " " + end.y
					+ " ");
		} else {
			// control1,control2,end
			Vec2 start = a.start.add(paper);
			Vec2 c1 = a.control1.add(paper);
			Vec2 c2 = a.control2.add(paper);
			Vec2 end = a.end.add(paper);
			if (needMoveCommand) {
				sb.append(PathAttr.MOVE_TO_ABS.toString() + start.x + " " + start.y
						+ " ");
			}
			sb.append(PathAttr.CONTROL_POINT_ABS.toString() + c1.x + " " + c1.y
					+ ", ");
			sb.append(" " + c2.x + " " + c2.y + ", ");
			sb.append(" " + end.x + " " + end.y);
		}
	}

	@Override
	public void setSize(float scale) {
		TransformMatrix mat = new TransformMatrix();
		// The path already carries the old scale, so it is multiplied by the ratio, 1.5 when going
		// from scale 2 to 3; the ratio must be taken before this.scale is updated.
		mat.setScaling(scale / this.scale, scale / this.scale);
		this.scale = scale;
		path = mat.copyPathTransformed(path);
	}

	@Override
	public void applyTransform(TransformMatrix m) {
		// The base class receives the matrix before the null check.
		super.applyTransform(m);
		if (m == null)
			return;
		if (points == null)
			return;

		lockWrite();
		// Points and segments are moved in place in local coordinates.
		for (Vec2 v : (LinkedList<Vec2>) points) {
			v.transformBy(m);
		}
		for (Arc a : (ArrayList<Arc>) segments) {
			a.transform(m);
		}

		// transform path at current view scale 
		TransformMatrix mat = new TransformMatrix(m);
		// prescale (local to view coordinate)
		mat.preScale(1f / scale, 1f / scale);
		// postscale (view to local coordinate)
		mat.postScale(scale, scale);
		path = mat.copyPathTransformed(path);
		if (AreaUpdater.verbose) {
			recomputeBounds();
		}
		// Moved corners invalidate the cached triangulation.
		triangles = null;

		unlockWrite();
	}

	public PolygonShape(Vec2[] array) {
		this();
		// The given Vec2 objects are stored, not copied, so later transforms move the caller's
		// points too; with no segments the path is a polyline through them.
		for (Vec2 p : array) {
			points.add(p);
		}
		buildPath();
	}

	public PolygonShape(ArrayList nodes, boolean connectToNodes) {
		this();
		// Repeated nodes are only logged, not removed.
		HashSet hs = new HashSet(nodes);
		if (hs.size() < nodes.size()) {
			Log.d(getClass().getSimpleName(), "repeated node in loop");
		}
		// Without connectToNodes the nodes serve only for that check, and rebuild works on
		// whatever items the group already holds.
		if (connectToNodes) {
			for (PointNode p : (ArrayList<PointNode>) nodes) {
				p.belongAreaShapes.add(this); // store Area Shapes to PointNode
			}
			items = nodes;
		}
		rebuild();
	}

	public PolygonShape() {
		style.setFilled(true);

		state = new FixedPointGroup(this);
	}

	@Override
	public List getPoints() {
		Vec2[] pointlist = getControlPoints();
		if (pointlist == null) {
			return null;
		}
		// Triangulation is computed lazily and reused until applyTransform or resetFields clears
		// it.
		if (triangles == null) {
			triangles = GeometryUtil.triangulate(pointlist);
		}
		// A failed triangulation is only logged; callers may receive null or an empty list.
		if (triangles == null || triangles.size() == 0
				|| triangles.get(0) == null) {
			CrashLog.logStack("Polygon",
					"Warning: triangulation is returning null");
			CrashLog.logStack("Polygon", Arrays.toString(pointlist));
		}
		return triangles;
	}

	@Override
	public double getLength() {

		List pl = getPoints();
		if (pl == null) {
			return 0;
		}
		double ret = 0;
		// Sums the absolute cross product of each triangle, skipping any piece that does not have
		// three points.
		for (PointList p : (List<PointList>) pl) {
			if (p.size() != 3) {
				continue;
			}
			ret += Math.abs(GeometryUtil.crossProduct(p.getPoint(0), p.getPoint(1),
					p.getPoint(2)));
		}
		return ret;
	}

	@Override
	public Vec2 nearestPoint(Vec2 p, float maxD) {
		return null;
	}

	@Override
	public void resolveCopy(HashMap concurrentCopyMarker) {
		// only resolve items and return if failed
		BaseShape c = (BaseShape) concurrentCopyMarker.get(this);
		// If a copy of this polygon exists, its elements are pointed at the copies of this
		// polygon's edges; as soon as one edge has no GraphShape copy, the copy is rebuilt from
		// its own items instead and the loop stops.
		if (c != null && c instanceof PolygonShape) {
			PolygonShape shape = ((PolygonShape) c);
			shape.elements = new HashSet();
			for (GraphShape e : (Set<GraphShape>) this.elements) {
				// copy, redirect and insert into elements
				BaseShape cse = ((BaseShape) concurrentCopyMarker.get(e));
				if (cse == null || !(cse instanceof GraphShape)) {
					shape.rebuild();
					return;
				} else {
					shape.elements.add((GraphShape) cse);
				}
			}
		}
	}

	@Override
	public Connectable getLabel() {
		return state;
	}

	@Override
	public Vec2 getEnd() {
		return GeometryUtil.leftmostNeighborMidpoint(this.getControlPoints());
	}
	@Override
	public Object clone() {
		return copyShape();
	}
	/*
	 * build segments and path from shapes (segments can be line, curves,...)
	 */
	@Override
	public void rebuild() {
		// An empty loop leaves the current geometry as it is.
		if(items.isEmpty()) {
			return;
		}
		lockWrite();
		Snapshot backup = new Snapshot();

		resetFields();

		// On failure the saved points, segments and path come back, and triangles stays cleared
		// until getPoints recomputes it.
		if (new SegmentBuilder().build()) {
			buildPath();
		}else{ //restore to backup
			backup.restore();
		}
		unlockWrite();
	}

	@Override
	public BaseShape copyShape() {
		// The copy gets its own segments, points and path contents and a new FixedPointGroup from
		// the constructor; items and elements are not copied here, which resolveCopy takes care
		// of.
		PolygonShape copy = new PolygonShape();
		for (Arc a : (ArrayList<Arc>) segments) {
			copy.segments.add(new Arc(a));
		}
		for (Vec2 v : (LinkedList<Vec2>) points) {
			copy.points.add(v.clone());
		}
		copy.path = new Path();
		copy.path.reset();
		copy.path.addPath(path);
		copy.scale = scale;
		copy.setStyle(getStyle());
		return copy;
	}

	public boolean replaceWith(PolygonShape other) {
		// Refused when the other polygon belongs to a container.
		if (other.container != null) {
			CrashLog.logStack(getClass().getSimpleName(),
					"replacing a polygon under a container");
			return false;
		}
		// transfer attributes
		this.closed = false;
		other.closed = true;
		points = other.points;
		other.points = null;
		path = other.path;
		other.path = null;
		triangles = other.triangles;
		other.triangles = null;
		scale = other.scale;
		state = other.state;
		other.state = null;
		segments = other.segments;
		other.segments = null;
		items = other.items;
		other.items = null;
		elements = other.elements;
		other.elements = null;

		// rereference
		for (PointNode n : (ArrayList<PointNode>) items) {
			n.belongAreaShapes.remove(other);
			n.belongAreaShapes.add(this);
		}
		return true;
	}

	@Override
	public void draw(Canvas canvas, Paint paint, int flag) {
		// Closed polygons, and any call with flag 1, draw nothing.
		if (closed)
			return;
		
		if(flag == 1) {
			return;
		}		
		int originalAlpha = paint.getAlpha();
		paint.setStrokeWidth(0);
		// draw base
		style.applyTo(paint);
		canvas.drawPath(path, paint);
		if (AreaUpdater.verbose) {
			if (points.isEmpty()) {
				return;
			}
			paint.setTextAlign(Paint.Align.CENTER);
			// draw the outline through the points and the label in debug mode
			float strokeWidth = paint.getStrokeWidth();
			paint.setStrokeWidth(3);
			// Debug colour derived from the hash; the mask keeps each RGB channel at most 0x8f and
			// clears the alpha bits, which setAlpha then makes opaque.
			paint.setColor((hashCode() * 1234567) & 0x8f8f8f);
			paint.setAlpha(255);
			// Outline and label are drawn only when lockRead succeeds.
			if (lockRead(false)) {
				Vec2 u = null;
				for (Iterator iter = points.iterator(); iter.hasNext();) {
					Vec2 v = (Vec2) iter.next();
					if (u != null) {
						canvas.drawLine(u.x * scale, u.y * scale, v.x * scale,
								v.y * scale, paint);
					}
					u = v;
				}

				canvas.drawText(toString(), getBounds().centerX() * scale,
						getBounds().centerY() * scale, paint);
				unlockRead();
			}
			paint.setStrokeWidth(strokeWidth);
		}
		paint.setAlpha(originalAlpha);
	}

	public Vec2 computeCentroid() {
		// compute !!exact!! centroid of a set of points (or polygon)
		/*
		 * Cx = 1/(6A) * sum((xi + xi+1)(xi*yi+1 - xi+1*yi)) Cy = 1/(6A) *
		 * sum((yi + yi+1)(xi*yi+1 - xi+1*yi))
		 * 
		 * where A = 1/2 * sum(xi*yi+1 - xi+1*yi)
		 * 
		 * There is a slightly simpler equivalent formula for A: A = (1/2) *
		 * sum(cross(pi, pi+1))
		 */
		double Cx = 0, Cy = 0, A = 0;
		float x1, x2, y1, y2;
		double cross;
		Vec2[] poly = getControlPoints();
		// Pairs each vertex with its predecessor, starting from the last, so the closing edge is
		// included. Unit square (0,0),(1,0),(1,1),(0,1): cross sum 2, Cx and Cy sums 3, so the
		// divisor is 6 and the centroid is (0.5, 0.5).
		for (int i = 0, prev = poly.length - 1; i < poly.length; prev = i++) {

			x1 = poly[prev].x;
			x2 = poly[i].x;
			y1 = poly[prev].y;
			y2 = poly[i].y;

			cross = x1 * y2 - x2 * y1;
			Cx += (x2 + x1) * cross;
			Cy += (y2 + y1) * cross;
			A += cross;
		}

		// Turns the cross sum into six times the signed area, the divisor of both formulas; zero
		// area, as with collinear or no points, gives NaN or infinite coordinates.
		A = A / 2 * 6;
		Cx /= A;
		Cy /= A;
		return new Vec2(Cx, Cy);
	}

	@Override
	public Vec2[] getControlPoints() {
		if (points == null || points.isEmpty()) {
			return new Vec2[0];
		} else {
			// A new array on each call; the Vec2 objects inside are the stored ones.
			return (Vec2[]) points.toArray(new Vec2[0]);
		}

	}

	@Override
	public SvgNode toSvgElement(RenderOptions options) {
		// Areas without segments, such as those built from bare points, are not exported.
		if (segments == null || segments.isEmpty()) {
			return null;
		}
		Vec2 paper = new Vec2(options.width, options.height);
		SvgNode ret = new SvgNode(PathAttr.TAG);
		ret.putAttribute("id", describe());
		StringBuilder sb = new StringBuilder();
		for (Arc a : (ArrayList<Arc>) segments) {
			appendSegment(sb, a, paper);
		}
		ret.putAttribute(PathAttr.PATH_TYPE, "area");
		ret.putAttribute(PathAttr.STROKECAP, "round");
		ret.putAttribute(PathAttr.STROKEJOIN, "round");
		ret.putAttribute(PathAttr.PATH_DATA, sb.toString());
		// The corner list is also written as its own attribute; if it cannot be formatted, the
		// whole element is dropped.
		String s = SvgWriter.toPointsString(getControlPoints(), options.width,
				options.height);
		if (s == null) {
			return null;
		}
		ret.putAttribute(PathAttr.ROUGH_PTS, s); // add this attribute to the
													// shape
		SvgWriter.applyStyle(ret, this.getStyle());
		return ret;
	}
}
