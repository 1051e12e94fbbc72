package geometry;

import app.events.ShapeGroupEvent;
import app.shape.BaseShape;
import app.shape.GraphShape;
import app.shape.LineShape;
import app.shape.SegmentPath;
import app.shape.Vec2;
import com.alsatro.Workspace;
import curves.BezierCurve;
import java.util.ArrayList;
import java.util.List;

//--------------------------------------------------------------------------------------------------
// Intersects two line items and returns an array of intersection points.
public class LineIntersection {

    private static boolean debug = false;

    private Workspace host;
    private int recursionCount = 0;


    //----------------------------------------------------------------------------------------------
    public LineIntersection(Workspace newHost){
        host = newHost;
    }


    //----------------------------------------------------------------------------------------------
    private boolean collectEndpoint(Vec2 p, BezierCurve curve, ArrayList<Vec2> result) {

        // The second argument of nearestPoint is 1, the same tolerance the isWithin check below
        // uses.
        Vec2 pc = curve.nearestPoint(p,1);

        if (pc == null) { return false; }
        // An end point only counts if the closest point on the other curve lies within 1 unit of
        // it; that closest point is what gets added, not p itself.
        if (!pc.isWithin(p,1)) { return false; }

        result.add(pc);
        return true;
    }


    //----------------------------------------------------------------------------------------------
    // Samples both curves into short line segments and intersects those.
    private void intersectCurves(BezierCurve curve1, BezierCurve curve2, ArrayList<Vec2> result) {
        recursionCount ++;

        //----------------------------------------------------------
        // Decide segment number based on distance / Width.
        double len1 = curve1.approximateLength(2);
        // Sample count scales with length, one segment per three scaled base sizes, clamped to
        // 1..10. For example, a length of 90 with base size 5 gives round(90/15) = 6 segments.
        int sampleRes1 = Math.max(1, Math.min((int) Math.round(len1 / (host.getScaledBaseSize() * 3)),10));
        double len2 = curve2.approximateLength(2);
        int sampleRes2 = Math.max(1, Math.min((int) Math.round(len2 / (host.getScaledBaseSize() * 3)),10));

        List<Vec2> samplePts1 = curve1.samplePoints(sampleRes1);
        List<Vec2> samplePts2 = curve2.samplePoints(sampleRes2);

        boolean onStart1 = false;
        boolean onEnd1 = false;
        boolean onStart2 = false;
        boolean onEnd2 = false;

        // Both work lines start from the first samples of curve 1; their end points are set in the loop.
        LineShape line1 = new LineShape(samplePts1.get(0), samplePts1.get(1), null, null);
        LineShape line2 = new LineShape(samplePts1.get(0), samplePts1.get(1), null, null);

        // We are going to take a look along the path of Curve 1,
        // and try to see when it collides with curve 2.
        for(int i=0;i<samplePts1.size()-1;i++){

            // Take another look at curve 2,
            // and see when it collides with curve 1.
            for(int j=0;j<samplePts2.size()-1;j++){
                line1.setEndpoints(samplePts1.get(i),samplePts1.get(i+1));
                line2.setEndpoints(samplePts2.get(j),samplePts2.get(j+1));

                // A null return means this pair of sample segments crossed and the point has
                // already been added to result.
                float[] result2 = intersectLines(line1,line2,result);
                if (result2 == null) {
                    if (i==0) { onStart1 = true; }
                    // size()-2 is the index of the last segment, because n sample points make n-1
                    // segments.
                    if (i==samplePts1.size()-2) { onEnd1 = true; }
                    if (j==0) { onStart2 = true; }
                    if (j==samplePts2.size()-2) { onEnd2 = true; }
                }
            }
        }


        // End points without a crossing on their first or last sample segment
        // are checked against the other curve directly.
        if (!onStart1) {
            // An end that already produced a crossing on its end segment is skipped here.
            collectEndpoint(curve1.startPoint,curve2,result);
        }
        if (!onEnd1) {
            collectEndpoint(curve1.endPoint,curve2,result);
        }
        if (!onStart2) {
            collectEndpoint(curve2.startPoint,curve1,result);
        }
        if (!onEnd2) {
            collectEndpoint(curve2.endPoint,curve1,result);
        }
    }


    //----------------------------------------------------------------------------------------------
    private void intersectCurveLine(BezierCurve curve, LineShape line, ArrayList<Vec2> result) {

        Vec2[] c = curve.getControlPoints();

        boolean onStart = false;

        // A curve's control points are points sampled along it, so crossings are taken against
        // the sampled curve.
        LineShape curveLine = new LineShape(c[0],c[1],null,null);

        // Walk along the sample points of the curve,
        // and see where they cross the line.
        for(int i=0;i<c.length-1;i++){
            curveLine.setEndpoints(c[i], c[i+1]);

            float[] result2 = intersectLines(curveLine,line,result);
            if (result2 == null) {
                // Any crossing on any sample segment sets this flag, not only one on the first
                // segment.
                onStart = true;
            }

        }

        // Without any crossing, check the start of the line against the curve,
        // and if that misses, the end of the line.
        if (!onStart) {
            // The end of the line is tried only when its start found nothing, so at most one end
            // point is added here.
            if (!collectEndpoint(line.getStart(),curve,result)) {
                collectEndpoint(line.getStop(),curve,result);
            }
        }


    }


