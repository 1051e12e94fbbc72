/*
 * Collects snap candidates for a dragged shape or a single control point and wraps each one in a
 * SnapConnector. The candidate shapes come from the workspace's spatial index. findSnapTargets
 * searches along the dragged shape's edges for other shapes' connection points. findSnapPoints
 * tests a point against nearby shapes' nearest points, plus the extra points that SnapHelper
 * supplies for each shape. Both lists are returned unsorted and unfiltered, so choosing and
 * applying a connector is left to the caller.
 */
package app.snap2;

import app.ellipse.Ellipse;
import app.layout.Segment;
import app.shape.BaseShape;
import app.shape.GraphShape;
import app.shape.SegmentPath;
import app.shape.ShapeGroup;
import app.shape.Vec2;
import app.snap3.Connectable;
import app.snap3.ControlPoint;
import com.alsatro.Workspace;
import curves.BezierCurve;
import geometry.GeometryUtil;
import geometry.ShapeGroupUtil;
import spatial.SpatialHashSystem;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SnapCandidateFinder {

    private Workspace m_CanvasController;
    /**
     * Supplies the extra per-shape snap points that findSnapPoints checks beyond the plain nearest
     * point.
     */
    private SnapHelper m_ConnectionSnapper;

    public SnapCandidateFinder(Workspace controller) {
        m_CanvasController = controller;
        m_ConnectionSnapper = new SnapHelper(controller);
    }

    /**
     * Queries the index along each consecutive pair of control points, with a band twice the
     * tolerance wide, and merges the hits into one set so a shape is returned only once. A shape
     * with fewer than two control points yields no queries.
     */
    private Collection collectEdgeCandidates(GraphShape shape, float tolerance) {
        SpatialHashSystem box = m_CanvasController.getSelector();

        HashSet results = new HashSet();
        Vec2[] points = shape.getControlPoints();
        Vec2 prev = null;
        for (Vec2 point : points) {
            if (prev != null) {
                results.addAll(box.queryLine(prev, point, 0, 2 * tolerance));
            }
            prev = point;
        }
        // Removes the dragged shape's own nodes so it can never snap to itself.
        HashSet labelPoints = new HashSet();
        ShapeGroupUtil.collectNodes(labelPoints, false, shape);
        results.removeAll(labelPoints);
        return results;
    }

    /**
     * The search radius is the margin plus three scaled base sizes; for example, a margin of 10
     * with a base size of 8 gives 34.
     */
    private Collection collectNearbyCandidates(ControlPoint control, float margin) {
        Vec2 position = control.position;
        Collection result = m_CanvasController.getSelector().
                queryPoint(position, margin + m_CanvasController.getScaledBaseSize() * 3);

        // REMOVE ALL BODIES WHICH CONTAIN CONTROL
        for (BaseShape shape : (HashSet<BaseShape>) control.getBodies()) {
            // A path is stored in the index as its segments, so the segments are removed instead
            // of the path object.
            if (shape instanceof SegmentPath) {
                result.removeAll(((SegmentPath) shape).segments);
            } else {
                result.remove(shape);
            }
        }
        return result;
    }

    /**
     * Adds to the given collection in place: the parent ellipse of each Bezier segment and the
     * members of each group. The additions are gathered in a separate set and added after the
     * loop, because changing the collection while iterating it would fail. Only one level is
     * expanded.
     */
    private void addConnectionPoints(Collection shapes) {
        Iterator it = shapes.iterator();
        HashSet currentShapes = new HashSet();
        while (it.hasNext()) {
            BaseShape shape = (BaseShape) it.next();

            if (shape instanceof BezierCurve) {
                BezierCurve segment = (BezierCurve) shape;
                SegmentPath parent = segment.parentGroup;
                if (parent instanceof Ellipse) {
                    currentShapes.add(parent);
                }
            }

            if (shape instanceof ShapeGroup) {
                ShapeGroup group = (ShapeGroup) shape;
                currentShapes.addAll(group.getShapes());
            }
        }
        shapes.addAll(currentShapes);
    }

    /**
     * Returns an empty list when the dragged polygon has no label. The source value limits the
     * polygon's nearest-point search, and control is the snap distance.
     */
    public List findSnapTargets(GraphShape polygon, float control, float source, Segment limiter) {
        LinkedList result = new LinkedList();

        // POLYGON IS SNAP SOURCE
        Connectable sourceLabel = polygon.getLabel();
        if (sourceLabel == null) return result;
        sourceLabel.updateCurve();

        // FOR EACH SHAPE IN AREA COLLECT ITS CONNECTORS AS CANDIDATES
        Collection shapesUnderTouch = collectEdgeCandidates(polygon, control);
        for (Object shapeObj : shapesUnderTouch) {
            BaseShape shape = (BaseShape) shapeObj;
            // Targets on shapes that are not GraphShapes always get the stricter controlled check.
            boolean shouldControl = false || !(shape instanceof GraphShape);

            Connectable targetLabel = shape.getLabel();
            if (targetLabel == null) continue;
            Collection targets = targetLabel.getPoints();

            // shouldControl is not reset for each target, so once any point of this shape has more
            // than one constraint, that point and every later one get the controlled check.
            for (Object ctlObj : targets) {
                ControlPoint target = (ControlPoint) ctlObj;

                // BOTH JUNCTIONS AND DISJUNT TARGETS CAN BE FIXED
                shouldControl |= target.constraintCount() > 1;

                // MUST NOT PERMIT CONNECTION TO SHAPE POINTS
                if (sourceLabel.contains(target)) continue;

                Vec2 nearest = polygon.nearestPoint(target.position, source);
                if (nearest == null) continue;

                double distance = nearest.distanceTo(target.position);

                if (limiter != null) {
                    // MEASURE AGAINST THE LIMITER PROJECTION WHEN THERE IS ONE
                    Vec2 checkProjection = limiter.nearestPoint(target.position);
                    if (checkProjection != null) {
                        distance = checkProjection.distanceTo(target.position);
                    }
                }

                // Controlled targets must lie within source and within control, and they carry
                // control as their maxDiff. For example, with control 20 and source 30, a distance
                // of 15 passes both checks, while 25 fails the control check either way.
                if (shouldControl && distance > source) continue;
                if (distance < control) {
                    SnapConnector cdd;
                    if (shouldControl) {
                        cdd = new SnapConnector(polygon, target, nearest, control);
                    } else {
                        cdd = new SnapConnector(polygon, target, nearest);
                    }
                    result.add(cdd);
                }
            }
        }
        return result;
    }

    /**
     * Mutates others through addConnectionPoints before scanning it. The nearest-point test is
     * capped at half the scaled base size, so shapes beyond that radius only contribute SnapHelper
     * points.
     */
    public List findSnapPoints(ControlPoint point,
                               float control, Collection others, boolean consider) {
        Vec2 actual = new Vec2(point.position);
        LinkedList result = new LinkedList();
        addConnectionPoints(others);

        for (Object obj : others) {
            Vec2 perpendicular;
            boolean closeMode = false;
            BaseShape shape = (BaseShape) obj;

            double snapDistance = Double.MAX_VALUE;

            perpendicular = shape.nearestPoint(actual, m_CanvasController.getScaledBaseSize() / 2);
            if (perpendicular != null) {
                snapDistance = perpendicular.distanceTo(actual);
            }

            // closeMode also tells SnapHelper that the point already lies close to this shape.
            if (snapDistance < control) closeMode = true;

            if (closeMode) {
                SnapConnector cdd = new SnapConnector(shape, point, perpendicular);
                result.add(cdd);
            }

            SnapPoint[] snapPoints = m_ConnectionSnapper.
                    getSnaps(shape, point, closeMode);

            for (SnapPoint target : snapPoints) {
                if (target != null) {
                    double actualDistance = GeometryUtil.distance(target, actual);
                    // With consider set, each snap point's own distance is subtracted first: a
                    // point 12 units away with a distance of 5 counts as 7.
                    if (consider) actualDistance -= target.distance;
                    if (actualDistance < control) {
                        result.add(new SnapConnector(shape, point, target));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Uses the same radius for the index query margin and for the snap distance.
     */
    public List findSnapPointsFor(ControlPoint point, float radius, boolean mode) {
        Collection nearby = collectNearbyCandidates(point, radius);
        return findSnapPoints(point, radius, nearby, mode);
    }
}
