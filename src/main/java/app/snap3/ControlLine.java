/*
 * Ties a LineShape to two control points, keeping the curve's ends and the points in step through
 * moveToTargets, updateCurve and isSatisfied, and reporting per-point directions to other
 * connectables. The constructor registers the line as a constraint on both ends, and mergeLines
 * builds one line from two, moving any other still-constrained points onto it. measure reports, as
 * numbers or NaN, whether an angle or length adjuster currently holds the line. resolveLeft and
 * resolveRight combine that with each end's MergeState to pick a LineMatchSolver call, returning
 * the new end handles as a Pair2 ordered start then end, or null when nothing can move.
 */
package app.snap3;

import android.graphics.Rect;

import debug.DebugDraw;
import app.shape.BaseShape;
import app.shape.GraphShape;
import app.shape.LineShape;
import app.shape.Vec2;
import geometry.Arc;
import geometry.CrashLog;
import geometry.GeometryUtil;
import geometry.ShapeGroupUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A line with connection points at both ends.
 */
public class ControlLine extends BaseLine {

    /**
     * NaN in either field means that no adjuster of that kind holds the line.
     */
    class Measure {
        double sweep = Double.NaN;
        double gap = Double.NaN;
    }

    class Pair2 {
        ControlPoint.Handle first;
        ControlPoint.Handle second;

        Pair2(ControlPoint.Handle first, ControlPoint.Handle second) {
            this.first = first;
            this.second = second;
        }

        ControlLine getOwner() {
            return ControlLine.this;
        }

        double getLength() {
            return first.distanceTo(second);
        }

        void resetBoth() {
            first.applyToPoint();
            second.applyToPoint();
        }
    }

    private LineShape curve;


    private LineMatchSolver solver;
    long updateCount = 0;


    public ControlLine(ControlPoint start, ControlPoint end, LineShape curve) {

        this.solver = new LineMatchSolver();
        this.start = start;
        this.end = end;
        // Each end lists this line among its constraints; mergeLines relies on this so that the
        // new ends keep a constraint after the old lines are removed from them.
        start.addConstraint(this);
        end.addConstraint(this);
        this.curve = curve;


    }

    /**
     * merge two control lines.
     */
    public static ControlLine mergeLines(ControlLine l1, ControlLine l2, LineShape resultLine) {

        // The shared point is listed once when l1 ends where l2 starts, giving three points;
        // otherwise there are four.
        ArrayList<ControlPoint> points = new ArrayList<>();
        points.add(l1.start);
        points.add(l1.end);

        if (l1.end != l2.start)
            points.add(l2.start);

        points.add(l2.end);

        ArrayList<Vec2> vecs = new ArrayList<>();
        for (ControlPoint p : points) {
            vecs.add(p.position);
        }

        List orderedVertices = GeometryUtil.sortIndicesByAngle(vecs);

        ControlPoint newStart;
        ControlPoint newEnd;


        // The first two indices of the angle ordering pick the new ends, and the lower original
        // index becomes the start; for points A, B, C with an ordering beginning 2, 0, A is the
        // start and C the end.
        if ((Integer) orderedVertices.get(0) < (Integer) orderedVertices.get(1)) {
            newStart = points.get((Integer) orderedVertices.get(0));
            newEnd = points.get((Integer) orderedVertices.get(1));
        } else {
            newStart = points.get((Integer) orderedVertices.get(1));
            newEnd = points.get((Integer) orderedVertices.get(0));
        }

        ControlLine newLine = new ControlLine(newStart, newEnd, resultLine);

        Set<ControlPoint> pts = l2.getPoints();
        pts.addAll(l1.getPoints());

        // Both old lines are detached from every point; points other than the new ends that still
        // have some constraint stay on the new line as extra points, and points left with none are
        // dropped.
        for (ControlPoint p : pts) {
            p.removeConstraint(l2);
            p.removeConstraint(l1);


            if (p != newStart && p != newEnd &&
                    p.constraintCount() != 0)
                newLine.addPoint(p);
        }

        return newLine;
    }

