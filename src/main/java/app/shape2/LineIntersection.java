/*
 * Records the point where two GraphShapes meet and finds the PointNode at that point on each line
 * on first request, then caches it. The constructor can supply cached nodes up front. clearCache
 * forces fresh findNode lookups, and a lookup that returns null is retried on the next call.
 */
package app.shape2;

import app.shape.GraphShape;
import app.shape.Vec2;
import geometry.CrashLog;

/**
 * container class
 */

public class LineIntersection {
    public Vec2 point;
    public GraphShape lineA;
    public GraphShape lineB;
    public PointNode cacheA;
    private PointNode cacheB;

    public LineIntersection(Vec2 intersect, GraphShape a, GraphShape b) {
        this(intersect, a, b, null, null);
    }

    public PointNode getPointOnA() {
        if (cacheA == null)
            cacheA = lineA.findNode(point);
        return cacheA;
    }

    /**
     * Lines are compared by identity. A line that is neither A nor B is still searched, but the
     * call is logged with a stack trace and its result is not cached.
     */
    public PointNode getPointOn(GraphShape line) {
        if (line == lineA)
            return getPointOnA();
        if (line == lineB)
            return getPointOnB();
        PointNode pointNode = line.findNode(point);
        CrashLog.logStack("LineIntersectionPoint", "line not in intersection");
        return pointNode;
    }

    public PointNode getPointOnB() {
        if (cacheB == null)
            cacheB = lineB.findNode(point);
        return cacheB;
    }

    public void clearCache() {
        cacheA = null;
        cacheB = null;
    }

    @Override
    public String toString() {
        return point.toString() +
                " " +
                lineA.toString() + "_" +
                lineB.toString();
    }

    public LineIntersection(Vec2 point, GraphShape lineA, GraphShape lineB, PointNode cacheA, PointNode cacheB) {
        this.point = point;
        this.lineA = lineA;
        this.lineB = lineB;
        this.cacheA = cacheA;
        this.cacheB = cacheB;
    }
}
