/*
 * Pairs two control lines, optionally with a shared control point, and measures the angle between
 * them. getLength measures at the control point using current positions and local bounds, while
 * getAngle uses the points' origin fields and getBounds. Equality depends only on the unordered
 * pair of lines, not on the control point.
 */
package app.snap3;

import geometry.GeometryUtil;
import geometry.LineMath;

import java.util.HashSet;
import java.util.Set;

public class Connection {
    ControlLine startPoint, endPoint; // target of angle update and length update
    private ControlPoint control; // angle control

    Connection(ControlLine line1, ControlLine line2) {
        this.startPoint = line1;
        this.endPoint = line2;
    }

    Connection(ControlLine line1, ControlLine line2, ControlPoint p) {
        this.startPoint = line1;
        this.endPoint = line2;
        this.control = p;
    }

    private double straightDistance() {
        return Math.abs(LineMath.intersectionArc(startPoint.getLocalBounds(), endPoint.getLocalBounds(), true));
    }

    /**
     * With a control point, measures the angle at it between the two far ends. It falls back to
     * the arc between the lines' local bounds when there is no control point or either line gives
     * no opposite end. The result is never negative.
     */
    double getLength() {
        if (control == null) {
            return straightDistance();
        }
        ControlPoint other1 = startPoint.getOppositeEnd(control);
        ControlPoint other2 = endPoint.getOppositeEnd(control);
        if (other1 == null || other2 == null) {
            return straightDistance();
        }
        double p = GeometryUtil.angleDifference(control.position, other1.position, other2.position);
        return Math.abs(p);
    }

    boolean hasEndpoint(ControlLine p) {
        return p == startPoint || p == endPoint;
    }

    /**
     * two connections select the same two lines
     */
    boolean sharesEndpoints(Connection c) {
        // Order is ignored: a connection of (A, B) matches one of (B, A).
        return c.hasEndpoint(startPoint) && c.hasEndpoint(endPoint);
    }

    boolean isBothFixed() {
        return (startPoint.fixed && endPoint.fixed);
    }

    Set commonNeighbors() {
        // A copy of the first line's connectables is intersected, so neither line's set is
        // modified.
        HashSet s = new HashSet(startPoint.connectables);
        s.retainAll(endPoint.connectables);
        return s;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Connection) {
            return sharesEndpoints((Connection) obj);
        }
        return super.equals(obj);
    }

    double getAngle() {
        double a;
        // Same choice as getLength, but measured on origin fields and full bounds.
        if (control != null && startPoint.getOppositeEnd(control) != null && endPoint.getOppositeEnd(control) != null) {
            a = GeometryUtil.angleDifference(control.origin, startPoint.getOppositeEnd(control).origin, endPoint.getOppositeEnd(control).origin);
        } else {
            a = LineMath.intersectionArc(startPoint.getBounds(), endPoint.getBounds(), true);
        }
        return Math.abs(a);

    }

    /**
     * Returns null when Ctrl is neither line of the connection.
     */
    ControlLine getOtherEnd(ControlLine Ctrl) {
        if (Ctrl == startPoint) {
            return endPoint;
        } else if (Ctrl == endPoint) {
            return startPoint;
        } else return null;
    }
}