    public static Vec2 centerOf(Collection lines) {
        Rect rect = null;
        for (Iterator i = lines.iterator(); i.hasNext();) {
            ControlLine l = (ControlLine)i.next();
            rect = ShapeGroupUtil.expandRectToPoints(rect, l.start.position);
            rect = ShapeGroupUtil.expandRectToPoints(rect, l.end.position);
        }

        if (rect == null)
            return null;

        // android Rect centres are ints, so the result lands on whole units.
        return new Vec2(rect.centerX(), rect.centerY());
    }

    private double angleWith(Set skipFrom, Set skipTo) {

        // A dirty line always reports its current endpoint distance. Otherwise the distance is
        // returned only when some AngleAdjuster on the line is not skipped; an adjuster is skipped
        // when it is in skipFrom while skipTo is null or lacks this line. NaN means none applies.
        if (dirty)
            return start.distanceTo(end);

        for (ScoredItem item : constraints) {
            if (!(item instanceof AngleAdjuster))
                continue;

            if (skipFrom != null && skipFrom.contains(item) &&
                    (skipTo == null || !skipTo.contains(this)))
                continue;

            return start.distanceTo(end);
        }

        return Double.NaN;
    }

    private ControlLine.Pair2 leftPair(ControlPoint.Handle h1) {

        if (h1 == null)
            return null;

        // The handle moves the start while the end keeps a snapshot of its current position;
        // rightPair is the mirror case for the end.
        return new ControlLine.Pair2(h1, end.snapshotPosition());
    }

    private ControlLine.Pair2 rightPair(ControlPoint.Handle h1) {

        if (h1 == null)
            return null;

        return new ControlLine.Pair2(start.snapshotPosition(), h1);
    }

    private Pair2 pairFromList(List handles, boolean right) {
        // Needs exactly two non-null handles; when right is false the list holds the end's handle
        // first, since the solver was called with end and start swapped, so they are swapped back
        // to keep the start first.
        if (handles == null || handles.size() != 2 || handles.get(0) == null || handles.get(1) == null)
            return null;

        if (right)
            return new Pair2((ControlPoint.Handle)handles.get(0), (ControlPoint.Handle)handles.get(1));

        else
            return new Pair2((ControlPoint.Handle)handles.get(1), (ControlPoint.Handle)handles.get(0));

    }


    public ControlPoint getFirstNode() {
        return start;
    }

    public double length() {
        return start.distanceTo(end);
    }

    double angleFrom(ControlPoint cp) {
        ControlPoint other = getOppositeEnd(cp);

        // A point that is not an end has no opposite; after logging, the full line length is
        // returned instead.
        if (other == null) {
            CrashLog.logStack("ControlLine", "wrong use of angleFrom");
            return start.distanceTo(end);
        }


        return cp.distanceTo(other);
    }

    double sweepWith(Set skipFrom, Set skipTo) {
        // Same rule as angleWith but for LengthAdjuster items, and the value is the squared
        // distance.
        if (dirty)
            return start.squaredDistanceTo(end);

        for (ScoredItem item : constraints) {
            if (!(item instanceof LengthAdjuster))
                continue;

            if (skipFrom != null && skipFrom.contains(item) &&
                    (skipTo == null || !skipTo.contains(this)))
                continue;

            return start.squaredDistanceTo(end);
        }

        return Double.NaN;
    }

    public Measure measure(Set skipFrom, Set skipTo) {
        Measure m = new Measure();
        m.gap = angleWith(skipFrom, skipTo);
        m.sweep = sweepWith(skipFrom, skipTo);
        return m;
    }

    public ControlPoint getSecondNode() {
        return end;
    }

    /** return value is squared distance **/
    public double getSpan() {
        return start.squaredDistanceTo(end);
    }

    Arc getBounds() {
        return new Arc(start.origin, end.origin);
    }

    Arc getLocalBounds() {
        return new Arc(start.position, end.position);
    }
    /**
     * angle from the start origin to the end origin
     */
    double deltaX() {
        return start.origin.angleTo(end.origin);
    }