    //----------------------------------------------------------------------------------------------
    // Intersects Two line items,
    // and adds the intersection points to the result list.
    // *** Note: Parallel lines are not checked against one another.
    private void intersectShapes(GraphShape shape1, GraphShape shape2, ArrayList<Vec2> resultList) {

        // Recurse into Lists:
        if (shape1 instanceof SegmentPath) {
            // Each curve of a path is paired against the other shape with the arguments swapped.
            // When both are paths, the recursion into shape2 covers every pair once.
            for(BezierCurve curve : ((SegmentPath)shape1).segments) {
                intersectShapes(shape2,curve,resultList);
            }
        } else if (shape2 instanceof SegmentPath) {
            for(BezierCurve curve : ((SegmentPath)shape2).segments) {
                intersectShapes(shape1,curve,resultList);
            }
        }

        // The counter resets after any path recursion, so the debug report below covers only the
        // direct cases of this call.
        recursionCount = 0;

        if (shape1 instanceof LineShape && shape2 instanceof LineShape) {
            intersectLines((LineShape) shape1, (LineShape) shape2, resultList);
        }
        if ((shape1 instanceof BezierCurve) && (shape2 instanceof BezierCurve)) {
            intersectCurves((BezierCurve) shape1, (BezierCurve) shape2, resultList);
        }

        // We just make sure Line is always on the left:
        if ((shape1 instanceof BezierCurve) && shape2 instanceof LineShape) {
            // Swapping the arguments lets a single branch handle line and curve in either order.
            GraphShape swap = shape2;
            shape2 = shape1;
            shape1 = swap;
        }
        if ((shape1 instanceof LineShape) && shape2 instanceof BezierCurve) {
            intersectCurveLine((BezierCurve)shape2,(LineShape)shape1,resultList);
        }

        if (recursionCount > 0) {

            if (debug) CrashLog.logStack("LineIntersection", "Bezier Recursion calls: " + recursionCount);
            // Frame 2 of a new exception's stack trace is the caller two levels above this method.
            if (debug) CrashLog.logStack("LineIntersection", new Exception().getStackTrace()[2].toString());
        }


    }


    //----------------------------------------------------------------------------------------------
    // Intersects line segments.
    // Returns null when they intersect, otherwise an array of two floats
    // representing the ratios along the lines.
    // Takes an accumulator parameter, as second return value.
    private float[] intersectLines(LineShape line1, LineShape line2, ArrayList<Vec2> resultList) {

        // The counter goes up for every segment pair tested, including pairs inside
        // intersectCurves.
        recursionCount++;
        float [] s = new float[2];

        Vec2[] xy = new Vec2[4];

        // Point values

        xy[0] = line1.getStart();
        xy[1] = line1.getStop();
        xy[2] = line2.getStart();
        xy[3] = line2.getStop();

        // Line Deltas:
        Vec2[] delta = new Vec2[3];
        delta[1] = xy[1].minus(xy[0]);
        delta[2] = xy[3].minus(xy[2]);

        // Solve for the ratios along both lines:

        float Beta = -delta[2].x *delta[1].y + delta[1].x * delta[2].y;
		// Near-parallel lines return NaN ratios instead of null, so callers treat them as not
		// intersecting and never compare them.
		if (Math.abs(Beta) < 0.0001) { return new float[]{Float.NaN, Float.NaN}; }
        s[0] = (-delta[1].y * (xy[0].x-xy[2].x) + delta[1].x * (xy[0].y - xy[2].y)) / Beta;
        s[1] = (delta[2].x * (xy[0].y - xy[2].y) - delta[2].y * (xy[0].x - xy[2].x)) / Beta;

        // Tolerances relative to the length of each line:
        double lengthEpsilon = 1.0f/(delta[1].length());
        double lengthEpsilon2 = 1.0f/(delta[2].length());

        // The point is placed along line1 by s[1], which is the ratio along line1.
        Vec2 intersectPoint = new Vec2(xy[0].x + (float)(s[1]*delta[1].x) , xy[0].y + (float)(s[1]*delta[1].y));

        if (Float.isNaN(s[0]) || Float.isNaN(s[1])) {
            return s;
        }

        // Add Point to resultList only if it is within the line:
        if (s[0] > -lengthEpsilon2 && s[0] < 1+lengthEpsilon2 && s[1] > -lengthEpsilon && s[1] < 1+lengthEpsilon) {

            if (Float.isNaN(s[0]) || Float.isNaN(s[1])) {

                CrashLog.logStack("LineIntersection", "s t NaN s[1] s[2] " + delta[1] + " " + delta[2]);

            }

            resultList.add(intersectPoint);

            return null;
        }

        return s;
    }




    //----------------------------------------------------------------------------------------------
    // The only publicly used Method:
    public Vec2[] intersect(GraphShape shape1, GraphShape shape2) {

        ArrayList<Vec2> resultList = new ArrayList<>();

        intersectShapes(shape1, shape2, resultList);

        // Callers receive null, never an empty array, when nothing intersects.
        if (resultList.size() == 0) { return null; }

        // Debugging Output:
        if (debug) {
            // The event is built only while debug is on and is not passed anywhere from here.
            ShapeGroupEvent event = new ShapeGroupEvent();

            event.shape = shape1;
            event.shapes = new BaseShape[resultList.size()];
            event.points = resultList.toArray(new Vec2[0]);

            for (int i=0; i < resultList.size(); i++) {
                event.shapes[i] = shape2;
            }
        }


        return resultList.toArray(new Vec2[resultList.size()]);
    }



}
