/*
 * Changes the angle between two control lines, either by turning one or both lines through their
 * own constraints or by rotating whole groups of connected lines around their centroids.
 * applyAngle treats a line as fixed when its flag is set or it is already in moved, then sends the
 * change to applyAngleToEnd for one free line or to splitAngleBetween to share it. Both routes end
 * in applyAngleToLine, which probes the end anchors, resolves the line and registers the result
 * with AngleAdjuster. computeRotationMaps is the group route: it collects each side's connected
 * lines, gives up when either side reaches the other line, and returns merged per-point handles
 * from two opposite rotations. Every route chooses the sign of the requested angle by comparing it
 * with the current intersection arc.
 */
package app.snap3;

import android.util.Log;

import app.shape.Vec2;
import app.snap2.SnapConnector;
import geometry.CrashLog;
import geometry.GeometryUtil;
import geometry.LineMath;
import geometry.TransformMatrix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

class AngleSolver {

    /**
     * Shares the angle change between both lines, half each, and falls back to one line taking all
     * of it. Returns null when neither line can be resolved; otherwise returns the resolved pairs
     * and adds each moved line to moved. Example, if wrapping leaves these values unchanged:
     * current arc a = 0.5 and angle = 0.8 give neg = 0.3 and pos = 1.3, so b stays 0.8 and split =
     * (0.8 - 0.5) / 2 = 0.15.
     */
    private ArrayList splitAngleBetween(ControlLine snapSource, ControlLine snapTarget, double angle, Set lockedLines, Set moved) {
        double a = LineMath.intersectionArc(snapSource.getLocalBounds(), snapTarget.getLocalBounds(), true);
        double b = angle;
        // resolve the sign
        double neg = Math.abs(GeometryUtil.wrapAngle(a - b));
        double pos = Math.abs(GeometryUtil.wrapAngle(a + b));
        // Keeps the sign of the request that lies closer to the current arc, so the lines turn the
        // short way; a tie negates b.
        if (!(neg < pos)) b = -b;
        double split = (GeometryUtil.wrapAngle(b - a)) / 2;

        ArrayList pairs = new ArrayList();
        ControlLine.Pair2 pair = applyAngleToLine(snapSource, snapSource.length() + split, lockedLines, moved);
        ControlLine.Pair2 pair2;
        // If the source line cannot take its half, the target line is asked to take the whole
        // change, and the method fails if it cannot either.
        if (pair == null) {
            pair2 = applyAngleToLine(snapTarget, snapSource.length() - b, lockedLines, moved);
            if (pair2 == null)
                return null;
        } else {
            pair2 = applyAngleToLine(snapTarget, snapTarget.length() - split, lockedLines, moved);
            if (pair2 == null) {
                // take back
                AngleAdjuster.unregister(snapSource);
                pair = applyAngleToLine(snapSource, snapTarget.length() + b, lockedLines, moved);
                if (pair == null)
                    return null;
            }
        }
        if (pair == null && pair2 == null)
            return null;
        if (pair != null) {
            pairs.add(pair);
            if (moved != null) moved.add(snapSource);
        }
        if (pair2 != null) {
            pairs.add(pair2);
            if (moved != null) moved.add(snapTarget);
        }

        return pairs;
    }

    /**
     * determine which method to apply
     */
    ArrayList applyAngle(double newAngle, Connection conn1, Set lockedLines, Set moved) {
        // Returns an empty list when the current angle is within 0.005 of newAngle, null when both
        // lines are fixed or the free line cannot be resolved, and otherwise the resolved pairs.
        boolean fixedStart = moved == null ? false : moved.contains(conn1.startPoint); // lock this line so it does not get moved
        boolean fixedEnd = moved == null ? false : moved.contains(conn1.endPoint); // lock this line so it does not get moved
        // determine which ends are fixed
        fixedStart |= conn1.startPoint.fixed;
        fixedEnd |= conn1.endPoint.fixed;
        ArrayList pairs = new ArrayList();
        // getLength gives the current absolute angle between the two lines, so it is compared
        // directly with newAngle.
        double currentAngle = conn1.getLength();
        if (Math.abs(currentAngle - newAngle) < 0.005)
            return pairs; // no need to do anything
        if (fixedStart && fixedEnd) {
            return null;

        } else if (fixedStart) {
            // Only the end line is free, so it turns against the start line as the reference.
            ControlLine.Pair2 npr = applyAngleToEnd(conn1.endPoint, conn1.startPoint, newAngle, lockedLines, moved);
            if (npr == null) {
                return null; // operation not possible
            }
            pairs.add(npr);
            if (moved != null) moved.add(conn1.endPoint);
        } else if (fixedEnd) {
            ControlLine.Pair2 npr = applyAngleToEnd(conn1.startPoint, conn1.endPoint, newAngle, lockedLines, moved);
            if (npr == null) {
                return null; // operation not possible
            }
            pairs.add(npr);
            if (moved != null) moved.add(conn1.startPoint);
        } else {
            return splitAngleBetween(conn1.startPoint, conn1.endPoint, newAngle, lockedLines, moved);
        }
        return pairs;

    }

