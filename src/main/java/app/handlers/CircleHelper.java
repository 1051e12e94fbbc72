/*
 * Turns a freehand stroke into an Ellipse shape when it looks like a closed round loop. A
 * RawLineCreateEvent on a paused stroke runs detectCircle, which rejects strokes that fail a chain
 * of shape tests. It then fits a main axis and extents to the points, checks that the points lie
 * near that ellipse, and hands the result to buildCircle. buildCircle records undo actions, lets
 * refineCircle copy the axes of a similar nearby ellipse and snap the position, then adds, links
 * and announces the shape. attachDocument and attach must run before any detection, since building
 * uses the collaborators and event manager they store.
 */
package app.handlers;

import geometry.ProbeTracker;
import geometry.ShapeGroupUtil;
import geometry.TransformMatrix;

import android.graphics.Rect;
import android.util.Log;

import app.snap3.Acceptor;
import app.snap3.BodySnapper;
import app.snap3.ControlPoint;
import app.snap3.FixedPointGroup;
import app.snap3.LineAdjustment;
import app.snap3.PointSnapper;
import app.snap3.SnapManager;

import app.shape.BaseShape;
import app.shape.RawLine;
import app.shape.SegmentPath;
import app.shape.ShapeContainer;
import app.shape.Vec2;

import app.ellipse.Ellipse;
import curves.BezierCurve;
import app.layout.ProfileTracer;
import app.layout.Segment;

import app.events.EventManager;
import app.events.RawLineCreateEvent;
import app.events.ShapeCreateEvent;
import app.events.ShapeUpdateEvent;

import app.shape2.ShapeLinker;
import app.shape2.ShapeLinker2;

import app.undo.DrawShapeAction;

