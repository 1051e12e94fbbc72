/*
 * Point position with a distance allowance that scoring subtracts, plus an optional owning shape.
 */
package app.snap2;

import app.shape.BaseShape;
import app.shape.Vec2;

import java.util.ArrayList;
import java.util.Collection;

public class SnapPoint extends Vec2 {

    public double distance;
    /**
     * When set, SnapConnector uses this shape as its target instead of the shape it was given.
     */
    BaseShape owner;

    public SnapPoint(Vec2 point, double value) {
        this(point, value, null);
    }

    /**
     * Gives every point the same allowance; for example, three points with 5 yield three snap
     * points with distance 5.
     */
    static Collection createSnapPoints(Collection points, double distance) {
        ArrayList result = new ArrayList();
        for (Object point : points) {
            result.add(new SnapPoint((Vec2) point, distance));
        }
        return result;
    }

    public SnapPoint(Vec2 point, double value, BaseShape owner) {
        setFrom(point);
        distance = value;
        this.owner = owner;
    }
}
