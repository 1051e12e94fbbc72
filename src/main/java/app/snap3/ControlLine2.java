/*
 * A control line shaped by a cubic Bezier curve: start and end are control points, and the curve's
 * two inner handles are stored as offsets from them, so moving an end carries its handle with it.
 * updateCurve rebuilds the curve from the point positions plus the offsets, and moveToTargets does
 * the reverse, moving the points onto the curve's ends and recomputing the offsets.
 * getDragPositions offers the directions in which a point may be dragged along this line.
 */
package app.snap3;

import debug.DebugDraw;
import app.shape.BaseShape;
import app.shape.GraphShape;
import app.shape.Vec2;
import app.ellipse.Ellipse;
import com.alsatro.Workspace;
import curves.BezierCurve;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

/**
 * control line that follows a bezier curve
 */
public class ControlLine2 extends BaseLine {
    private BezierCurve layout;
    public Vec2 startPosition; // same origin as start and end points of this line
    public Vec2 endPosition;  // same origin as start and end points of this line

    public ControlLine2(BezierCurve suggestedBezier, ControlPoint p1, ControlPoint p2
    ) {
        if (p1 == null) {
            start = new ControlPoint(suggestedBezier.startPoint);
        } else {
            start = p1;
        }
        if (p2 == null) {
            end = new ControlPoint(suggestedBezier.endPoint);
        } else {
            end = p2;
        }
        // offsets of control points with respect to start/end points
        startPosition = suggestedBezier.controlPoint1.minus(start.position);
        endPosition = suggestedBezier.controlPoint2.minus(end.position);
        start.addConstraint(this);
        end.addConstraint(this);
        layout = suggestedBezier;
    }

    public boolean isFixedAt(ControlPoint pt) {
        // The start counts as fixed when the curve has no rightCurve, and the end when it has no
        // leftCurve.
        if (pt == start && layout.rightCurve == null) {
            return true;
        } else if (pt == end && layout.leftCurve == null) {
            return true;
        }
        return false;
    }

    @Override
    public BaseShape getLineControl(ControlPoint head) {
        return getControlLine(head);
    }

    @Override
    public void copyFrom(Connectable go, HashMap pointMap) {
        if (!(go instanceof ControlLine2)) return;
        super.copyFrom(go, pointMap);
    }

    @Override
    public ControlPoint findPointAt(Vec2 v) {
        // When the curve belongs to an Ellipse group, only middle points are searched, so the end
        // points are never matched.
        if (layout.parentGroup != null && layout.parentGroup instanceof Ellipse)
            for (ControlPoint t : (HashSet<ControlPoint>) others) {
                if (t.isNear(v, 0.01)) return t;
            }
        else
            return super.findPointAt(v);
        return null;
    }


    @Override
    public Vec2 getEndPosition(ControlPoint pt) {
        if (pt == start) {
            return layout.getStart();
        } else if (pt == end) {
            return layout.getStop();
        }
        return null;
    }

    @Override
    public void updateCurve() {
        layout.setPoints(start.position, startPosition.add(start.position),
                endPosition.add(end.position), end.position);
        if (SnapManager.enabled)
            DebugDraw.getInstance().refresh();
    }

    /**
     * determine possible drag positions of the control point
     */
    @Override
    public Collection getDragPositions(ControlPoint head, Connectable exclude) {
        ArrayList poss = new ArrayList();
        Vec2 p;
        if (head == start) {
            // An end with more than two constraints offers the perpendicular of its handle offset
            // and its negation; otherwise only the negated handle offset is offered.
            if (head.constraintCount() > 2) {
                p = (startPosition.perpendicular());
                poss.add(p.clone());
            } else
                p = (startPosition.clone());
        } else if (head == end) {
            if (head.constraintCount() > 2) {
                p = (endPosition.perpendicular());
                poss.add(p.clone());
            } else
                p = (endPosition.clone());
        } else {
            if (others.contains(head)) {
                // A middle point is located on the curve approximately, and both directions of the
                // normal at that parameter are offered.
                float t = layout.approximateDistance(head.position, Workspace.getBaseSize());
                p = layout.computeNormalAt(head.position, t);
                poss.add(p.clone());
            } else
                return poss; // not intersected with this line ignored

        }
        // negateInPlace changes p itself, so the vector added to the list in the branch above is
        // added as a clone beforehand.
        poss.add(p.negateInPlace());
        return poss;
    }

    @Override
    public boolean isAtDefault() {
        // Default means both ends lie within 0.1 of the curve's end points.
        return start.isNear(layout.startPoint, 0.1) && end.isNear(layout.endPoint, 0.1);
    }

    @Override
    public void moveToTargets() {
        // Each point is moved before its offset is recomputed, so the offset is taken from the new
        // position.
        start.moveTo(layout.startPoint);
        startPosition = layout.controlPoint1.minus(start.position);
        end.moveTo(layout.endPoint);
        endPosition = layout.controlPoint2.minus(end.position);
    }

    @Override
    public Vec2 getPointPosition(ControlPoint head) {
        if (head == start) return startPosition;
        else if (head == end) return endPosition;
        return null;
    }

    @Override
    public GraphShape getControlLine(ControlPoint v) {
        return layout;
    }

    public GraphShape getSegment() {
        return getLayout();
    }
}
