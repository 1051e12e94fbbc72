package app.snap2;

import android.graphics.Rect;

import app.editor.TextShape;
import app.ellipse.Ellipse;
import app.image.ImageItem;
import app.shape.BaseShape;
import app.shape.LineShape;
import app.shape.PolygonShape;
import app.shape.SegmentPath;
import app.shape.ShapeGroup;
import app.shape.Vec2;
import app.shape2.SimpleComposite;
import app.snap3.BaseLine;
import app.snap3.Connectable;
import app.snap3.ControlLine;
import app.snap3.ControlPoint;
import com.alsatro.Workspace;
import curves.BezierCurve;
import geometry.CrashLog;
import geometry.LineMath;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Computes context-sensitive snap points for a control point being edited.
 * <p>
 * Different shapes expose different kinds of snap locations: lines contribute
 * their ends and midpoint; bezier curves contribute endpoints and attachment
 * points; ellipses contribute their centre and a point on the circle;
 * polygons contribute their centroid; images and texts contribute the points
 * where a line through their centre crosses their sides.
 */
class SnapHelper {
    /**
     * Radius used by the short-segment checks; reset from the scaled base size on every getSnaps
     * call, so it is only valid during one.
     */
    private float snapDistance;

    /** App settings; we read the current base shape size to define snap radii. */
    private Workspace settings;

    /**
     * Settings are read on each call, so snap radii follow the current base size.
     */
    SnapHelper(Workspace settings) {
        this.settings = settings;
    }

    /**
     * When the curve is the second segment of its path and the first segment
     * is shorter than the snap distance, the path start becomes a snap point;
     * likewise the path end when the curve is the last segment and the one
     * before it is that short.
     */
    private void addHandleSnaps(BezierCurve c, ArrayList snapPoints) {
        SegmentPath p = c.parentGroup;
        if (p == null) {
            CrashLog.logStack(getClass().getSimpleName(), "snapping to a bezier without curveline ");
            return;
        }

        // Segment count and index decide whether the curve is the second or the last segment; an
        // index of -1 matches neither rule.
        int n = p.segments.size();

        int index = p.segments.indexOf(c);

        // Second segment: a very short first segment would leave the path start hard to reach, so
        // it is offered directly.
        if (index == 1) {
            BezierCurve c2 = p.getSegment(0);
            if (c2.approximateLength(2) < snapDistance) {
                snapPoints.add(new SnapPoint(p.getStart(), 2 * snapDistance));
            }
        }

        // The n >= 2 check keeps getSegment(n - 2) in range when the path has one segment.
        if (index == n - 1 && n >= 2) {
            BezierCurve c2 = p.getSegment(n - 2);
            if (c2.approximateLength(2) < snapDistance) {
                snapPoints.add(new SnapPoint(p.getStop(), 2 * snapDistance));
            }
        }
    }

    /**
     * Collect all attractive points around a bezier curve.
     * <p>
     * An endpoint whose control point is held by a single constraint becomes
     * a snap target, as do the path ends next to short neighbouring segments
     * and the curve's attach points.
     *
     * @return all bezier-related snap points
     */

    private SnapPoint[] getCurveSnaps(BezierCurve c) {
        ArrayList<SnapPoint> snapPoints = new ArrayList<SnapPoint>();

        // Only an endpoint held by exactly one constraint becomes a target, so points already
        // joined elsewhere are not offered again.
        if (c.splitLink.start.constraintCount() == 1) {
            snapPoints.add(new SnapPoint(c.startPoint.clone(), 2 * settings.getScaledBaseSize()));
        }


        if (c.splitLink.end.constraintCount() == 1) {
            snapPoints.add(new SnapPoint(c.endPoint.clone(), 2 * settings.getScaledBaseSize()));
        }

        // Short-segment path ends are added before the attach points, keeping endpoint snaps first
        // in the result.
        addHandleSnaps(c, snapPoints);

        /** add snap points for attachments **/
        snapPoints.addAll(SnapPoint.createSnapPoints(c.getAttachPoints(), 2 * settings.getScaledBaseSize()));


        SnapPoint[] result = new SnapPoint[snapPoints.size()];
        snapPoints.toArray(result);
        return result;
    }

    /**
     * Collect useful snap locations for an arc or ellipse.
     * <p>
     * The centre is always a target. We also optionally add a point on the
     * circle when the control point is attached through a control line.
     */
    private SnapPoint[] getArcSnaps(Ellipse arc, ControlPoint controlPoint) {
        ArrayList<SnapPoint> snapPoints = new ArrayList<SnapPoint>();

        // Radius B sets both the centre snap radius and, on circles, the distance of the edge
        // point.
        double radius = arc.getRadiusB().length();
        Vec2 center = arc.getCenter();

        /** ellipse center **/

        double snapRadius = Math.min(3 * settings.getScaledBaseSize(), (radius /3));
        snapPoints.add(new SnapPoint(center, snapRadius));

        addControlLineSnap(arc, controlPoint, snapPoints);

        SnapPoint[] result = new SnapPoint[snapPoints.size()];
        snapPoints.toArray(result);
        return result;
    }

