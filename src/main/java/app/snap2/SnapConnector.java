/*
 * Represents one candidate connection between a control point and a target shape, and can apply
 * it. The score is the gap between the point and the snap position. connectAtStart moves the
 * single control point onto the snap position and connects it to the target's label. tryConnect
 * instead moves the ends of a straight line so that it passes through the snap position; end
 * points that are fixed stay in place. Both methods finish through registerWithShape, which adds
 * the connector to the target label's list.
 */
package app.snap2;

import android.util.Log;

import app.shape.BaseShape;
import app.shape.LineShape;
import app.shape.Vec2;
import app.snap3.BaseLine;
import app.snap3.Connectable;
import app.snap3.ControlPoint;
import app.snap3.FixedPointGroup;
import app.snap3.ScoredItem;
import geometry.CrashLog;
import geometry.GeometryUtil;
import geometry.LineMath;
import geometry.TransformMatrix;

import java.util.List;

public class SnapConnector extends ScoredItem {

    /**
     * Shape whose label is connected to; a snap point's own owner takes precedence over the shape
     * passed in.
     */
    public BaseShape snapTarget = null;

    public ControlPoint connector;
    public SnapPoint snapPoint;

    /**
     * NaN means tryConnect applies no limit on how far the moved ends may travel.
     */
    private double maxDiff = Double.NaN;

    public SnapConnector(BaseShape polygon, ControlPoint control, SnapPoint source) {
        super();

        snapTarget = polygon;

        if (source.owner != null) snapTarget = source.owner;
        connector = control;
        if (connector == null) {
            CrashLog.logStack(getClass().getSimpleName(), "control point is null");
        }
        snapPoint = source;
        // Lower for snap points with a larger distance allowance: a point 8 units away with a
        // distance of 3 scores 5.
        score = source.distanceTo(control.position) - source.distance;
    }

    /**
     * Registers only when a BaseLine label already lists the connector among its others, or always
     * when the label is a FixedPointGroup.
     */
    private void registerWithShape() {
        if (connector == null) return;
        Connectable connectable = snapTarget.getLabel();
        if (connectable == null) return;
        if (connectable instanceof BaseLine) {
            BaseLine strLine = (BaseLine) connectable;
            if (strLine.others.contains(connector)) {
                connectable.connectors.add(this);
            }
        } else
        if (connectable instanceof FixedPointGroup) {
            connectable.connectors.add(this);
        }
    }

    /**
     * Returns null when both ends are fixed. When exactly one end is fixed, the free end is moved
     * around it. Otherwise both ends are shifted by the drag offset, and each is then refitted
     * onto its own allowed position.
     */
    private List computeSnapPoints(BaseLine line, Vec2 hyp, Vec2 actual) {
        ControlPoint.MergeState sCache = line.start.probe(null, null, null);
        ControlPoint.MergeState eCache = line.end.probe(null, null, null);

        if (sCache.fixed && eCache.fixed) {
            // BOTH ENDPOINTS ARE FIXED - NOTHING TO MOVE
            return null;
        }

        if (sCache.fixed) return snapAlongLine(eCache, line.end, line.start, hyp, actual);

        if (eCache.fixed) return snapAlongLine(sCache, line.start, line.end, hyp, actual);

        // POSITION OUT POINTS CORRESPONDING TO DISPLAY POSITION
        Vec2 offset = actual.minus(hyp);
        // For example, hyp (10,0) and actual (10,5) give an offset of (0,5), so ends at (0,0) and
        // (20,0) become (0,5) and (20,5).
        Vec2 possibleStart = line.start.position.add(offset);
        Vec2 possibleEnd = line.end.position.add(offset);

        ControlPoint.Handle start, end;

        // A non-NaN distance means this end is bound to a direction, so the shifted line is
        // intersected with a probe segment drawn from the end along that direction.
        if (!Double.isNaN(sCache.distance)) {
            Vec2 targetPos = line.start.position;
            // INLINE - PEEK THE POSITION OF ELEMENT IN DIRECTION
            Vec2 end2 = targetPos.moveInDirection(sCache.distance, 50);
            Vec2 snappedStart = LineMath.intersectSegments(possibleStart, possibleEnd, targetPos, end2);
            start = line.start.fitPoint(snappedStart);
            // If the start can't fit, the line is pivoted around it instead, and only the end
            // moves.
            if (start == null) {
                return snapAlongLine(eCache, line.end, line.start, hyp, actual);
            }
        } else {
            // An unbound end is refitted at the intersection that findIntersection finds between
            // the shifted line and the end's current position.
            Vec2 snappedStart = GeometryUtil.findIntersection(possibleStart, possibleEnd, line.start.position, false);
            start = line.start.fitPoint(snappedStart);
        }

        if (!Double.isNaN(eCache.distance)) {
            Vec2 targetPos = line.end.position;
            // INLINE - PEEK THE POSITION OF ELEMENT IN DIRECTION
            Vec2 end3 = targetPos.moveInDirection(eCache.distance, 50);
            Vec2 snappedEnd = LineMath.intersectSegments(possibleStart, possibleEnd, targetPos, end3);
            end = line.end.fitPoint(snappedEnd);
            if (end == null) {
                return snapAlongLine(sCache, line.start, line.end, hyp, actual);
            }
        } else {
            Vec2 snappedEnd = GeometryUtil.findIntersection(possibleStart, possibleEnd, line.end.position, false);
            end = line.end.fitPoint(snappedEnd);
        }

        return ControlPoint.collectHandles(start, end);
    }

