package geometry;

import app.layout.Segment;
import app.shape.RawLine;
import app.shape.Vec2;
import java.util.List;

////------------------------------------------------------------------------------------------------
//// line helper methods
public abstract class LineMath {

    //----------------------------------------------------------------------------------------------
    // Differences between consecutive angles around a circle, wrapped into [-PI, PI].
    public static double[] wrappedDiffs(double[] in) {

        double[] out = new double[in.length];

        for (int  i = 0; i < in.length; i++) {
            // The last entry wraps from the final angle back to the first, so the output has the
            // same length as the input.
            if (i < in.length-1) { out[i] = in[i+1] - in[i]; } else { out[i] = in[0] - in[i]; }
            // A single wrap step is enough only when each input lies within one turn; for example,
            // 3.0 to -3.0 gives -6.0, which becomes about 0.28.
            if (out[i] > Math.PI) { out[i] -= 2 * Math.PI; }
            if (out[i] < -Math.PI) { out[i] += 2 * Math.PI; }
        }

        return out;
    }


    //----------------------------------------------------------------------------------------------
    // Returns the direction angle of each link, from its start point to its end point.
    public static double[] startAngles(List<Segment> links, RawLine targetLine) {

        double[] out = new double[links.size()];

        for (int i = 0; i < links.size(); i++) {

            Segment link = links.get(i);

            Vec2 end = link.endPointOn(targetLine);
            Vec2 start = link.startPointOn(targetLine);

            // atan2 returns angles in [-PI, PI], the range that wrappedDiffs expects.
            out[i] = Math.atan2(end.y - start.y, end.x - start.x);
        }

        return out;
    }

    //----------------------------------------------------------------------------------------------
    public static double[] segmentLengths(List<Segment> links, RawLine targetLine) {

        double[] out = new double[links.size()];

        for (int i = 0; i < links.size(); i++) {

            Segment link = links.get(i);

            Vec2 start = link.startPointOn(targetLine);
            Vec2 stop = link.endPointOn(targetLine);

            out[i] = Math.hypot(start.x-stop.x,start.y-stop.y) ;
        }

        return out;
    }



    //----------------------------------------------------------------------------------------------
    // Returns Both the point and the parameters along the arc.  Useful for determining further properties of the point, like the angle and which direction to curve along the drawn radius.
    private static float[] solveParams(Arc arc1,Arc arc2) {

        // Treats the arcs as straight segments between their end points.
        return LineMath.solveIntersection(arc1.start, arc1.end, arc2.start, arc2.end);

    }



    //----------------------------------------------------------------------------------------------
    // Returns { x, y, t, s }: the intersection point followed by the ratios along both segments.
    private static float[] solveIntersection(Vec2 p1,Vec2 p2, Vec2 p3, Vec2 p4) {

        float [] s = new float[2];

        // Point values, indexed from 1.
        Vec2[] p = new Vec2[5];
        p[1] = p1;
        p[2] = p2;
        p[3] = p3;
        p[4] = p4;

        // Line Deltas:
        Vec2[] delta = new Vec2[3];
        delta[1] = p[2].minus(p[1]);
        delta[2] = p[4].minus(p[3]);

        // Solve for the ratios along both lines:

        float Beta = -delta[2].x *delta[1].y + delta[1].x * delta[2].y;
        // A near-zero determinant means the segments are parallel or degenerate, and the result is
        // null.
        if (Math.abs(Beta) < 0.0001) { return null; }
        s[0] = (-delta[1].y * (p[1].x-p[3].x) + delta[1].x * (p[1].y - p[3].y)) / Beta;
        s[1] = (delta[2].x * (p[1].y - p[3].y) - delta[2].y * (p[1].x - p[3].x)) / Beta;

        // The point lies on the first segment, at ratio s[1]; s[0] is the ratio along the second
        // segment.
        float intersectX = p[1].x + delta[1].x * s[1];
        float intersectY = p[1].y + delta[1].y * s[1];

        return new float[]{intersectX, intersectY, s[0], s[1]};

    }


    //----------------------------------------------------------------------------------------------
    // The Main workhorse function for computing 2D arc intersections:
    public static Vec2 intersectPoint(Arc arc1,Arc arc2) {

        float[] result = solveParams(arc1,arc2);

        if (result == null) { return null; }

        return new Vec2(result[0], result[1]);

    }



    public static Vec2 intersectSegments(Vec2 p1Start, Vec2 p1Stop,Vec2 p2Start,Vec2 p2Stop) {

        float[] result = LineMath.solveIntersection(p1Start,p1Stop,p2Start,p2Stop);

        if (result == null) { return null; }

        return new Vec2(result[0], result[1]);

    }



    //----------------------------------------------------------------------------------------------
    // Intersects two rays, each given by a point and a direction angle.
    public static Vec2 intersectRays(Vec2 point1, double angle1, Vec2 point2, double angle2) {

        // Each ray is turned into a segment 50 units long. Because solveIntersection does not
        // limit the ratios, the crossing can still lie past either 50-unit end, or behind a start
        // point.
        Vec2 exitPoint1 = point1.moveInDirection(angle1,50.0);

        Vec2 exitPoint2 = point2.moveInDirection(angle2,50.0);

        return intersectSegments(point1,exitPoint1,point2,exitPoint2);

    }



    //----------------------------------------------------------------------------------------------
    // Angle at the intersection of two arcs; NaN unless the arcs meet near their ends (or onStart is set).
    public static double intersectionArc(Arc arc1,Arc arc2, boolean onStart) {


        float[] result = solveParams(arc1,arc2);

        if (result == null) {
            return Double.NaN;
        }

        // t is the ratio along arc2 and s the ratio along arc1, matching the order that
        // solveIntersection returns.
        float t = result[2];
        float s = result[3];

        if (!onStart) {
            // Unless onStart is set, a crossing counts only within 1% of an end of each arc.
            if (t > 0.01 && t < 0.99) { return Double.NaN; }
        }
        if (!onStart) {
            if (s > 0.01 && s < 0.99) { return Double.NaN; }
        }


        Vec2 intersectPoint = new Vec2(result[0],result[1]);


        // The arc end farther from the crossing is used as the reference, so the angle is measured
        // between the arc bodies.
        Vec2 offsetPoint1 = s>0.5 ? arc1.start : arc1.end;
        Vec2 offsetPoint2 = t>0.5 ? arc2.start : arc2.end;


        double angle = GeometryUtil.angleDifference(intersectPoint,offsetPoint1,offsetPoint2);

        return angle;

    }


    //----------------------------------------------------------------------------------------------
    // Intersects two segments, returning null unless the crossing lies within both.
    public static Vec2 intersectWithinSegments(Vec2 arc1Start, Vec2 arc1End, Vec2 arc2Start, Vec2 arc2End) {


        float[] result = solveIntersection(arc1Start,arc1End,arc2Start,arc2End);

        if (result == null) {
            return null;
        }

        float t = result[2];
        float s = result[3];

        // The bound of 0.001 lets crossings that land on an end point survive float rounding.
        if (t <= -0.001 || t >= 1.001) { return null; } // t should lie within 0..1
        if (s <= -0.001 || s >= 1.001) { return null; }

        Vec2 intersectPoint = new Vec2(result[0],result[1]);

        return intersectPoint;

    }


}