    /**
     * distance between the start and end origins
     */
    double deltaY() {
        return start.origin.distanceTo(end.origin);
    }


    Pair2 resolveLeft(double domain, ControlPoint.MergeState from, ControlPoint.MergeState to, Measure m) {

        // A known gap means an angle adjuster already holds the line, so nothing is resolved; the
        // same holds when both ends are fixed.
        if (!Double.isNaN(m.gap))
            return null;

        if (from.fixed && to.fixed) return null;

        // Ends without a proposed position fall back to their current positions.
        Vec2 fromPos = from.position != null ? from.position : start.position;
        Vec2 toPos = to.position != null ? to.position : end.position;

        ControlPoint.Handle h1;

        if (from.fixed) {
            // With the start fixed only the end gets a handle. If the end carries a distance and
            // the line already has a sweep, no case applies and the method falls through to null.
            if (Double.isNaN(to.distance) || Double.isNaN(m.sweep)) {
                if (Double.isNaN(to.distance)) {
                    h1 = solver.angleOnePointFixedOnFixedLengthLine(end, toPos, fromPos, domain);
                    return rightPair(h1);
                } else {
                    h1 = solver.angleOnePointFixedAnotherFixedAngle(end, toPos, fromPos, to.distance, domain);
                    return rightPair(h1);
                }
            }
        } else if (to.fixed) {
            if (Double.isNaN(from.distance) || Double.isNaN(m.sweep)) {
                if (Double.isNaN(from.distance)) {
                    h1 = solver.angleOnePointFixedOnFixedLengthLine(start, fromPos, toPos, domain);
                    return leftPair(h1);
                } else {
                    h1 = solver.angleOnePointFixedAnotherFixedAngle(start, fromPos, toPos, from.distance, domain);
                    return leftPair(h1);
                }
            }

        } else {
            // With neither end fixed, the solver call depends on which ends carry a distance; the
            // case with only the end's distance passes the end first, hence the swapped
            // pairFromList.
            if (!Double.isNaN(from.distance) && !Double.isNaN(to.distance)) {
                List ld = solver.angleBothEndFixedAngle(start, fromPos, end, toPos, from.distance, to.distance, domain);
                return pairFromList(ld, true);
            } else if (!Double.isNaN(from.distance)) {
                List ld = solver.angleOneEndFixedAngle(start, fromPos, end, toPos, from.distance, domain);
                return pairFromList(ld, true);
            } else if (!Double.isNaN(to.distance)) {
                List ld = solver.angleOneEndFixedAngle(end, toPos, start, fromPos, to.distance, domain);
                return pairFromList(ld, false);
            } else {
                List ld = solver.angleOnFixedLengthLine(start, fromPos, end, toPos, domain);
                return pairFromList(ld, true);
            }
        }

        return null;
    }

    Pair2 resolveRight(double angle, ControlPoint.MergeState from, ControlPoint.MergeState to, Measure m) {
        Vec2 fromPos = from.position != null ? from.position : start.position;
        Vec2 toPos = to.position != null ? to.position : end.position;
        ControlPoint.Handle h1;



        // Mirror of resolveLeft: a known sweep stops it, and in the fixed-end cases a known gap
        // together with a distance on the free end makes it fall through to null.
        if (!Double.isNaN(m.sweep))
            return null;

        if (from.fixed && to.fixed) return null;

        if (from.fixed) {
            if (Double.isNaN(to.distance) || Double.isNaN(m.gap)) {
                if (Double.isNaN(to.distance)) {
                    h1 = solver.lengthOnePointFixedOnFixedAngleLine(end, toPos, fromPos, angle);
                    return rightPair(h1);
                } else {
                    h1 = solver.lengthOnePointFixedAnotherFixedAngle(end, toPos, fromPos, to.distance, angle);
                    return rightPair(h1);
                }
            }
        } else if (to.fixed) {
            if (Double.isNaN(from.distance) || Double.isNaN(m.gap)) {
                if (Double.isNaN(from.distance)) {
                    h1 = solver.lengthOnePointFixedOnFixedAngleLine(start, fromPos, toPos, angle);
                    return leftPair(h1);
                } else {
                    h1 = solver.lengthOnePointFixedAnotherFixedAngle(start, fromPos, toPos, from.distance, angle);
                    return leftPair(h1);
                }
            }
        } else {
            if (!Double.isNaN(from.distance) && !Double.isNaN(to.distance)) {
                boolean resetDirection = !Double.isNaN(m.gap);
                List h2 = solver.setLengthStartStopFixedAngle(start, fromPos, from.distance,
                        end, toPos, to.distance, resetDirection, angle);
                return pairFromList(h2, true);
            } else if (!Double.isNaN(from.distance)) {
                h1 = solver.lengthOnePointFixedOnFixedAngleLine(end, toPos, fromPos, angle);
                return rightPair(h1);
            } else if (!Double.isNaN(to.distance)) {
                h1 = solver.lengthOnePointFixedOnFixedAngleLine(start, fromPos, toPos, angle);
                return leftPair(h1);
            } else {
                List ld = solver.extendLineBothPoint(start, fromPos, end, toPos, angle);
                return pairFromList(ld, true);
            }
        }

        return null;
    }