    // MOVES pointP WITH THE TRANSFORM THAT KEEPS fixedP AND MAPS position ONTO newPosition
    private List snapAlongLine(ControlPoint.MergeState stateP, ControlPoint pointP, ControlPoint fixedP,
                               Vec2 position, Vec2 newPosition) {
        TransformMatrix snappedMat = new TransformMatrix();
        Vec2 pos = fixedP.position;
        snappedMat.setPointMapping(new float[]{pos.x, pos.y, position.x, position.y}, new float[]{pos.x, pos.y, newPosition.x, newPosition.y});

        Vec2 possibleStart = pointP.position.clone();
        possibleStart.transformBy(snappedMat);

        ControlPoint.Handle start;
        // A bound point is pulled back onto its direction by intersecting the transformed segment
        // with the probe segment.
        if (!Double.isNaN(stateP.distance)) {
            Vec2 POINT_POS = pointP.position;
            // INLINE - PEEK THE POSITION OF ELEMENT IN DIRECTION
            Vec2 pos2 = POINT_POS.moveInDirection(stateP.distance, 50);
            possibleStart = LineMath.intersectSegments(possibleStart, pos, POINT_POS, pos2);
            start = pointP.fitPoint(possibleStart);
        } else {
            start = pointP.fitPoint(possibleStart);
        }

        return ControlPoint.collectHandles(start);
    }

    /**
     * Reports a default state for any point other than the connector. For the connector, a
     * straight line target yields its label length as the direction distance; every other target
     * marks the point as fixed.
     */
    @Override
    public ControlPoint.MergeState stateFor(ControlPoint point, Connectable master) {
        ControlPoint.MergeState cached = point.new MergeState();

        if (connector != point) return cached;

        if (snapTarget instanceof LineShape) {
            cached.distance = ((LineShape) snapTarget).getLabel().length();
        } else {
            cached.fixed = true;
        }
        return cached;
    }

    /**
     * Fails without side effects if the connector can't take the snap position. If connecting to
     * the label fails, the connector is restored to its origin before returning false.
     */
    public boolean connectAtStart() {

        if (connector == null) return false;

        ControlPoint.Handle start;

        start = connector.snapPoint(snapPoint);
        if (start == null) return false;

        start.applyToPoint();

        Connectable master = snapTarget.getLabel();

        if (master != null) {
            if (master.needsRefresh) master.refresh();
            boolean layOut = connector.connect(master, null);
            if (!layOut) {
                connector.restoreOrigin();
                return false;
            }
        }

        registerWithShape();

        // The point is moved onto the snap position only after connecting and registering have
        // succeeded.
        connector.moveTo(snapPoint);

        return true;
    }

    /**
     * Works only when the target's label is a BaseLine; the snap point acts as the dragged
     * position and the connector's refreshed position as the destination.
     */
    public boolean tryConnect() {
        Connectable master = snapTarget.getLabel();
        if (master == null) return false;

        if (!(master instanceof BaseLine)) return false;
        BaseLine strLine = (BaseLine) master;

        connector.updatePosition(false);
        List snaps = computeSnapPoints(strLine, snapPoint, connector.position);
        if (snaps == null) return false;

        // CHECK DIFFERENCE UNDER MAXDIFF
        if (!Double.isNaN(maxDiff)) {
            // Every handle is checked before any is applied, so a rejection leaves all points
            // untouched.
            for (Object sn : snaps) {
                ControlPoint.Handle ctl = (ControlPoint.Handle) sn;
                if (ctl.distanceToOwner() > maxDiff) {
                    Log.d(getClass().getSimpleName(), "snap rejected due to maxDiff");
                    return false;
                }
            }

        }

        // APPLY THE SNAPPED POSITIONS
        for (Object sn : snaps) {
            ControlPoint.Handle ctl = (ControlPoint.Handle) sn;
            ctl.applyToPoint();
        }

        if (connector != null) {
            boolean layOut = connector.connect(master, null);
            // A failed connection is only logged; the moved positions stay applied and true is
            // still returned.
            if (!layOut) {
                CrashLog.logStack(getClass().getSimpleName(), "tryConnect failed");
            }
        }

        registerWithShape();

        return true;
    }

    /**
     * Wraps a plain position as a snap point with zero distance allowance.
     */
    public SnapConnector(BaseShape polygon, ControlPoint control, Vec2 position) {
        this(polygon, control, new SnapPoint(position, 0));
    }

    /**
     * Adds the maxDiff limit that tryConnect enforces.
     */
    public SnapConnector(BaseShape shape, ControlPoint point, Vec2 target, double maxDiff) {
        this(shape, point, target);
        this.maxDiff = maxDiff;
    }
}
