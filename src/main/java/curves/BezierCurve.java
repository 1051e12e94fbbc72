/*
 * Models one cubic Bézier segment inside a SegmentPath and keeps a chain of PointNodes along it
 * that tie the curve into shared node and area structures. Construction stores the four points,
 * builds the Android Path and samples seven evenly spaced nodes. Later queries such as findNode,
 * findClosestPoint and approximateDistance evaluate pointAt and narrow a parameter range step by
 * step. Splitting and trimming use de Casteljau subdivision. Style reads and writes go to the
 * parent group when there is one. setPoints rewrites the points in place under the inherited write
 * lock, refreshes every node and then tells the parent group its path is stale.
 */
package curves;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;

import app.shape.BaseShape;
import app.shape.GraphShape;
import app.shape.SegmentPath;
import app.shape.StrokeStyle;
import app.shape.Vec2;

import app.shape2.AreaUpdater;
import app.shape2.PointNode;

import app.snap3.BaseLine;
import app.snap3.ControlLine2;
import app.snap3.ControlPoint;

import com.alsatro.Workspace;

import geometry.CrashLog;
import geometry.GeometryUtil;
import geometry.TransformMatrix;

import svg.SvgWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class BezierCurve extends GraphShape {
    /**
     * One shared red paint, used only for the verbose node markers.
     */
    private static Paint markerPaint = new Paint() {{
        setColor(Color.RED);
    }};
    /**
     * Number of equal parameter steps used when creating nodes, which gives sampleCount + 1 nodes.
     */
    private static int sampleCount = 6;
    public Vec2 startPoint, controlPoint1, controlPoint2, endPoint;
    public SegmentPath parentGroup;
    public BezierCurve leftCurve, rightCurve;
    public BaseLine splitLink;
    private Path path;
    /**
     * Scale applied to the debug marker coordinates in draw, set through setSize.
     */
    private float scale2 = 1f;

    public BezierCurve(Vec2[] controlPoints, SegmentPath p) {
        path = new Path();
        parentGroup = p;
        setControlPoints(controlPoints);
        setContainer(p);
    }

    /**
     * With a null array or one that does not hold exactly four points, this returns without
     * setting the points, building the path or creating nodes.
     */
    private void setControlPoints(Vec2[] controlPoints) {
        if (controlPoints == null || controlPoints.length != 4)
            return;
        startPoint = new Vec2(controlPoints[0]);
        controlPoint1 = new Vec2(controlPoints[1]);
        controlPoint2 = new Vec2(controlPoints[2]);
        endPoint = new Vec2(controlPoints[3]);
        path.moveTo(startPoint.x, startPoint.y);
        path.cubicTo(controlPoint1.x, controlPoint1.y, controlPoint2.x, controlPoint2.y, endPoint.x, endPoint.y);
        createEndNodes();
    }

    /**
     * De Casteljau subdivision at arg: the three levels of interpolation end at prt, which is
     * pointAt(arg). For arg 0.5 the left half is start, the midpoint of P0 and P1, the midpoint of
     * ab and bc, and prt. This part is not attached to any parent group.
     */
    private BezierCurve getLeft(float arg) {
        Vec2 ab = startPoint.interpolate(controlPoint1, arg);
        Vec2 bc = controlPoint1.interpolate(controlPoint2, arg);
        Vec2 cd = controlPoint2.interpolate(endPoint, arg);
        Vec2 abc = ab.interpolate(bc, arg);
        Vec2 bcd = bc.interpolate(cd, arg);
        Vec2 prt = abc.interpolate(bcd, arg);
        return new BezierCurve(new Vec2[] { startPoint, ab, abc, prt }, null);
    }

    /**
     * Same construction as getLeft, but returns the half from pointAt(arg) to endPoint, with no
     * parent group.
     */
    private BezierCurve getRight(float arg) {
        Vec2 ab = startPoint.interpolate(controlPoint1, arg);
        Vec2 bc = controlPoint1.interpolate(controlPoint2, arg);
        Vec2 cd = controlPoint2.interpolate(endPoint, arg);
        Vec2 abc = ab.interpolate(bc, arg);
        Vec2 bcd = bc.interpolate(cd, arg);
        Vec2 prt = abc.interpolate(bcd, arg);
        return new BezierCurve(new Vec2[] { prt, bcd, cd, endPoint }, null);
    }

    // bisects the parameter range towards the point
    private float findRatioForPoint(Vec2 point, float threshold, float ratio0, float ratio1) {
        // Both ends are tested first so an exact hit at a bracket end returns without looping. The
        // loop runs at most 11 times. Each pass moves whichever end is farther from the target to
        // the midpoint, so the range halves each time.
        Vec2 p0 = pointAt(ratio0);
        if (p0.isWithin(point, threshold)) {
            return ratio0;
        }
        Vec2 p1 = pointAt(ratio1);
        if (p1.isWithin(point, threshold)) {
            return ratio1;
        }
        float p2 = (ratio0 + ratio1) / 2;
        for (int i = 10; i >= 0; i--) {
            Vec2 pp = pointAt(p2);
            if (pp.isWithin(point, threshold)) {
                return p2;
            }
            if (p0.distanceTo(point) < p1.distanceTo(point)) {
                ratio1 = p2;
                p1 = pp;
            } else {
                ratio0 = p2;
                p0 = pp;
            }
            p2 = (ratio0 + ratio1) / 2;
        }
        // The estimate is only logged, never rejected, and only in debug mode.
        if (!pointAt(p2).isWithin(point, threshold * 3) && AreaUpdater.debug) {
            CrashLog.logStack(getClass().getSimpleName(), "may be inaccurate estimate of Ratio");
        }
        return p2;
    }

    // returns false if the bracket did not narrow
    private boolean measureSegments(Vec2 p, float a0, float a1, int measureCount, Bracket b) {
        // With measureCount 4 over [0, 1] the step is 0.25, and samples are taken at 0, 0.25, 0.5,
        // 0.75 and 1, subject to float rounding on the loop variable. Each sample is offered to
        // the Bracket with its distance and half the step.
        float idx = (a1 - a0) / measureCount;
        for (float i = a0; i <= a1; i += idx) {
            Vec2 p0 = pointAt(i);
            b.offer(i, (float) Math.hypot(p.x - p0.x, p.y - p0.y), p0, idx / 2);
        }
        float[] a2 = b.range();
        // An exact match with the input range means the Bracket made no progress, which ends the
        // callers' loops.
        if (a2[1] == a1 && a2[0] == a0) {
            return false;
        }
        if (a2[1] - a2[0] > idx * 1.1)
            CrashLog.logStack(getClass().getSimpleName(), "two points closest");
        return true;
    }

    /**
     * Parameters are appended to a2 in the same order as the points, so index i of both lists
     * describes the same sample. With sampleCount 6 the parameters are 0, 1/6, ..., 1.
     */
    private List sampleEvenly(List a2) {
        List vecList = new ArrayList();
        for (int i = 0; i <= sampleCount; i++) {
            float a0 = (float) i / sampleCount;
            vecList.add(pointAt(a0));
            if (a2 != null)
                a2.add(Float.valueOf(a0));
        }
        return vecList;
    }

    private void updateNodes() {
        for (PointNode n: (ArrayList<PointNode>) nodes) {
            n.refreshCurve(this);
        }
    }

    /**
     * The four points are changed in place and the nodes refreshed while the write lock is held.
     * The parent group is told to rebuild its path only after unlocking. A curve with no parent is
     * logged rather than rejected.
     */
    public void setPoints(Vec2 vx, Vec2 vy, Vec2 vz, Vec2 v0) {
        lockWrite();
        startPoint.setFrom(vx);
        controlPoint1.setFrom(vy);
        controlPoint2.setFrom(vz);
        endPoint.setFrom(v0);
        updateNodes();
        unlockWrite();
        if (parentGroup == null)
            CrashLog.logStack(getClass().getSimpleName(), "bezier line with no curve");
        else
            parentGroup.invalidatePath();
    }

    @Override
    public java.util.List getPoints() {
        return null;
    }

    @Override
    public Path getPath() {
        return null;
    }

    @Override
    public Object clone() {
        return copyShape();
    }

    @Override
    public java.util.List getAttachPoints() {
        // Collects points only from nodes shared with more than one distinct line. Shapes that are
        // this curve, or Béziers in the same parent group, are skipped. The vector added is the
        // one the node maps to this curve, once for each qualifying foreign shape.
        List vecList = new ArrayList();
        for (PointNode n: (ArrayList<PointNode>) nodes) {
            if (n.belongedLines.size() > 1 && n.hasDistinctLines()) {
                for (BaseShape curve: (Set<BaseShape>) n.belongedLines.keySet()) {
                    if (curve == this || (curve instanceof BezierCurve && ((BezierCurve) curve).parentGroup == parentGroup)) {
                        continue;
                    }
                    Vec2 p = (Vec2) n.belongedLines.get(this);
                    if (p == null)
                        continue;
                    vecList.add(p);
                }
            }
        }
        return vecList;
    }

    // find ratio for closest point
    // this is how to find, or insert a new pointnode
    // if it is very close a pointnode, return that node
    @Override
    public PointNode findNode(Vec2 p1) {
        ArrayList nodeList = nodes;
        Vec2 p2 = new Vec2(p1);
        if (nodeList.size() < 2) {
            Log.e(getClass().getSimpleName(), "need at least two pointnodes per shape: " + this);
            return null;
        }
        // find the segment between neighbouring nodes closest to the point
        float measureCount = Float.POSITIVE_INFINITY;
        PointNode p3 = null;
        PointNode p4 = null;
        PointNode p0 = null;
        // Nodes are walked as consecutive pairs. p4 and p0 end as the earlier and later node of
        // the pair whose segment lies closest to p1, by the distance to the point findIntersection
        // returns for it.
        for (PointNode x0: (ArrayList<PointNode>) nodeList) {
            if (p3 != null) {
                Vec2 p5 = GeometryUtil.findIntersection(p3.getPosition(), x0.getPosition(), p1, true);
                p5.subtractInPlaceXY(p1.x, p1.y);
                float idx = p5.length();
                if (idx < measureCount) {
                    measureCount = idx;
                    p4 = p3;
                    p0 = x0;
                }
            }
            p3 = x0;
        }
        if (p4 == null || p0 == null) {
            CrashLog.logStack(getClass().getSimpleName(), "no node found at all ");
            PointNode xx0 = (PointNode) nodeList.get(0);
            return xx0;
        }
        // test closest end point
        if (p2.isWithin(p0.getPosition(), 0.5)) {
            return p0;
        }
        if (p2.isWithin(p4.getPosition(), 0.5)) {
            return p4;
        }
        // The new node's parameter is bisected between the stored curve parameters of the two
        // bracketing nodes. Inserting it at p0's index keeps the node list ordered by parameter.
        float ratio = findRatioForPoint(p1, 0.5f, (Float) p4.curveParams.get(this), (Float) p0.curveParams.get(this));
        PointNode p5 = new PointNode(p1, this, ratio);
        PointNode.insertAreaLoop(p5, p4, p0);
        nodeList.add(nodeList.indexOf(p0), p5);
        if (!PointNode.isTriangle(p5, p4, p0))
            CrashLog.logStack(getClass().getSimpleName(), "can't make connection when create nodes");
        if (AreaUpdater.debug)
            Log.d(getClass().getSimpleName(),
                    "inserting point " + p5.serial + " between " + p4.serial + "-" + p0.serial);
        return p5;
    }

    @Override
    public BaseShape copyShape() {
        // The copy keeps this copy's parent group. Because setStyle forwards to that group,
        // copying the style writes it back to the shared group.
        BezierCurve shape = new BezierCurve(new Vec2[] { startPoint, controlPoint1, controlPoint2, endPoint },
                parentGroup);
        shape.setStyle(getStyle());
        shape.scale2 = scale2;
        return shape;
    }

    /**
     * Public form of the getLeft and getRight subdivision. It computes the shared points once, and
     * both halves keep this curve's parent group.
     */
    public BezierCurve[] splitAt(float arg) {
        Vec2 ab = startPoint.interpolate(controlPoint1, arg);
        Vec2 bc = controlPoint1.interpolate(controlPoint2, arg);
        Vec2 cd = controlPoint2.interpolate(endPoint, arg);
        Vec2 abc = ab.interpolate(bc, arg);
        Vec2 bcd = bc.interpolate(cd, arg);
        Vec2 prt = abc.interpolate(bcd, arg);
        return new BezierCurve[] { new BezierCurve(new Vec2[] { startPoint, ab, abc, prt }, parentGroup),
                new BezierCurve(new Vec2[] { prt, bcd, cd, endPoint }, parentGroup) };
    }

    /**
     * Needs parentGroup and splitLink to be set. The split map is keyed by a one-element array
     * holding this curve. Both new links share one new ControlPoint at the split point, and the
     * old link is detached from its two end ControlPoints.
     */
    public BezierCurve[] splitAndLink(float arg, HashMap splitMap) {
        BezierCurve[] bezierCurves = new BezierCurve[] { this };
        BezierCurve[] bezierCurves2 = splitAt(arg);
        if (splitMap != null) {
            splitMap.put(bezierCurves, bezierCurves2);
        }
        parentGroup.replaceSegments(bezierCurves, bezierCurves2);
        ControlPoint start = splitLink.start;
        ControlPoint middle = new ControlPoint(bezierCurves2[0].endPoint);
        ControlPoint end = splitLink.end;
        bezierCurves2[0].splitLink = new ControlLine2(bezierCurves2[0], start, middle);
        bezierCurves2[1].splitLink = new ControlLine2(bezierCurves2[1], middle, end);
        start.splitOff(java.util.Collections.singleton(splitLink));
        end.splitOff(java.util.Collections.singleton(splitLink));
        return bezierCurves2;
    }

    /**
     * The left part up to stop is reparameterized to [0, 1], so start is rescaled by stop. For
     * start 0.2 and stop 0.8, getRight takes 0.25 of the 0-to-0.8 piece, which yields the original
     * range 0.2 to 0.8.
     */
    public BezierCurve trimCurve(float start, float stop) {
        BezierCurve x0, x1;
        x0 = getLeft(stop);
        x1 = x0.getRight(start / stop);
        return x1;
    }

    // parameter 0 is the start point, 1 the end point
    public Vec2 pointAt(float x) {
        Vec2 p0 = startPoint;
        Vec2 p1 = controlPoint1;
        Vec2 p2 = controlPoint2;
        Vec2 p3 = endPoint;
        float a2 = x * x;
        float a3 = a2 * x;
        float a4 = 1f - x;
        float a5 = a4 * a4;
        float a6 = a5 * a4;
        float a7 = a6 * p0.x;
        float a8 = a5 * 3f * x;
        a7 += a8 * p1.x;
        float a9 = a4 * 3f * a2;
        a7 += a9 * p2.x;
        a7 += a3 * p3.x;
        float a1 = a6 * p0.y;
        a1 += a8 * p1.y;
        a1 += a9 * p2.y;
        a1 += a3 * p3.y;
        return new Vec2(a7, a1, 1L);
    }

    @Override
    public StrokeStyle getStyle() {
        if (parentGroup != null)
            return parentGroup.getStyle();
        return super.getStyle();
    }

    @Override
    public void setStyle(StrokeStyle strokeStyle) {
        if (parentGroup != null)
            parentGroup.setStyle(strokeStyle);
        else
            super.setStyle(strokeStyle);
    }

    @Override
    public void applyTransform(TransformMatrix matrix) {
        matrix.mapPointsInPlace(startPoint, controlPoint1, controlPoint2, endPoint);
        super.applyTransform(matrix);
    }

    @Override
    public Vec2 getStart() {
        return new Vec2(startPoint);
    }

    @Override
    public Vec2 getStop() {
        return new Vec2(endPoint);
    }

    @Override
    public SvgWriter.SvgNode toSvgElement(SvgWriter.RenderOptions r) {
        return null;
    }

    @Override
    public void setSize(float size) {
        scale2 = size;
    }

    @Override
    public void draw(Canvas c, Paint p, int clip) {
        // Drawing happens only in verbose debug mode. The caller's Paint is changed (stroke width,
        // color, text size) and not restored. Node markers are scaled by scale2, while the
        // splitLink counts use unscaled coordinates.
        if (AreaUpdater.verbose) {
            p.setStrokeWidth(0.5f);
            Vec2 v0 = startPoint.midpoint(endPoint);
            c.drawText("" + instanceNumber, v0.x * scale2, v0.y * scale2, p);
            try {
                for (PointNode n: (ArrayList<PointNode>) nodes) {
                    v0 = n.getPosition();
                    c.drawText("" + n.serial, v0.x * scale2, v0.y * scale2, markerPaint);
                    c.drawCircle(v0.x * scale2, v0.y * scale2, 2, markerPaint);
                }
            } catch (ConcurrentModificationException e) {
                // nodes changed while drawing; skip the markers
            }
            p.setColor(Color.GREEN);
            p.setTextSize(20);
            if (splitLink != null) {
                c.drawText("" + splitLink.start.constraintCount(), splitLink.start.getX() - 30, splitLink.start.getY(), p);
                c.drawText("" + splitLink.end.constraintCount(), splitLink.end.getX() - 30, splitLink.end.getY(), p);
            }
        }
    }

    @Override
    public BaseLine getLabel() {
        return splitLink;
    }

    @Override
    protected void createEndNodes() {
        // Creates the seven sampled nodes with their parameters and chains each node to the next
        // one, which gives six connections.
        List al = new ArrayList();
        List bl = sampleEvenly(al);
        for (int i = 0; i < bl.size(); i++) {
            PointNode n0 = new PointNode((Vec2) bl.get(i), this, (Float) al.get(i));
            nodes.add(n0);
        }
        for (int i = 0; i < nodes.size() - 1; i++) {
            PointNode n0 = (PointNode) nodes.get(i);
            n0.connect((PointNode) nodes.get(i + 1));
        }
    }

    public boolean isFlat() {
        Vec2 u0 = endPoint.minus(startPoint);
        Vec2 u1 = controlPoint1.minus(startPoint);
        float d1 = u1.length();
        float d0 = u0.length();
        // Returns true when either handle is longer than the chord.
        if (d1 > d0)
            return true;
        Vec2 u2 = controlPoint2.minus(endPoint);
        if (u2.length() > u0.length())
            return true;
        // -0.17453292519943295 is ten degrees in radians
        if (u1.dot(u0) < -0.17453292519943295 && u1.length() > u0.length() / 4)
            return true;
        // negateInPlace flips u0 itself, so this test measures the end handle against the chord
        // taken from the end back toward the start.
        if (u2.dot(u0.negateInPlace()) < -0.17453292519943295 && u2.length() > u0.length() / 4)
            return true;
        return false;
    }

    /**
     * Sums the chord lengths of idx equal parameter steps. With idx 2 it adds the distances
     * P(0)->P(0.5) and P(0.5)->P(1). With idx 0 it returns 0.
     */
    public double approximateLength(int idx) {
        double a0 = 0d;
        Vec2 e0 = pointAt(0);
        Vec2 e1;
        for (int i = 0; i < idx; i++) {
            e1 = pointAt((float) (i + 1) / idx);
            a0 += GeometryUtil.distance(e0, e1);
            e0 = e1;
        }
        return a0;
    }

    // normalized perpendicular of the direction from the point
    public Vec2 computeNormalAt(Vec2 point, float parameter) {
        // Builds a point by interpolating only controlPoint1, controlPoint2 and endPoint at the
        // parameter. The result is the unit perpendicular of the vector from the given point to
        // that point.
        Vec2 i0 = controlPoint1.interpolate(controlPoint2, parameter);
        Vec2 i1 = controlPoint2.interpolate(endPoint, parameter);
        Vec2 i2 = i0.interpolate(i1, parameter);
        i0 = i2.subtractInPlace(point);
        return i0.normalizeInPlace().perpendicular();
    }

    /**
     * A NaN tolerance becomes 2. Refinement stops after 12 rounds or once the Bracket's gap is
     * within the tolerance. The value returned is the parameter of the Bracket's lower entry, not
     * a distance.
     */
    public float approximateDistance(Vec2 p, float maximalDistance) {
        if (Float.isNaN(maximalDistance))
            maximalDistance = 2;
        Bracket b = new Bracket();
        int a0 = 0;
        do {
            float[] a1 = b.range();
            measureSegments(p, a1[0], a1[1], 4, b);
            a0++;
        } while (b.gap() > maximalDistance && a0 < 12);
        return b.lower.param;
    }

    @Override
    public Vec2[] getControlPoints() {
        List points = new ArrayList();
        float baseSizesPerSegment = 3;
        // Aims for segments about three base sizes long, clamped to between 1 and 10. A length of
        // 90 with base size 10 gives round(90 / 30) = 3 segments, so 4 points.
        int segmentCount = Math.max(1, Math.min((int) Math.round(approximateLength(2) / (Workspace.getBaseSize() * baseSizesPerSegment)), 10));
        for (Vec2 p: (List<Vec2>) samplePoints(segmentCount)) {
            points.add(p.clone());
        }
        return (Vec2[]) points.toArray(new Vec2[points.size()]);
    }

    /**
     * Returns segmentCount + 1 points at equal parameter steps, including both ends.
     */
    public List samplePoints(int segmentCount) {
        List points = new ArrayList();
        for (int i = 0; i <= segmentCount; i++) {
            points.add(pointAt((float) i / segmentCount));
        }
        return points;
    }

    public double estimateLength() {
        return approximateLength(3);
    }

    public float parameterForLength(double a0, boolean start) {
        // Treats the chord to the midpoint as half the curve's length. If that chord is 50, a
        // length of 25 gives 0.25 from the start, or 0.75 when measured from the end. The value is
        // capped at 1.
        float x0 = (float) (a0 / GeometryUtil.distance(start ? startPoint : endPoint, pointAt(0.5f)) * 0.5);
        if (x0 > 1)
            x0 = 1;
        return start ? x0 : 1 - x0;
    }

    @Override
    public Vec2 nearestPoint(Vec2 point, float dist) {
        return findClosestPoint(point, dist, 0.0F, 1.0F);
    }

    public Vec2 findClosestPoint(Vec2 p0, float dist, float para0, float para1) {
        // Narrows from [para0, para1] until a round makes no progress, the gap falls within dist,
        // or 12 rounds pass. It returns the point stored for the Bracket's lower entry.
        Bracket bracket = new Bracket(para0, para1);
        int a0 = 0;
        while (true) {
            float[] range = bracket.range();
            if (!measureSegments(p0, range[0], range[1], 4, bracket))
                break;
            a0++;
            if (!(bracket.gap() > dist && a0 < 12))
                break;
        }
        return bracket.lower.point;
    }
}
