/*
 * Decides whether a dragged control point may snap to a position. isSnapAccepted takes each line
 * attached to the point and finds that line's far end. overlapsShapes then tests the path from the
 * position to that far end against straight line shapes, and against Bezier curves through
 * isSnapBlocked. A single threshold, set in the constructor or through setThreshold, scales every
 * curve test.
 */
package app.snap2;

import android.util.Log;

import app.shape.LineShape;
import app.shape.Vec2;
import app.snap3.ControlLine;
import app.snap3.ControlPoint;
import curves.BezierCurve;
import geometry.CrashLog;
import geometry.GeometryUtil;

import java.util.Collection;
import java.util.HashSet;

public class LineSnapChecker {

    /**
     * Snap threshold; isSnapBlocked probes at twice this distance and also uses it as the
     * nearest-point search radius.
     */
    private float m_ControlDistance;

    public LineSnapChecker(float distance) {
        m_ControlDistance = distance;
    }

    /**
     * Returns true when the curve lies across the path from targetPosition toward hyp. With a
     * threshold of 10, a hyp 100 units away puts the probe 20 units along that direction, while a
     * hyp only 15 units away becomes the probe itself.
     */
    private boolean isSnapBlocked(Vec2 targetPosition, Vec2 hyp, BezierCurve closeShape) {
        boolean result = false;

        double distance = 2 * m_ControlDistance;
        double shapeLen = Math.hypot(hyp.x - targetPosition.x, hyp.y - targetPosition.y);

        double rotation = Math.atan2(hyp.y - targetPosition.y, hyp.x - targetPosition.x);
        // THE PROBE IS PLACED TWICE THE THRESHOLD TOWARDS hyp, OR ON hyp WHEN IT IS CLOSER
        Vec2 outer = shapeLen < distance ? hyp : new Vec2(
                (float) (targetPosition.x + distance * Math.cos(rotation)),
                (float) (targetPosition.y + distance * Math.sin(rotation))
        );

        Vec2 help = closeShape.nearestPoint(outer, m_ControlDistance);
        // INTERSECTION FINDER COULD EITHER RETURN INTERSECTION
        // OR START/STOP OF LINE SEGMENT IT INTERSECTS WITH
        if (GeometryUtil.isClose(help, closeShape.getStart()) || GeometryUtil.isClose(help, closeShape.getStop())) {
            // The nearest point landed on an end of this curve, so the neighbouring curve on that
            // side is asked instead; if there is no neighbour, the snap is allowed.
            BezierCurve attemptFix = null;
            if (GeometryUtil.isClose(help, closeShape.getStart())) {
                attemptFix = closeShape.rightCurve;
            } else
            if (GeometryUtil.isClose(help, closeShape.getStop())) {
                attemptFix = closeShape.leftCurve;
            } else {
                CrashLog.logStack(getClass().getSimpleName(), "wrong assumption that strLine is snap to end points of segment");
            }
            if (attemptFix == null) return false;
            Vec2 better = attemptFix.nearestPoint(outer, m_ControlDistance);
            // ONLY WHEN IT IS COLLINEAR
            if (GeometryUtil.isCollinear(targetPosition, better, hyp)) result = true;
        } else {
            // The nearest point lies inside the curve, so the path is blocked only when the probe
            // itself sits on the curve.
            boolean blocks = GeometryUtil.isClose(outer, help);
            if (blocks) result = true;
        }

        return result;
    }

    /**
     * Returns true at the first shape that blocks the path from position to hyp; shape types other
     * than the two handled here never block.
     */
    private boolean overlapsShapes(Vec2 position, Vec2 hyp, Collection shapesUnderTouch) {
        for (Object shapeObj : shapesUnderTouch) {
            if (shapeObj instanceof LineShape) {

                LineShape shape = (LineShape) shapeObj;

                if (GeometryUtil.isCollinear(shape.getStop(), hyp, shape.getStart())) {

                    // WHEN STARTED TOUCHING ONE OF END POINTS,
                    // PREVENT MOVEMENT PAST OPPOSITE END
                    if (GeometryUtil.isClose(position, shape.getStart()) || GeometryUtil.isClose(position, shape.getStop())) {
                        // If the drag started on one of the line's ends, collinear movement is
                        // refused only when isCrossingBounds holds for hyp against both ends.
                        if (GeometryUtil.isCrossingBounds(hyp, shape.getStart(), shape.getStop())) return true;
                    } else {
                        // A collinear hyp with position away from both ends always counts as an
                        // overlap.
                        return true;
                    }

                }
            } else if (shapeObj instanceof BezierCurve) {
                BezierCurve closeShape = (BezierCurve) shapeObj;

                if (isSnapBlocked(position, hyp, closeShape)) return true;
            }
        }
        return false;
    }

    public boolean isSnapAccepted(Vec2 position, ControlPoint actual, Collection shapesUnderTouch) {
        for (ControlLine line : (HashSet<ControlLine>) actual.getLines()) {

            // A line whose far end can't be resolved is logged and skipped rather than treated as
            // blocking.
            ControlPoint hyp = line.getOppositeEnd(actual);
            if (hyp == null) {
                CrashLog.logStack(getClass().getSimpleName(), "can't find other end point");
                continue;
            }

            // FOR ALL CONNECTED SHAPES FIND IF ANY OF THEM
            // SHOULD RETURN STOP VALUE
            if (overlapsShapes(position, hyp.position, shapesUnderTouch)) {
                Log.d(getClass().getSimpleName(), "snap rejected because of overlapping shape");
                return false;
            }

        }

        return true;
    }

    public void setThreshold(float distance) {
        m_ControlDistance = distance;
    }
}
