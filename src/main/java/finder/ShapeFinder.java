package finder;

import app.shape.BaseShape;
import app.shape.Vec2;
import com.alsatro.Workspace;

import java.util.Collection;

/**
 * Finds the shape under a point: the stroke nearest to it within one scaled base size, else a
 * filled shape that contains it.
 */
public class ShapeFinder {
    private Vec2 point;
    private Workspace workspace;

    public ShapeFinder(Vec2 point, Workspace workspace) {
        this.point = point;
        this.workspace = workspace;
    }

    /**
     * @return the shape found, or null
     */
    public BaseShape find() {
        // Touch tolerance at the current zoom. Candidates, stroke distances and the fill score all
        // use it.
        float margin = workspace.getScaledBaseSize();
        BaseShape best = null;
        double bestDistance = Double.MAX_VALUE;
        // The query result is cast unchecked. Its elements are expected to be BaseShapes.
        for (BaseShape s : (Collection<BaseShape>) workspace.getSelector().queryPoint(point, margin)) {
            Vec2 near = s.nearestPoint(point, margin);
            double d;
            // A stroke scores its distance. A filled shape containing the point scores margin, so
            // any stroke closer than margin wins over it.
            if (near != null) d = near.distanceTo(point);
            else if (s.getPoints() != null && s.containsPoint(point, margin)) d = margin;
            else continue;
            // On equal distances the strict comparison keeps the earlier candidate.
            if (d <= margin && d < bestDistance) {
                best = s;
                bestDistance = d;
            }
        }
        return best;
    }
}
