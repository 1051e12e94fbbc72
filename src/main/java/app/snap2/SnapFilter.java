/*
 * Rejects a snap position that lies too near a shape's end. Straight shapes are tested at both
 * ends. Bezier curves are tested only at ends whose link points have exactly one constraint. The
 * threshold, set in the constructor or through setThreshold, is the outer bound of nearness.
 */
package app.snap2;

import app.shape.GraphShape;
import app.shape.Vec2;
import app.snap3.ControlPoint;
import curves.BezierCurve;

import java.util.Collection;

public class SnapFilter {

    private float m_ControlDistance;

    public SnapFilter(float distance) {
        m_ControlDistance = distance;
    }

    /**
     * Near means from 1 up to the threshold inclusive; a gap under 1 counts as not near, so a
     * position on the end itself passes.
     */
    private boolean isNear(Vec2 a, Vec2 b, float distance) {
        double myDistance = a.distanceTo(b);
        if (myDistance < 1) return false;
        if (myDistance > distance) return false;
        return true;
    }

    private boolean overlapsSegments(Vec2 position, Collection shapesUnderTouch) {
        for (Object shapeObj : shapesUnderTouch) {
            // Shapes that are not GraphShapes are ignored.
            if (!(shapeObj instanceof GraphShape)) continue;
            GraphShape shape = (GraphShape) shapeObj;

            if (shape instanceof BezierCurve) {
                BezierCurve connector = (BezierCurve) shape;
                if (overlapsShapeEnds(position, connector)) return true;
                continue;
            }

            if (isNear(position, shape.getStop(), m_ControlDistance)) return true;
            if (isNear(position, shape.getStart(), m_ControlDistance)) return true;
        }
        return false;
    }

    /**
     * Ends joined to more than one constraint are left open to snapping.
     */
    private boolean overlapsShapeEnds(Vec2 position, BezierCurve connector) {
        if (connector.splitLink.start.constraintCount() == 1) {
            if (isNear(position, connector.startPoint, m_ControlDistance)) return true;
        }
        if (connector.splitLink.end.constraintCount() == 1) {
            if (isNear(position, connector.endPoint, m_ControlDistance)) return true;
        }
        return false;
    }

    /**
     * Returns false as soon as any shape end under the touch is near the position.
     */
    public boolean allowsSnap(Vec2 position, ControlPoint dragged, Collection shapesUnderTouch) {
        if (overlapsSegments(position, shapesUnderTouch)) return false;

        return true;
    }

    public void setThreshold(float distance) {
        m_ControlDistance = distance;
    }
}
