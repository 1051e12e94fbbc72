/*
 * Base for control lines that own a start point, an end point and a set of middle points,
 * providing the shared point bookkeeping: lookup, replacement, removal, locking and copying.
 * Subclasses supply the shape through getControlLine and the end offsets through getPointPosition,
 * and getLayout and getShape both resolve to getControlLine(null). A middle point registers the
 * line as a constraint when added with addPoint and drops it when removed.
 */
package app.snap3;

import app.shape.GraphShape;
import app.shape.Vec2;
import geometry.CrashLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public abstract class BaseLine extends Connectable {
    public ControlPoint start, end;
    /**
     * Middle points only; start and end are never stored here.
     */
    public HashSet others = new HashSet();

    @Override
    public boolean containsPoint(ControlPoint p) {
        return (p == start || p == end) || others.contains(p);
    }

    public abstract GraphShape getControlLine(ControlPoint v);

    @Override
    public void copyFrom(Connectable go, HashMap pointMap) {
        // Sources that are not BaseLine are ignored, and only the two end points are linked to
        // their copies; middle points are not copied.
        if (!(go instanceof BaseLine)) return;
        BaseLine cp = (BaseLine) go;
        start.connectCopies(cp.start, pointMap);
        end.connectCopies(cp.end, pointMap);
    }


    /**
     * lock/unlock this line and its end points
     */
    @Override
    public void setLocked(boolean lock) {
        super.setLocked(lock);
        start.lock(lock);
        end.lock(lock);
    }

    @Override
    public ControlPoint findPointAt(Vec2 v) {
        // Ends are checked before middle points with a tolerance of 0.01, so an end wins when both
        // are in range.
        if (v.isWithin(start.position, 0.01)) return start;
        if (v.isWithin(end.position, 0.01)) return end;
        for (ControlPoint t : (HashSet<ControlPoint>) others) {
            if (t.isNear(v, 0.01)) return t;
        }

        return null;
    }

    @Override
    public Set getPoints() {
        HashSet set = new HashSet();
        set.add(start);
        set.add(end);
        set.addAll(others);
        return set;
    }

    @Override
    public boolean removePoint(ControlPoint p) {
        // Only middle points can be removed; passing start or end returns false and changes
        // nothing.
        if (others.remove(p)) {
            p.removeConstraint(this);
            return true;
        }
        return false;
    }

    @Override
    public void replacePoint(ControlPoint p1, ControlPoint p2) {
        if (p1 == p2) return;
        // Replacing with a point the line already holds is logged but still carried out.
        // Constraint registrations are not updated here.
        if (p2 == start || p2 == end || others.contains(p2)) {
            CrashLog.logStack(getClass().getSimpleName(), "setting pt already in line");
        }

        if (p1 == start) {
            start = p2;
        } else if (p1 == end) {
            end = p2;
        } else if (others.contains(p1)) {
            others.add(p2);
            others.remove(p1);
        } else {
            CrashLog.logStack(getClass().getSimpleName(), "fails to replace");
        }
    }


    @Override
    public boolean isEndpoint(ControlPoint pt) {
        return (pt == start || pt == end);
    }

    public void addPoint(ControlPoint p) {
        others.add(p);
        p.addConstraint(this);
    }

    @Override
    public GraphShape getLayout() {
        return getControlLine(null);
    }

    @Override
    public GraphShape getShape() {
        return getLayout();
    }

    /**
     * moves the points back onto the line after the line itself changed
     */
    public void recalculate() {
        moveToTargets();
    }

    /**
     * a disabled line stays fixed in snapping
     */
    public void setEnabled(boolean enabled) {
        // Disabling a line sets fixed, which is what the solvers test.
        fixed = !enabled;
    }

    /**
     * control offset stored for the given end point
     */
    public abstract Vec2 getPointPosition(ControlPoint v);

    public Set getMiddlePoints() {
        return others;
    }

    public ControlPoint getOppositeEnd(ControlPoint p) {
        if (p == start) {
            return end;
        }
        if (p == end) {
            return start;
        }
        if (others.contains(p)) {
            // For a middle point, the end farther from it is returned; at equal distance the end
            // point is returned.
            if (start.squaredDistanceTo(p) > end.squaredDistanceTo(p))
                return start;
            else return end;
        } else {
            CrashLog.logStack(getClass().getSimpleName(), "oppositeEndPoint invalid");
            return null;
        }
    }

    public void removeMiddlePoint(ControlPoint p) {
        if (others.remove(p)) {
            p.removeConstraint(this);
        }
    }

}
