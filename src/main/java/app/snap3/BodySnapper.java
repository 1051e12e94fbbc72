/*
 * Snaps a moved selection onto nearby line points by probing the four sides of its bounds, grown
 * by a pixel threshold. Each side is queried for lines, each line found is reset to its default
 * shape, and its points inside the grown rectangle go to the snap finder; the results collect in
 * candidates, which both public methods reset first. The best-scoring candidate gives a
 * translation from its snap point to its connector's position. snapBody applies that translation
 * to the selection and may connect the point to the target's line, while snapBodyDelta only
 * returns the offset.
 */
package app.snap3;

import android.graphics.Rect;

import app.shape.BaseShape;
import app.shape.GraphShape;
import app.shape.Vec2;
import app.snap2.SnapCandidateFinder;
import app.snap2.SnapConnector;
import com.alsatro.Workspace;
import geometry.CrashLog;
import geometry.ShapeGroupUtil;
import geometry.TransformMatrix;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class BodySnapper {
    private SnapCandidateFinder snapFinder;
    private Workspace canvas;
    /**
     * Rebuilt by each public call; collectSnapCandidates appends to it, so it must be set first.
     */
    private List candidates;

    public BodySnapper(Workspace v) {
        this.canvas = v;
        snapFinder = v.getCache().getSnapFinder();
    }

    private HashSet excludedLines = null; // cannot snap along wall of these lines
    /**
     * Filled with the selection's own nodes; it must be assigned before snapAlongBorder runs,
     * since collectSnapCandidates dereferences it.
     */
    private HashSet excludedPoints = null; // cannot snap any points adjacent to these points

    private void collectSnapCandidates(Vec2 v1, Vec2 v2, Rect b, float snapDistance) {
        Collection selected = canvas.getSelector().queryLine(v1, v2, 0, 0f);
        for (BaseShape s : (Collection<BaseShape>) selected) {
            Object lb = s.getLabel();
            if (lb == null || !(lb instanceof BaseLine)) continue;
            BaseLine l = (BaseLine) lb;
            if (excludedLines != null && excludedLines.contains(l) || excludedPoints.contains(s))
                continue;
            // Each line crossed by a border is reset, even if none of its points end up as
            // candidates.
            l.resetToDefault(); // put the line to default shape to compute distance
            for (ControlPoint pt : (Set<ControlPoint>) l.getPoints()) {
                Vec2 ptPos = pt.position;
                if (!b.contains((int) ptPos.x, (int) ptPos.y)) {
                    continue;
                }
                float thr = snapDistance;
                // Points held by more than one constraint get half the threshold, so a 20 px
                // threshold becomes 10 px for them.
                if (pt.constraintCount() > 1)
                    thr /= 2;
                List ps = snapFinder.findSnapPoints(pt, thr, excludedPoints, true);
                for (Object p : ps) {
                    candidates.add(p);
                }
            }
        }
    }

    private void snapAlongBorder(Rect b, int snapDistInPixel) {
        // snap along the selection border
        Rect selBounds = new Rect(b);
        // A negative inset grows the rectangle on every side, so a 100×50 rectangle with an 8 px
        // threshold becomes 116×66.
        selBounds.inset(-snapDistInPixel, -snapDistInPixel);

        // there are 4 sides:
        Vec2 v1 = new Vec2(selBounds.left, selBounds.top);
        Vec2 v2 = new Vec2(selBounds.right, selBounds.top);
        Vec2 v3 = new Vec2(selBounds.right, selBounds.bottom);
        Vec2 v4 = new Vec2(selBounds.left, selBounds.bottom);

        // Sides are probed in the order top, bottom, left, right, each with the grown rectangle as
        // the point filter.
        collectSnapCandidates(v1, v2, selBounds, snapDistInPixel);
        collectSnapCandidates(v4, v3, selBounds, snapDistInPixel);
        collectSnapCandidates(v4, v1, selBounds, snapDistInPixel);
        collectSnapCandidates(v2, v3, selBounds, snapDistInPixel);
    }

    private TransformMatrix computeSnapOffset(SnapConnector snapPoint) {
        TransformMatrix matrix = new TransformMatrix();
        // calculate the offset that should be applied to all points
        float tx = snapPoint.connector.position.x - snapPoint.snapPoint.x;
        float ty = snapPoint.connector.position.y - snapPoint.snapPoint.y;
        matrix.setTranslation(tx, ty);
        return matrix;
    }


    public TransformMatrix snapBody(BaseShape selector, Rect b, int selBorderDistanceThreshold, LineAdjustment adjustment) {
        if (b == null)
            return null;

        candidates = new LinkedList();

        // some lines could be excluded from being included as snap candidate. These are
        // already part of the selection as these are connected lines of the snapped-moved-points.
        excludedLines = null;
        excludedPoints = new HashSet();
        ShapeGroupUtil.collectNodes(excludedPoints, true, selector);


        snapAlongBorder(b, selBorderDistanceThreshold);

        if (candidates.isEmpty()) {
            return null;
        }
        SnapManager.removeNaN(candidates);
        try {
            // A failed sort is logged and the method goes on with candidates in their current
            // order.
            Collections.sort(candidates, ScoredItem.BY_SCORE);
        } catch (IllegalArgumentException e) {
            CrashLog.logStack(getClass().getSimpleName(), "IllegalArgumentException: bodySnap");
        }
        SnapConnector bestPoint = (SnapConnector) candidates.get(0);
        TransformMatrix matrix = computeSnapOffset(bestPoint);

        // The selection is moved before any connection is made, so the connector's position
        // matches the target at connect time.
        selector.applyTransform(matrix);
        BaseShape connObject = bestPoint.snapTarget;
        if (connObject instanceof GraphShape) {
            GraphShape conn = (GraphShape) connObject;
            if (conn.getLabel() == null) {
                CrashLog.logStack(getClass().getSimpleName(), "no control line on a line " + conn);
                return matrix;
            }
            conn.getLabel().resetToDefault();
            if (adjustment != null) {
                // The snapshot is taken before connect, so adjustment receives the state from
                // before the connection, and it is recorded only when connect succeeds.
                ControlPoint.Snapshot snapshot = bestPoint.connector.snapshot();
                if (bestPoint.connector.connect(conn.getLabel(), null))
                    adjustment.addSnapshot(snapshot);
            }
        }
        return matrix;
    }

    public Vec2 snapBodyDelta(BaseShape selector, Rect selection, int selBorderDistanceThreshold) {
        candidates = new LinkedList();

        // some lines could be excluded from being included as snap candidate. These are
        // already part of the selection as these are connected lines of the snapped-moved-points.
        excludedLines = null;
        excludedPoints = new HashSet();

        ShapeGroupUtil.collectNodes(excludedPoints, true, selector);

        snapAlongBorder(selection, selBorderDistanceThreshold);

        if (candidates.isEmpty()) {
            return null;
        }
        SnapManager.removeNaN(candidates);

        try {
            Collections.sort(candidates, ScoredItem.BY_SCORE);
        } catch (IllegalArgumentException e) {
            CrashLog.logStack(getClass().getSimpleName(), "IllegalArgumentException: bodySnapDelta");
        }
        SnapConnector bestPoint = (SnapConnector) candidates.get(0);
        // Same offset as computeSnapOffset, returned as a vector without moving anything.
        float tx = bestPoint.connector.position.x - bestPoint.snapPoint.x;
        float ty = bestPoint.connector.position.y - bestPoint.snapPoint.y;
        return new Vec2(tx, ty);
    }

}