    /**
     * Project group-level hints onto a single control point.
     * <p>
     * Currently only polygons contribute, with their centroid.
     */
    private SnapPoint[] getShapeSnaps(ShapeGroup shape, ControlPoint point) {
        ArrayList<SnapPoint> snapPoints = new ArrayList<SnapPoint>();
        if (shape instanceof PolygonShape)
            addPointSnap(point, (PolygonShape) shape, snapPoints);


        SnapPoint[] result = new SnapPoint[snapPoints.size()];
        snapPoints.toArray(result);
        return result;
    }

    /**
     * Collect snap hints for a straight line.
     * <p>
     * The start, midpoint, and end are useful snap targets. When the line's
     * parent is a composite, the line's attachment points are added as well.
     */
    private SnapPoint[] getLineSnaps(LineShape shape, ControlPoint point) {
        ArrayList<SnapPoint> snapPoints = new ArrayList<SnapPoint>();

        Vec2 start = shape.getStart();
        Vec2 stop = shape.getStop();
        snapPoints.add(new SnapPoint(start, 2 * settings.getScaledBaseSize()));
        snapPoints.add(new SnapPoint(stop, 2 * settings.getScaledBaseSize()));

        // Midpoint is the plain average of the ends, for example (0,0) and (10,4) give (5,2).
        Vec2 center = new Vec2((start.x + stop.x) / 2, (start.y + stop.y) / 2);
        snapPoints.add(new SnapPoint(center, 2 * settings.getScaledBaseSize()));

        BaseShape p = shape.getParent();

        // Attach points of a line inside a composite get half the radius of its ends and midpoint.
        if (p != null && p instanceof SimpleComposite)
            snapPoints.addAll(SnapPoint.createSnapPoints(shape.getAttachPoints(), settings.getScaledBaseSize()));


        SnapPoint[] result = new SnapPoint[snapPoints.size()];
        snapPoints.toArray(result);
        return result;
    }

    /** Helper to add a polygon centroid snap point if we don't risk self-collapse */
    private void addPointSnap(ControlPoint point, PolygonShape pointShape, ArrayList<SnapPoint> snapPoints) {
        // The centroid is only offered while the point is inside the polygon.
        if (!pointShape.containsPoint(point.position, 0.0F))
            return;

        Vec2 test = pointShape.computeCentroid();
        // Iterates over a copy of the constraint set, as returned by copyConstraints.
        for (Connectable conn : (HashSet<Connectable>) point.copyConstraints()) {
            if (conn.isEndpoint(point) && conn instanceof BaseLine) {
                BaseLine l = (BaseLine) conn;
                ControlPoint other = l.getOppositeEnd(point);
                if (other == null)
                    continue;
                // do not snap to the centroid when the other end of a line is inside the polygon
                // or lies within 5 * basesize of the centroid
                if (pointShape.containsPoint(other.position, 0.0F) ||
                        test.distanceTo(other.position) < 5 * settings.getScaledBaseSize())
                    return;
            }
        }

        snapPoints.add(new SnapPoint(test, 2 * settings.getScaledBaseSize()));
    }

    /**
     * Circle hints based on the present state of the control line.
     * <p>
     * When the control point lies on the edge of a circle and is held only by
     * a control line, we offer the point on the circle in the direction of
     * that line (or towards the line's other end when that end is off the edge).
     */
    private void addControlLineSnap(Ellipse arc, ControlPoint cp, ArrayList snapPoints) {
        // Offset directions scaled by one radius only land on the edge of a circle, so ellipses
        // are skipped.
        if (!arc.isCircle()) return;



        if (cp.constraintCount() != 1)
            return;


        // With exactly one constraint, the first element of the copy is that constraint.
        Connectable baseLine = (Connectable) cp.copyConstraints().iterator().next();
        if (baseLine == null || !(baseLine instanceof ControlLine))
            return;

        if (!arc.isNearEdge(cp.position, 2 * settings.getScaledBaseSize()))
            return;

        double radius = arc.getRadiusB().length();


        ControlLine cLine = (ControlLine) baseLine;
        ControlPoint other = cLine.getOppositeEnd(cp);

        Vec2 pos;
        SnapPoint p;

        // Both ends on the edge: the snap is placed where the line direction, taken from the
        // centre, meets the circle, with a radius of a quarter of the circle radius.
        if (arc.isNearEdge(other.position, 2 * settings.getScaledBaseSize())) {

            // Uses the origins rather than the current positions, so the direction does not follow
            // the drag in progress.
            Vec2 offset = cp.getOrigin().minus(other.getOrigin()).normalizeInPlace().scaleInPlace(radius);
            pos = arc.getCenter().add(offset);
            BezierCurve seg = arc.getSegmentAt(pos);
            if (seg == null) return;
            // A target within 1 unit of the other end would fold the line to zero length, so none
            // is added.
            if (other.position.isWithin(pos, 1))
                return;
            p = new SnapPoint(pos, radius / 4, seg);

        } else {
            // Other end off the edge: the snap is the circle point facing that end, as seen from
            // the centre.
            Vec2 offset = other.position.minus(arc.getCenter()).normalizeInPlace().scaleInPlace(radius);
            pos = arc.getCenter().add(offset);
            BezierCurve seg = arc.getSegmentAt(pos);
            if (seg == null) return;
            if (other.position.isWithin(pos, 1))
                return;
            p = new SnapPoint(pos, 2 * settings.getScaledBaseSize(), seg);
        }

        snapPoints.add(p);
    }