    /**
     * Probes how each end point may move given the locked and moved sets, then asks the line to
     * resolve the requested value. A successful pair is registered with AngleAdjuster, which lets
     * splitAngleBetween unregister it later. On failure it returns null and logs only when
     * SnapManager.enabled is set.
     */
    ControlLine.Pair2 applyAngleToLine(ControlLine line, double angle, Set lockedLines, Set moved) {
        ControlPoint.MergeState startAnchor = line.start.probe(line, lockedLines, moved);
        ControlPoint.MergeState endAnchor = line.end.probe(line, lockedLines, moved);
        ControlLine.Pair2 pair = line.resolveLeft(angle, startAnchor, endAnchor, line.measure(lockedLines, moved));
        if (pair == null) {
            if (SnapManager.enabled)
                Log.d(getClass().getSimpleName(), "apply Angle To Line fails");
        } else {
            AngleAdjuster.register(line, startAnchor, endAnchor, pair);
        }
        return pair;
    }

    /**
     * rotates eline so that it forms the new angle with targetLine
     *
     * @param eline       - the line that is rotated to the new angle
     * @param targetLine  - the reference line the new angle is measured against
     * @param newAngle    - the interior new angle we want between the two lines
     * @param lockedLines - lock these lines
     * @param moved       - locked these lines
     */
    private ControlLine.Pair2 applyAngleToEnd(ControlLine eline, ControlLine targetLine, double newAngle, Set lockedLines, Set moved) {
        // The sign is chosen the same way as in splitAngleBetween, and the target value is the
        // reference line's length plus the signed angle.
        double a = LineMath.intersectionArc(eline.getLocalBounds(), targetLine.getLocalBounds(), true);

        // resolve the sign
        double b = newAngle;
        double neg = Math.abs(GeometryUtil.wrapAngle(a - b));
        double pos = Math.abs(GeometryUtil.wrapAngle(a + b));
        if (!(neg < pos)) b = -b;

        // lockedLines is passed as a new set, so additions made while resolving stay off the
        // caller's set.
        return applyAngleToLine(eline, targetLine.length() + b, new HashSet(lockedLines), moved);
    }

    /**
     * find all connected lines of the given line
     */
    private void collectConnected(ControlLine line, HashSet visited, Set lockedLines, Set moved) {
        // Depth-first walk that adds each line reachable through AngleAdjuster picks,
        // SnapConnector lines and the lines affected at either end point. visited is both the
        // result and the guard against revisiting, so cycles end.
        visited.add(line);
        for (ScoredItem g : (HashSet<ScoredItem>) line.connectables) {
            if (g instanceof AngleAdjuster) {
                // pickLine can return null; such a result is skipped and not walked.
                ControlLine picked = ((AngleAdjuster) g).pickLine(line, lockedLines, moved);
                if (!visited.contains(picked)) {
                    if (picked != null)
                        collectConnected(picked, visited, lockedLines, moved);
                }
            } else if (g instanceof SnapConnector) {
                for (ControlLine ln : (HashSet<ControlLine>) ((SnapConnector) g).connector.getLines()) {
                    if (visited.contains(ln)) continue;
                    collectConnected(ln, visited, lockedLines, moved);
                }
            }
        }
        for (ControlLine ln : (HashSet<ControlLine>) line.start.linesAffectedBy(lockedLines)) {
            if (!visited.contains(ln)) {
                collectConnected(ln, visited, lockedLines, moved);
            }
        }
        for (ControlLine ln : (HashSet<ControlLine>) line.end.linesAffectedBy(lockedLines)) {
            if (!visited.contains(ln)) {
                collectConnected(ln, visited, lockedLines, moved);
            }
        }
    }

