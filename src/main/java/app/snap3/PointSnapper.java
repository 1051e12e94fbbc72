/*
 * Aligns the center of a shape's bounds with the centers of other shapes and of the page,
 * separately on each axis, within a distance. findSnapOffset resets the state, considers every
 * other shape's rectangle and then the page rectangle, and returns a translation to the best
 * center on each axis, or null. An optional Acceptor can veto a candidate; when a point taken on
 * both axes is vetoed, the axis with the smaller delta is tried alone. applySnap projects the
 * points through the resulting matrix and applies the result only if every projection succeeds.
 */
package app.snap3;

import android.graphics.Rect;

import app.shape.BaseShape;
import app.shape.Vec2;
import com.alsatro.Workspace;
import geometry.TransformMatrix;

import java.util.ArrayList;
import java.util.Collection;

public class PointSnapper {
    private float anchorX, anchorY; // source of snap
    /**
     * NaN means no snap has been found on that axis yet.
     */
    private float bestX = Float.NaN;
    private float bestY = Float.NaN;
    private Acceptor constraint;
    private Workspace view;

    private void considerRect(Rect r, double d) {
        if (r == null) return;
        float maybeX = r.centerX();
        float maybeY = r.centerY();
        boolean takeX = false;
        boolean takeY = false;
        float deltaX = Math.abs(maybeX - anchorX);
        float deltaY = Math.abs(maybeY - anchorY);
        // The test is strict: with d = 5, a center exactly 5 away is not taken.
        if (deltaX < d) {
            if (Float.isNaN(bestX) || deltaX < Math.abs(bestX - anchorX))
                takeX = true;
        }
        if (deltaY < d) {
            if (Float.isNaN(bestY) || deltaY < Math.abs(bestY - anchorY)) {
                takeY = true;
            }
        }
        if (!takeX && !takeY) return;

        // If the acceptor rejects the point taken on both axes, only the axis with the smaller
        // delta is tried.
        if (tryAxes(maybeX, maybeY, takeX, takeY)) {
            return;
        }
        // The single-axis fallback runs only when both axes had been taken together.
        if (!takeX || !takeY) return;

        // minimize the distance along the x or y axis
        if (deltaX < deltaY)
            tryAxes(maybeX, maybeY, true, false);
        else
            tryAxes(maybeX, maybeY, false, true);
    }

    /**
     * An axis that is not used keeps its previous best, or the anchor while it has none. After
     * acceptance its previous value is restored, so NaN stays NaN. Example: with anchor (50, 50),
     * previous best (NaN, 48) and useX with x = 52, the point (52, 48) is tried and accepted,
     * giving best (52, 48).
     */
    private boolean tryAxes(float x, float y, boolean useX, boolean useY) {
        float prevX = bestX, prevY = bestY;
        float px = useX ? x : (Float.isNaN(prevX) ? anchorX : prevX);
        float py = useY ? y : (Float.isNaN(prevY) ? anchorY : prevY);
        if (!tryPoint(px, py)) return false;
        if (!useX) bestX = prevX;
        if (!useY) bestY = prevY;
        return true;
    }

    private boolean tryPoint(float x, float y) {
        if (constraint != null) {
            if (!constraint.accept(new Vec2(x, y))) return false;
        }
        bestX = x;
        bestY = y;
        return true;
    }


    public void setView(Workspace doc) {
        this.view = doc;
    }

    public void applySnap(Collection points, BaseShape root, Collection other, float d) {
        for (Object p : points) {
            // A single locked point cancels the whole snap.
            if (((ControlPoint) p).locked) return;
        }
        TransformMatrix matrix = findSnapOffset(root, other, null, d);
        if (matrix != null) {
            ArrayList<ControlPoint.Handle> results = new ArrayList();
            for (Object p : points) {
                ControlPoint.Handle ph = ((ControlPoint) p).projectPosition(matrix);
                // One failed projection stops before any handle is applied, so the points move
                // together or not at all.
                if (ph == null) return;
                results.add(ph);
            }
            // now apply the results
            for (ControlPoint.Handle hd : results) {
                hd.applyToPoint();
            }

        }
    }

    public TransformMatrix findSnapOffset(BaseShape root, Collection others, Acceptor c, double d) {
        BaseShape itemRep = root.getRoot();
        Rect rect = itemRep.getBounds();
        if (rect == null) return null;
        anchorX = rect.centerX();
        anchorY = rect.centerY();
        bestX = Float.NaN;
        bestY = Float.NaN;
        this.constraint = c;
        for (Object shape : others) {
            if (itemRep != shape && shape != null) {
                considerRect(((BaseShape) shape).getBounds(), d);
            }
        }
        Rect canvasRect = new Rect();
        // The page bounds are rounded into a Rect and treated as one more target.
        view.getPage().getBounds().round(canvasRect);
        considerRect(canvasRect, d);
        // The shape is added to recents even when no snap is found.
        view.addRecent(itemRep);
        if (Float.isNaN(bestX) && Float.isNaN(bestY))
            return null;
        float dx = 0, dy = 0;
        if (!Float.isNaN(bestX)) {
            dx = bestX - anchorX;
        }
        if (!Float.isNaN(bestY)) {
            dy = bestY - anchorY;
        }
        // A zero offset on both axes gives null rather than an identity translation.
        if (dx == 0 && dy == 0) return null;
        TransformMatrix m = new TransformMatrix();
        m.setTranslation(dx, dy);
        return m;
    }


}