import com.alsatro.Workspace;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class CircleHelper extends ContactBase
{
	/**
	 * Linker taken from the workspace scheduler in attachDocument; buildCircle links the new
	 * ellipse's children through it.
	 */
	private ShapeLinker2 cachedShapes;
	/**
	 * The scheduler's dragger; refineCircle asks it for a translation onto nearby shapes as its
	 * last snapping attempt.
	 */
	private PointSnapper snapIndex;
	private HashMap pendingGroups = new HashMap();
	/**
	 * Set by attach; its document receives the undo actions, and it posts the create event.
	 */
	private EventManager owner;
	/**
	 * Workspace cache that refineCircle uses to snap the center control point.
	 */
	private SnapManager cache;
	/**
	 * Created in attachDocument; refineCircle tries to snap the whole oval body with it.
	 */
	private BodySnapper snapper;
	/**
	 * When true, rejection reasons and fit details are logged; the detection result does not
	 * depend on it.
	 */
	private boolean debugOn = false;

	public CircleHelper(Workspace host)
	{
		super(host);
	}

	/**
	 * Fits ellipse axes to points that boundingCenter shifts to centered coordinates in place. The
	 * extents are the largest absolute projections onto the main axis and its perpendicular, and
	 * radiusA and radiusB always receive this unsnapped fit. The returned pair is snapped: nearly
	 * equal extents become a circle with the averaged radius on the x and negative y axes.
	 * Otherwise a main axis whose x or y component is within 0.05 of ±1 is set onto that axis. If
	 * neither applies, it returns null.
	 */
	private Vec2[] fitEndpoints(RawLine line, Vec2[] points, Vec2 radiusA, Vec2 radiusB)
	{
		Vec2 a = boundingCenter(points);
		Vec2 b = new Vec2(- a.y, a.x);
		float extentA = 0.0F;
		for (Vec2 point : points)
		{
			if (Math.abs(point.dot(a)) > extentA)
				extentA = Math.abs(point.dot(a));
		}
		float extentB = 0.0F;
		for (Vec2 point : points)
		{
			if (Math.abs(point.dot(b)) > extentB)
				extentB = Math.abs(point.dot(b));
		}
		radiusA.setFrom(a.scale(extentA));
		radiusB.setFrom(b.scale(extentB));
		boolean snapped;
		// nearly equal extents: treat the stroke as an axis-aligned circle
		if (Math.abs(extentA - extentB) < Math.min(Math.max(line.getListener().getScaledWidth() * 4.0F, 0.2F * extentA), 0.5F * extentA))
		{
			extentA = (extentA + extentB) / 2.0F;
			a.x = 1.0F;
			a.y = 0.0F;
			b.x = 0.0F;
			b.y = -1.0F;
			extentB = extentA;
			snapped = true;
		}
		else
		{
			snapped = false;
		}
		if (snapped)
		{
			return new Vec2[] { a.scale(extentA), b.scale(extentB) };
		}
		// a nearly axis-aligned main axis is snapped onto the axis
		if (Math.abs(a.x - 1.0F) < 0.05D)
		{
			snapped = true;
			a.x = 1.0F;
			a.y = 0.0F;
		}
		else if (Math.abs(a.x + 1.0F) < 0.05D)
		{
			snapped = true;
			a.x = -1.0F;
			a.y = 0.0F;
		}
		else if (Math.abs(a.y - 1.0F) < 0.05D)
		{
			a.y = 1.0F;
			a.x = 0.0F;
			snapped = true;
		}
		else if (Math.abs(a.y + 1.0F) < 0.05D)
		{
			snapped = true;
			a.y = -1.0F;
			a.x = 0.0F;
		}

		if (!snapped)
		{
			// Null tells detectCircle to keep the unsnapped radii it passed in.
			return null;
		}
		Vec2 perpendicular = new Vec2(- a.y, a.x);
		return new Vec2[] { a.scale(extentA), perpendicular.scale(extentB) };
	}

	/**
	 * Neighbourhood size for snapping: six stroke widths, never more than the mean radius length.
	 * For example, width 2 and radii 30 and 20 give min(12, 25) = 12.
	 */
	private float searchRadius(Ellipse oval, float width)
	{
		return Math.min(6.0F * width, (oval.getRadiusA().length() + oval.getRadiusB().length()) / 2.0F);
	}

	/**
	 * True only when the steps between consecutive points fall into all eight 45-degree direction
	 * sectors, as happens when a stroke goes once around a loop. Fewer than two points mark no
	 * sector and give false.
	 */
	private boolean coversAllAngles(Vec2[] points)
	{
		int[] sectors = new int[8];
		int start = 0;
		Vec2 previous = null;
		int count = points.length;
		int index = 0;
		while (true) {
			if (index < count) {
				Vec2 point = points[index];
				if (previous != null) {
					previous = point.minus(previous);
					// atan2/π lies in [-1, 1], so (angle+1)*4 lies in [0, 8], and the modulo folds
					// exactly π onto sector 0. A step towards +x has angle 0 and lands in sector
					// 4.
					double angle = Math.atan2(previous.y, previous.x) / Math.PI;
					// mark one of eight 45-degree direction sectors
					sectors[(int) ((angle + 1.0D) * 4.0D) % 8] = 1;
				}

				++index;
				previous = point;

				continue;
			}

			index = 0;
			int covered = start;
			while (index < 8) {
				covered += sectors[index];

				++index;
			}

			// Each sector holds at most 1, so covered > 7 means all eight were hit.
			return covered > 7 ? true : false;
		}
	}

	/**
	 * Snaps a freshly built oval. It may first take the axes of a similar nearby ellipse. It then
	 * tries the center control point snap, then the body snap, and finally the dragger's offset
	 * search. Only a center snap or a found offset translates the oval here. The LineAdjustment is
	 * created before any change. It is added to the document on every path except the one where
	 * the offset search finds nothing and no axes were taken.
	 */
	private void refineCircle(Ellipse oval, RawLine line)
	{
		Vec2 center = oval.getCenter();
		Vec2 radiusA = oval.getRadiusA();
		Vec2 radiusB = oval.getRadiusB();
		float width = line.getListener().getScaledWidth();
		float maxSnap = 3.0F * width;
		float minRadius = Math.min(radiusA.length(), radiusB.length());
		// Center snap distance: three widths, capped at half the smaller radius. For example,
		// width 2 and radii 40 and 10 give min(6, 5) = 5.
		float snapDistance = Math.min(maxSnap, minRadius / 2.0F);
		FixedPointGroup fixedPoints = oval.getLabel();
		ControlPoint centerPoint = new ControlPoint(oval.getCenter());
		centerPoint.createAdjuster(this.workspace, width);
		fixedPoints.addPoint(centerPoint);
		LineAdjustment adjustment = new LineAdjustment(oval);
		// The candidates are the shapes in the rectangle spanned by the four axis endpoints, plus
		// the shapes returned by drainRecent.
		Rect area = ShapeGroupUtil.expandRectToPoints(null, new Vec2[] { center.add(radiusA), center.minus(radiusA), center.add(radiusB), center.minus(radiusB) });
		AbstractCollection nearby = this.workspace.getSelector().queryRect(area, true);
		nearby.addAll(this.workspace.drainRecent());
		// The axis copy runs before any translation, so the snaps below act on the copied size;
		// setPoints keeps the oval's own center.
		boolean snapped = trySnapToCircle(oval, nearby, width, new CandidateFilter(oval, width));

		if (this.cache.lookForSnap(centerPoint, snapDistance) != null)
		{
			Vec2 current = oval.getCenter();
			// The translation is the control point's position after the lookup minus the oval's
			// current center.
			Vec2 offset = centerPoint.position.minus(current);
			TransformMatrix move = new TransformMatrix();
			move.setTranslation(offset.x, offset.y);
			oval.applyTransform(move);
		}
		else if (this.snapper.snapBody(oval, oval.getBounds(), (int)(2.5F * width), null) == null)
		{
			float radius = searchRadius(oval, width);
			TransformMatrix move = this.snapIndex.findSnapOffset(oval, nearby, null, radius);
			if (move == null)
			{
				// With no snap found, the adjustment is recorded only if trySnapToCircle changed
				// the axes.
				if (snapped)
					owner.getDocument().addAction(adjustment);
				return;
			}
			oval.applyTransform(move);
		}
		owner.getDocument().addAction(adjustment);
	}


	/**
	 * Measures how alike two ellipses are in size and orientation, ignoring position. If either is
	 * a circle, only radius lengths are compared; otherwise the axis vectors are compared. It
	 * returns the sum of both differences when each is below tolerance, and NaN otherwise, which
	 * callers test with Double.isNaN. Example: radii 20 and 22 plus 20 and 21, with tolerance 7,
	 * give 2 + 1 = 3.
	 */
	private double circleDistance(Ellipse oval, Ellipse other, float tolerance)
	{
		double distA;
		double distB;
		Vec2 otherA = other.getRadiusA();
		Vec2 otherB = other.getRadiusB();
		Vec2 ownA = oval.getRadiusA().clone();
		Vec2 ownB = oval.getRadiusB().clone();
		if (oval.isCircle() || other.isCircle())
		{
			float r1 = otherA.length();
			float r2 = ownA.length();
			distA = Math.abs(r1 - r2);
			distB = Math.abs(otherB.length() - ownB.length());
		}
		else
		{
			// axes point either way, so align their signs first
			if (ownA.dot(otherA) < 0.0F)
				ownA.negateInPlace();
			if (ownB.dot(otherB) < 0.0F)
				ownB.negateInPlace();
			distA = otherA.distanceTo(ownA);
			distB = otherB.distanceTo(ownB);
		}
		if ((distA < tolerance) && (distB < tolerance))
		{
			return distA + distB;
		}
		return 0.0D / 0.0D;
	}

	/**
	 * Gathers every Ellipse among the shapes, descending into ShapeContainer children; the HashSet
	 * drops repeats.
	 */
	private Collection collectCircles(Collection shapes)
	{
		HashSet ellipses = new HashSet();
		for (BaseShape shape : (Collection<BaseShape>) shapes)
			gatherStrokes(shape, ellipses);
		return ellipses;
	}

	/**
	 * The recursive step of collectCircles; shapes that are neither an Ellipse nor a
	 * ShapeContainer are ignored.
	 */
	private void gatherStrokes(BaseShape shape, HashSet ellipses)
	{
		if ((shape instanceof Ellipse))
			ellipses.add((Ellipse)shape);
		else if (shape instanceof ShapeContainer)
		{
			for (BaseShape child : (Collection<BaseShape>) ((ShapeContainer)shape).getChildren2())
				gatherStrokes(child, ellipses);
		}
	}

	/**
	 * Side effect: replaces every entry of points with its offset from the bounding-box center,
	 * which fitEndpoints and isWithinBounds rely on. It returns the unit main axis of the centered
	 * points.
	 */
	private Vec2 boundingCenter(Vec2[] points)
	{
		// The start values assume coordinates within ±1e9.
		Vec2 upper = new Vec2(-1.0E9F, -1.0E9F, 0L);
		Vec2 lower = upper.scale(-1.0F);
		for (Vec2 point : points)
		{
			if (upper.x < point.x)
				upper.x = point.x;
			if (upper.y < point.y)
				upper.y = point.y;
			if (lower.x > point.x)
				lower.x = point.x;
			if (lower.y > point.y)
				lower.y = point.y;
		}

		Vec2 center = lower.add(upper).scale(0.5F);
		for (int i = 0; i < points.length; ++i)
		{
			points[i] = points[i].minus(center);
		}
		// power iteration towards the main axis of the centered points
		Vec2 axis = new Vec2(34.0F, 7.0F, 0L).normalized();
		// Each round maps the axis through the sum of p(p·axis), which is the points' scatter
		// matrix. Eight rounds from the fixed seed (34, 7) pull it towards the direction of
		// largest spread.
		for (int i = 0; i < 8; ++i)
		{
			Vec2 sum = new Vec2(0.0F, 0.0F, 0L);
			for (Vec2 point : points)
			{
				sum.addInPlace(point.scale(point.dot(axis)));
			}
			axis = sum.normalized();
		}
		return axis;
	}

	/**
	 * Checks the centered points against the fitted ellipse. Each point's parameter angle comes
	 * from its direction divided by the radii. A point counts as out when it lies farther than the
	 * tolerance from the ellipse point at that angle. The ProbeTracker receives every flag, and
	 * the method returns false once the tracker reports it is exceeded. The points must already be
	 * centered by boundingCenter.
	 */
	private boolean isWithinBounds(RawLine line, Vec2[] points, Vec2 radiusA, Vec2 radiusB)
	{
		Vec2 dirA = radiusA.normalized();
		Vec2 dirB = radiusB.normalized();
		// Tolerance is half the smaller radius, capped at 3.5 widths. For example, width 2 and
		// radii 40 and 30 give min(15, 7) = 7.
		float tolerance = Math.min(Math.min(radiusA.length(), radiusB.length()) / 2.0F, 3.5F * line.getListener().getScaledWidth());
		ProbeTracker probe = new ProbeTracker(100L);
		float[] normalizedRadii = new float[points.length];
		for(int j = 0; j < points.length; j++) {
			Vec2 currentPoint = points[j];
			Vec2 direction = currentPoint.normalized();
			float alongA = direction.dot(dirA);
			double angle = Math.atan2(direction.dot(dirB) / radiusB.length(),
			                          alongA / radiusA.length());
			Vec2 onEllipse = radiusA.scale((float) Math.cos(angle)).add(radiusB.scale((float) Math.sin(angle)));
			boolean out = onEllipse.distanceTo(currentPoint) > tolerance;
			probe.add(line, j, out);
			if(debugOn) {
				float scaledA = currentPoint.dot(dirA) / radiusA.length();
				float scaledB = currentPoint.dot(dirB) / radiusB.length();
				normalizedRadii[j] = scaledA * scaledA + scaledB * scaledB;
			}
			if(probe.exceeded) {
				if(debugOn) {
					Log.d(getClass().getSimpleName(), "out bound");
				}
				return false;
			}
			if(debugOn) {
				Log.d("getmaxdist", currentPoint.toString());
			}
		}
		float index = -1000.0F;
		if(debugOn) {
			Log.d("getmaxdist", index + " - " + 100.0F);
		}
		return true;
	}

	/**
	 * Picks the ellipse, not blocked by the filter, whose axes both differ by less than 3.5 widths
	 * and whose circleDistance is smallest. It copies that ellipse's axes onto oval around oval's
	 * own center. Without a candidate, prevDist stays at Double.MAX_VALUE, and the > 1000 test
	 * returns false.
	 */
	private boolean trySnapToCircle(Ellipse oval, Collection shapes, float width, CandidateFilter filter)
	{
		double prevDist = Double.MAX_VALUE;
		Ellipse closest = null;
		Vec2 center = oval.getCenter();
		double currentDist;
		for (Ellipse e : (Collection<Ellipse>) collectCircles(shapes))
		{
			currentDist = circleDistance(oval, e, 3.5F * width);
			if (Double.isNaN(currentDist))
				continue;
			if (filter.isBlocked(e, null)) {
				continue;
			}
			if(currentDist >= prevDist) {
				continue;
			}
			closest = e;
			prevDist = currentDist;
		}
		if(prevDist > 1000)
			return false;

		oval.setPoints(closest.getRadiusA(), closest.getRadiusB(), center);
		return true;
	}

	/**
	 * Registers this handler with the runner and keeps it as owner; buildCircle and refineCircle
	 * use owner, so this must come before detection.
	 */
	public void attach(EventManager runner)
	{
		runner.registerProcessor(this, "whatever");
		this.owner = runner;
	}

	/**
	 * Tests whether the stroke closes on itself. The last point must lie near some point of the
	 * first half, and the first point near some point of the second half. The bounding box uses
	 * every third point and needs at least one point. Each reach is twice the tracer's width
	 * estimate at that end, with the estimate capped at a quarter of f.
	 */
	public boolean endsTouchLine(RawLine line)
	{
		ProfileTracer tracer = line.getListener();
		Rect bounds = null;
		int i = 0;
		while (i < line.size())
		{
			bounds = ShapeGroupUtil.expandRectToPoints(bounds, line.getPointAt(i));
			i += 3;
		}
		// Rect sizes are ints, so the mean is truncated. A 100 by 80 box gives 90, and with width
		// 2, f = max(90, 8) = 90, which caps each end's estimate at 22.5.
		float f = Math.max((bounds.width() + bounds.height()) / 2, 4.0F * line.getListener().getScaledWidth());
		i = line.size() - 1;
		float lastWidth = Math.min(f / 4.0F, tracer.estimateWidth(i));
		float firstWidth = Math.min(f / 4.0F, tracer.estimateWidth(0));
		int mid = i / 2;
		if(!tracer.hasNearbyPoint(0, mid, line.getPointAt(i), 2.0F * lastWidth))
			return false;
		if(!tracer.hasNearbyPoint(mid, i, line.getPointAt(0), 2.0F * firstWidth))
			return false;
		return true;
	}

	@Override
	public void onRawLineCreateEvent(RawLineCreateEvent event)
	{
		// Only paused strokes are tested, with all shape checks on.
		if(event.shape2.getListener().paused)
		{
			detectCircle(event.shape2, false);
		}
	}

	/**
	 * Replaces the constructor's workspace and fetches the linker, the dragger and the cache, and
	 * creates a new BodySnapper; refineCircle and buildCircle use all of these.
	 */
	public void attachDocument(Workspace workspace)
	{
		this.workspace = workspace;
		cachedShapes = workspace.getScheduler().getLinker();
		snapIndex = workspace.getScheduler().getDragger();

		cache = workspace.getCache();
		snapper = new BodySnapper(workspace);
	}

	/**
	 * skipChecks bypasses the closing, direction, angle-coverage and fit tests, but not the
	 * active-segment and size tests.
	 */
	public void detectCircle(RawLine line, boolean skipChecks)
	{
		ProfileTracer tracer = line.getListener();
		// Stops unless the tracer's active count equals its number of segments.
		if(tracer.countActive() != tracer.getSegments(false).size()) {
			if(debugOn) {
				Log.d(getClass().getSimpleName(), "some recognized");
			}
			return;
		}
		// This test also keeps endsTouchLine from running on an empty stroke, whose bounding box
		// would stay null.
		if (line.size() < 4)
		{
			return;
		}
		if ((!skipChecks) && (!endsTouchLine(line)))
		{
			if(debugOn) {
				Log.d(getClass().getSimpleName(), "start end not touching line");
			}
			return;
		}
		boolean monotonic = tracer.monotonic;
		if ((!skipChecks) && (!monotonic))
		{
			if(debugOn) {
				Log.d(getClass().getSimpleName(), "doesn't have same Direction");
			}
			return;
		}
		Vec2[] points = (Vec2[]) line.getPointList().toArray(new Vec2[0]);
		Vec2 upper = new Vec2(-1.0E9F, -1.0E9F, 0L);
		Vec2 lower = upper.scale(-1.0F);
		for (Vec2 point : points)
		{
			if (upper.x < point.x)
				upper.x = point.x;
			if (upper.y < point.y)
				upper.y = point.y;
			if (lower.x > point.x)
				lower.x = point.x;
			if (lower.y > point.y)
				lower.y = point.y;
		}

		// The center is taken from the raw points here, before fitEndpoints shifts the array to
		// centered coordinates.
		Vec2 center = lower.add(upper).scale(0.5F);
		if (!skipChecks && !coversAllAngles(points))
		{
			if(debugOn) {
				Log.d(getClass().getSimpleName(), "doesn't have all angle range");
			}
			return;
		}
		Vec2 radiusA = new Vec2(0.0F, 0.0F, 0L);
		Vec2 radiusB = new Vec2(0.0F, 0.0F, 0L);
		Vec2[] ellipseData = fitEndpoints(line, points, radiusA, radiusB);
		// The fit is checked against the unsnapped radii that fitEndpoints wrote into radiusA and
		// radiusB; snapped axes replace them only after it passes.
		boolean inBounds = isWithinBounds(line, points, radiusA, radiusB);
		if ((skipChecks) || (inBounds))
		{
			if(ellipseData != null) {
				radiusA = ellipseData[0];
				radiusB = ellipseData[1];
			}
			SegmentPath resultShape = line.getListener().builder;
			for (Segment segment : (List<Segment>) line.getListener().getSegments(false)) {
				// Every segment is marked finished and pointed at the tracer's builder before the
				// ellipse is built.
				segment.markFinished();
				segment.metrics = resultShape;
			}
			if(debugOn) {
				Log.d(getClass().getSimpleName(), "found circle" );
			}
			buildCircle(center, radiusA, radiusB, line);
		}
	}

	/**
	 * The DrawShapeAction is recorded before refineCircle, so the LineAdjustment follows it in the
	 * document. The oval is then added, its children are linked and applied to the canvas, and a
	 * ShapeCreateEvent with changed set is posted. Bounds are recomputed and the workspace
	 * notified afterwards. It returns a one-element list.
	 */
	public ArrayList buildCircle(Vec2 center, Vec2 a, Vec2 b, RawLine line)
	{
		Ellipse oval = new Ellipse(center, a, b);
		oval.setStyle(line.getStyle());

		this.owner.getDocument().addAction(new DrawShapeAction(oval, line));
		refineCircle(oval, line);
		this.workspace.addShape(oval, true, true);
		ShapeLinker linker = new ShapeLinker();
		this.cachedShapes.linkShapesSimple(linker, null, new HashSet<>(oval.getChildren2()), true, true);
		linker.applyToCanvas(this.workspace, this.owner);
		ShapeUpdateEvent event = new ShapeCreateEvent(oval);
		event.changed = true;
		this.owner.post(event);
		oval.recomputeBounds();
		this.workspace.updateShapeNotify(oval, false, true);
		this.workspace.refresh();

		ArrayList<Ellipse> result = new ArrayList<Ellipse>();
		result.add(oval);

		return result;
	}

	/**
	 * Collects, once at construction, the ellipses near the seed that already have a similar
	 * shape, and blocks candidates that match them. radius holds the stroke width.
	 */
	class CandidateFilter implements Acceptor
	{
		Collection neighbors;
		Ellipse seed;
		float radius;

		CandidateFilter(Ellipse oval, float r)
		{
			this.radius = r;
			this.seed = oval;
			collectNeighbors(oval);
		}

		@Override
		public boolean accept(Vec2 point)
		{
			boolean result = !isBlocked(this.seed, point);
			return result;
		}

		// true when a similar ellipse already lies at this place
		boolean isBlocked(Ellipse oval, Vec2 point)
		{
			// An ellipse that is itself a neighbor is blocked. Otherwise, a neighbor within half a
			// width in circleDistance blocks it when point is null, or when point lies within half
			// a width of that neighbor's center.
			for (Ellipse e : (Collection<Ellipse>) this.neighbors)
			{
				if (e == oval)
					return true;
				if (Double.isNaN(circleDistance(e, oval, this.radius/2)))
					continue;
				if(point == null)
					return true;
				if(point.distanceTo(e.getCenter()) < this.radius/2)
					return true;
			}
			return false;
		}

		void collectNeighbors(Ellipse oval)
		{
			Vec2 c = oval.getCenter();
			this.neighbors = new HashSet();
			float r = this.radius;
			// Search reach is 3.5 widths plus searchRadius. For example, width 2 and radii 30 and
			// 20 give 7 + 12 = 19.
			float reach = 3.5F * r + searchRadius(oval, r);
			for (BaseShape shape : (Collection<BaseShape>) workspace.getSelector().queryAroundShape(oval, reach)) {
				Ellipse candidate = null;
				if ((shape instanceof Ellipse))
					candidate = (Ellipse)shape;
				// A Bezier curve whose parent group is an Ellipse stands for that ellipse.
				if (shape instanceof BezierCurve)
				{
					SegmentPath parent = ((BezierCurve)shape).parentGroup;
					if ((parent != null) && (parent instanceof Ellipse))
						candidate = (Ellipse)parent;
				}
				// A candidate is kept only if it is similar within 3.5 widths and its center lies
				// within its own searchRadius of the seed's center.
				if (candidate == null
						|| Double.isNaN(circleDistance(candidate, oval, 3.5F * this.radius))
						|| candidate.getCenter().distanceTo(c) > searchRadius(candidate, this.radius))
					continue;
				this.neighbors.add(candidate);
			}
		}
	}
}