    /**
     * Combines the two point-to-handle maps. A point in both maps gets the handle from mergeLines,
     * or map1's handle when that returns null; a point in only one map keeps that map's handle.
     */
    private HashMap mergeMaps(HashMap map1, HashSet lines1, HashMap map2, HashSet lines2) {
        HashMap merges = new HashMap();
        for (ControlPoint pt : (Set<ControlPoint>) map1.keySet()) {
            ControlPoint.Handle h = null;
            if (map2.containsKey(pt)) {
                h = pt.mergeLines(map1, map2, lines1, lines2);
            }
            if (h == null)
                h = (ControlPoint.Handle) map1.get(pt);
            merges.put(pt, h);
        }
        // Points already placed by the first loop are skipped, so in practice this loop only adds
        // points that are present in map2 alone.
        for (ControlPoint pt : (Set<ControlPoint>) map2.keySet()) {
            if (merges.containsKey(pt)) continue;
            ControlPoint.Handle h;
            if (map1.containsKey(pt)) {
                // should have been found
                CrashLog.logStack(getClass().getSimpleName(), "should have found it in first merge");
                h = pt.mergeLines(map1, map2, lines1, lines2);
                if (h == null)
                    h = (ControlPoint.Handle) map2.get(pt);
            } else
                h = (ControlPoint.Handle) map2.get(pt);
            merges.put(pt, h);
        }
        return merges;
    }

    /**
     * Projects the start and end point of each line through matrix. Middle points are not
     * collected. Returns null when any line is fixed or any projection fails, and the caller then
     * abandons the rotation.
     */
    private HashMap buildTransformMap(Set lines, TransformMatrix matrix) {
        HashMap rot = new HashMap();
        HashSet pts = new HashSet();
        for (ControlLine l : (Set<ControlLine>) lines) {
            if (l.fixed) return null;  // cannot proceed with a fixed line.
            pts.add(l.start);
            pts.add(l.end);
        }
        for (ControlPoint pt : (HashSet<ControlPoint>) pts) {
            ControlPoint.Handle ph = pt.projectPosition(matrix);
            if (ph == null) {
                return null; // not proceed
            } else
                rot.put(pt, ph);
        }
        return rot;
    }

    /**
     * Returns null when line2 is reachable from line1's side or line1 from line2's side, because
     * the two sides must be separate groups to rotate in opposite directions.
     */
    Collection computeRotationMaps(double newAngle, ControlLine line1, ControlLine line2, Set lockedLines, Set moved) {
        HashSet leftLines = new HashSet();
        // check for whether the loop will occur by collecting all connected lines
        collectConnected(line1, leftLines, lockedLines, moved);
        if (leftLines.contains(line2)) return null;

        HashSet rtLines = new HashSet();
        collectConnected(line2, rtLines, lockedLines, moved);
        if (rtLines.contains(line1)) {
            return null;
        }

        double a = LineMath.intersectionArc(line1.getLocalBounds(), line2.getLocalBounds(), true);

        // resolve the sign
        double b = newAngle;
        double neg = Math.abs(GeometryUtil.wrapAngle(a - b));
        double pos = Math.abs(GeometryUtil.wrapAngle(a + b));
        if (!(neg < pos)) b = -b;
        double a1;
        // Half of the signed change goes to each side: the left group turns by +a1 and the right
        // group by -a1, each around its own centroid.
        a1 = GeometryUtil.wrapAngle(b - a) / 2.0;

        // find the centroids of 2 sets of lines
        Vec2 c1 = ControlLine.centerOf(leftLines);
        Vec2 c2 = ControlLine.centerOf(rtLines);

        // now construct a transformation for each point, and store the result for relaxation computes
        TransformMatrix t1 = new TransformMatrix();
        // a1 is in radians and is converted to degrees for the matrix; for example, a1 = π/8
        // becomes 22.5.
        t1.setRotationAround((float) (a1 * 180.0 / Math.PI), c1.x, c1.y);
        HashMap rot1 = buildTransformMap(leftLines, t1);
        if (rot1 == null) return null;
        TransformMatrix t2 = new TransformMatrix();
        t2.setRotationAround((float) (-a1 * 180.0 / Math.PI), c2.x, c2.y);
        HashMap rot2 = buildTransformMap(rtLines, t2);
        if (rot2 == null) return null;

        HashMap merges = mergeMaps(rot1, leftLines, rot2, rtLines);

        return merges.values();
    }

}