    public void reset(boolean reset) {
        // Clears dirty and drops every constraint, adjusters included; with reset true the ends
        // are first moved back onto the curve's ends.
        dirty = false;


        if (reset) {
            moveToTargets();
        }

        constraints.clear();

    }

    /**
     * The shape this line controls.
     */
    @Override
    public BaseShape getShape(ControlPoint cp) {
        return getControlLine(cp);
    }

    @Override
    public Vec2 getPointOn(ControlPoint p) {

        // Points other than the two ends have no matching spot on the curve, so null is returned.
        if (p == start)
            return curve.getStart();

        if (p == end)
            return curve.getStop();

        return null;
    }

    @Override
    public void updateCurve() {
        // Moves the curve's ends to the current point positions; the debug overlay is flushed when
        // Settings.debug is on.
        curve.reposition(start.position, end.position);

        if (Settings.debug) {
            DebugDraw.getInstance().flush();
        }
    }

    @Override
    public Collection getLinkPoints(ControlPoint p, Connectable conn) {

        ArrayList<Vec2> fixedPoints = new ArrayList<>();

        if (p == start) {
            // An end with more than two constraints, or one asked about by another ControlLine,
            // gets no direction; otherwise it gets the vector pointing away from the other end,
            // e.g. (-4,0) for the start when start is (0,0) and end (4,0).
            if (p.constraintCount() > 2 || conn instanceof ControlLine) return fixedPoints;
            Vec2 v = start.position.minus(end.position);
            fixedPoints.add(v);
        } else if (p == end) {
            if (p.constraintCount() > 2 || conn instanceof ControlLine) return fixedPoints;
            Vec2 v = end.position.minus(start.position);
            fixedPoints.add(v);
        } else if (this.others.contains(p)) {
            // An extra point on the line gets both perpendiculars of the line direction.
            Vec2 dir = start.position.minus(end.position);

            Vec2 v1 = dir.perpendicular();
            Vec2 v2 = v1.clone().negateInPlace();

            fixedPoints.add(v1);
            fixedPoints.add(v2);
        }

        return fixedPoints;
    }


    /**
     * curve matches line
     */
    @Override
    public boolean isSatisfied() {

        if (!start.isNear(curve.getStart(), 0.1))
            return false;

        if (!end.isNear(curve.getStop(), 0.1))
            return false;

        return true;
    }

    @Override
    public void moveToTargets() {
        start.moveTo(curve.getStart());
        end.moveTo(curve.getStop());
    }

    @Override
    public Vec2 getPointPosition(ControlPoint k) {
        // Vector from k to the opposite end; for start (1,1) and end (4,5) it is (3,4) from the
        // start. Points other than the ends get null.
        if (k == start)
            return end.position.minus(start.position);

        if (k == end)
            return start.position.minus(end.position);

        return null;
    }

    @Override
    public GraphShape getControlLine(ControlPoint k) {
        return curve;
    }
}
