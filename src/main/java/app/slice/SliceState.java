package app.slice;

import app.shape.ArcShape;
import app.shape.GraphShape;
import app.shape.Vec2;
import app.snap3.ControlLine2;
import app.snap3.ControlPoint;
import curves.BezierCurve;

/**
 * The label of an arc: its start and end points and the middle point (origin) it passes through.
 * Moving the points reshapes the arc through all three.
 */
public class SliceState extends ControlLine2 {
    private ArcShape arc;
    public ControlPoint origin;
    public ControlPoint middle;

    /**
     * Runs inside the arc's constructor, before its segments exist; the curve handed to the line
     * follows the arc's end tangents from then on.
     */
    public SliceState(ArcShape arc) {
        // Both inner controls start at the middle point; follow() replaces them with the end
        // tangents once the arc has segments.
        super(new BezierCurve(new Vec2[]{arc.getStartCopy(), arc.getMiddlePoint(), arc.getMiddlePoint(), arc.getEndCopy()}, arc), null, null);
        this.arc = arc;
        // origin and middle always name the same point; replacePoint keeps them together.
        origin = middle = new ControlPoint(arc.getMiddlePoint());
        addPoint(origin);
    }

    /**
     * Keeps the end offsets and the inner curve on the arc's end tangents.
     */
    private void follow() {
        // The arc has no segments yet during its own constructor; until then the curve keeps its
        // first points.
        if (arc.segments.isEmpty()) return;
        BezierCurve first = arc.segments.get(0);
        BezierCurve last = arc.segments.get(arc.segments.size() - 1);
        ((BezierCurve) super.getControlLine(null)).setPoints(first.startPoint, first.controlPoint1, last.controlPoint2, last.endPoint);
        // The end offsets are vectors from each end to its control point on the arc's first and
        // last segment.
        startPosition = first.controlPoint1.minus(start.position);
        endPosition = last.controlPoint2.minus(end.position);
    }

    @Override
    public GraphShape getControlLine(ControlPoint v) {
        return arc;
    }

    @Override
    public void updateCurve() {
        // Points first, then follow, so the tangents are read from the reshaped arc.
        arc.setPoints(start.position, end.position, origin.position);
        follow();
    }

    @Override
    public void moveToTargets() {
        start.moveTo(arc.getStartCopy());
        end.moveTo(arc.getEndCopy());
        origin.moveTo(arc.getMiddlePoint());
        follow();
    }

    @Override
    public boolean isAtDefault() {
        // Each of the three points must be within 0.1 of where the arc puts it.
        return start.isNear(arc.getStartCopy(), 0.1) && end.isNear(arc.getEndCopy(), 0.1)
                && origin.isNear(arc.getMiddlePoint(), 0.1);
    }

    /**
     * Direction in which the arc through the three points leaves the given end.
     */
    @Override
    public Vec2 getPointPosition(ControlPoint p) {
        if (p != start && p != end) return null;
        Vec2 center = ArcShape.intersect(start.position, origin.position, end.position);
        // Collinear points give no center, so the direction toward the other end is used.
        if (center == null) return getOppositeEnd(p).position.minus(p.position);
        // The perpendicular of the radius is the tangent; it is flipped when needed so it points
        // toward the middle point, into the arc.
        Vec2 t = p.position.minus(center).perpendicular();
        return t.dot(origin.position.minus(p.position)) < 0 ? t.negateInPlace() : t;
    }

    @Override
    public Vec2 getEndPosition(ControlPoint p) {
        if (p == origin) return arc.getMiddlePoint().clone();
        if (p == start) return arc.getStartCopy();
        if (p == end) return arc.getEndCopy();
        return null;
    }

    /**
     * The middle point belongs to the arc as firmly as its ends.
     */
    @Override
    public boolean isEndpoint(ControlPoint p) {
        return p == origin || super.isEndpoint(p);
    }

    @Override
    public void replacePoint(ControlPoint p1, ControlPoint p2) {
        super.replacePoint(p1, p2);
        // Keeps both names of the middle point on the replacement.
        if (p1 == origin) origin = middle = p2;
    }
}