    /**
     * Hints for four-cornered shapes such as raster images and formula texts.
     * <p>
     * Takes the line at the control point whose other end lies outside the
     * shape and farthest from its centre, and offers the points where a line
     * from the centre towards that direction crosses the shape's sides.
     */
    private SnapPoint[] getPolygonSnaps(BaseShape shape, ControlPoint controlPoint) {

        Vec2[] points = shape.getControlPoints();
        ArrayList<SnapPoint> snapPoints = new ArrayList<SnapPoint>();
        Rect boundsR = shape.getBounds();

        // Only shapes with exactly four control points are handled; points 0 and 2 are taken as
        // opposite corners for the centre.
        if (controlPoint == null || boundsR == null || points == null || points.length != 4)
            return new SnapPoint[0];

        /** center **/
        Vec2 center = points[0].midpoint(points[2]);

        BaseLine line = null;
        double score = 0;
        ControlPoint l1 = null;
        /** use the line whose other end lies farthest from the center **/
        for (Connectable conn : (HashSet<Connectable>) controlPoint.copyConstraints()) {
            if (conn.isEndpoint(controlPoint) && conn instanceof BaseLine) {
                BaseLine l = (BaseLine) conn;
                ControlPoint other = l.getOppositeEnd(controlPoint);
                if (other == null)
                    continue;
                // Lines whose other end falls inside the rounded integer bounds are skipped, since
                // their direction comes from inside the shape.
                if (boundsR.contains(Math.round(other.position.x), Math.round(other.position.y))) {
                    continue;
                }
                double distance = other.position.distanceTo(center);
                // score starts at 0, so the first line that qualifies is always taken; on equal
                // distances the later line wins.
                if (distance < score)
                    continue;
                score = distance;
                line = l;
                l1 = other;
            }
        }

        /** create snap points where line through center, intersects one side of polygon **/
        if (line != null) {
            Vec2 dir1 = line.getPointPosition(controlPoint);
            Vec2 at = l1.position;
            // For a control line the far end itself fixes the ray. For other lines the offset from
            // the centre is projected onto the line direction and doubled, so the ray reaches past
            // the nearest side.
            if (!(line instanceof ControlLine)) {
                Vec2 dir2 = controlPoint.position.minus(center);
                Vec2 dir3 = dir1 != null ? dir2.project(dir1) : dir2;
                at = dir3.scaleInPlace(2).add(center);
            }

            Vec2[] poly = points;

            // Walks the four sides with wrap-around, last corner back to the first, and keeps
            // every crossing with the ray.
            for (int i = 0; i < poly.length; i++) {
                int k = i + 1;
                Vec2 side2 = k < poly.length ? poly[k] : poly[0];
                Vec2 intersection = LineMath.intersectWithinSegments(poly[i], side2, center, at);
                if (intersection != null)
                    snapPoints.add(new SnapPoint(intersection, 2 * settings.getScaledBaseSize()));
            }
        }

        SnapPoint[] result = new SnapPoint[snapPoints.size()];
        snapPoints.toArray(result);
        return result;
    }

    /**
     * Snap points for a shape.
     * <p>
     * Dispatch based on the runtime shape type and return the corresponding set
     * of guidance points for the control point currently being dragged.
     */
    public SnapPoint[] getSnaps(BaseShape shape, ControlPoint cp, boolean isSecondarySnap) {
        // snapDistance is set here before any helper that reads it runs.
        snapDistance = settings.getScaledBaseSize();

        // Lines and bezier curves give snaps only on a secondary snap; groups, ellipses, images
        // and texts give them on every call.
        if (shape instanceof LineShape && isSecondarySnap) {
            return getLineSnaps((LineShape) shape, cp);
        } else if (shape instanceof ShapeGroup) {
            return getShapeSnaps((ShapeGroup)shape, cp);
        } else if (shape instanceof BezierCurve && isSecondarySnap) {
            return getCurveSnaps((BezierCurve) shape);
        } else if (shape instanceof Ellipse) {
            return getArcSnaps((Ellipse) shape, cp);
        } else if (shape instanceof ImageItem || shape instanceof TextShape) {
            return getPolygonSnaps(shape, cp);
        }



        return new SnapPoint[0];
    }
}
