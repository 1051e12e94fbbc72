package app.snap3;

import app.shape.BaseShape;
import app.shape.RawLine;
import app.shape.Vec2;
import geometry.Arc;
import geometry.GeometryUtil;
import geometry.TransformMatrix;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The util class handling various angle operations where one single
 * is applied to minimize overlap or other problems.
 */
public class AngleUtil {


    /**
     * Computes the best rotation angle for a collection of shapes
     * @param shape shape containing the angle list
     * @param deviation largest offset that is returned
     * @return radians to match the resulting line with the closest straight angle
     */
    public static double computeRotation(BaseShape shape, double deviation){
        // Despite its name, this passes the children as arcs to averageAngle, which skips the
        // shorter lines.
        return averageAngle(shape.getChildren(), deviation);
    }

    /**
     * finds the smallest offset of the lines to a straight angle
     * @return the offset, or 0 if it is not within the tolerance
     */
    private static double nearestAngleOffset(Collection<ControlLine> list,
                                             double tolerance){

        double result = Double.MAX_VALUE;
        for (ControlLine line : list) {
            // length() is the line's direction angle: ControlPoint.distanceTo gives the angle
            // between its ends.
            double test = line.length();
            // Adding 2*pi keeps the input positive before normalising. The closest offset to a
            // right-angle multiple wins.
            test = GeometryUtil.normalizeQuarterTurn(test+2*Math.PI);
            if(Math.abs(test) < Math.abs(result)){
                result = test;
            }
        }
        // Zero also means no rotation; an offset that is exactly 0 cannot be told apart from one
        // outside the tolerance.
        if(Math.abs(result) < tolerance)
            return result;
        return 0;
    }


    private static double averageAngle(Collection<Arc> list, double tolerance) {
        //skips the lines shorter than average, and finds the smallest offset to a straight angle
        double sumLength = 0;
        for (Arc rawLine : list) {
            sumLength += rawLine.length();
        }
        // An empty list divides by zero, giving NaN; then every comparison is false and the result
        // is 0.
        double avgLength = sumLength/list.size();
        double result = Double.MAX_VALUE;

        for (Arc line : list) {
            // Only lines at least the average length can set the rotation, so short lines do not
            // decide the result.
            if(line.length() < avgLength)
                continue;
            double test = line.angle();
            test = GeometryUtil.normalizeQuarterTurn(test+2*Math.PI);
            if(Math.abs(test) < Math.abs(result)){
                result = test;
            }
        }
        if(Math.abs(result) < tolerance)
            return result;
        return 0;
    }

    /**
     * Rotates all the lines without splitting or removing them, if their
     * offset to a straight angle is within the deviation.
     * @param deviation largest rotation that is applied
     */
    public static void rotateGroup(Collection<ControlLine> lines,
                                   Collection<ControlPoint> points,
                                   RawLine testLine, double deviation){

        //don't rotate if flagged lines or locked points are involved
        for (ControlLine line : lines) {
            if(line.flagged)
                return;
        }
        for (ControlPoint point : points) {
            if(point.locked)
                return;
        }
        double smallestOff = nearestAngleOffset(lines, deviation);
        // An offset of 0 from nearestAngleOffset means none was within the deviation.
        if(smallestOff==0) return;

        //rotate around the center of the whole group
        float centerX = 0;
        float centerY = 0;
        for (ControlLine line : lines) {
            Vec2 startPos = line.start.position;
            Vec2 endPos = line.end.position;
            centerX += (startPos.x + endPos.x)/2;
            centerY += (startPos.y + endPos.y)/2;
        }
        // Mean of the line midpoints, not a length-weighted centre. An empty lines collection
        // gives NaN.
        Vec2 center = new Vec2(centerX/lines.size(), centerY/lines.size());

        TransformMatrix deriv = new TransformMatrix();
        // Turns the offset from radians into degrees and rotates in the opposite direction to
        // cancel it.
        deriv.setRotationAround(
                (float) (-smallestOff / Math.PI * 180), center.x, center.y);
        ArrayList<ControlPoint.Handle> hands = new ArrayList<ControlPoint.Handle>();

        // All handles are computed before any is applied, so the whole group rotates together or
        // not at all.
        for (ControlPoint test : points) {
            ControlPoint.Handle hand = test.projectPosition(deriv);
            //give up if any point cannot follow the rotation
            if (hand == null)
                return;
            hands.add(hand);
        }

        for (ControlPoint.Handle hand : hands) {
            hand.applyToPoint();
        }
    }
}
