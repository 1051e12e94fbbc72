/*
 * Rebuilds groups of a freshly drawn raw stroke as linked LineShapes and settles them into the
 * drawing. On a raw-line event whose tracer is paused, smoothPaths walks the tracer's segment
 * groups and tryStraighten scores each one. A passing group goes to buildSpline, which creates one
 * line per segment, drops overlapping and near-duplicate lines, snaps end points to each other and
 * to nearby shapes, refits bodies and records undo actions. attach must run first so the event
 * host and undo manager are set, and init must run before any event so the snap and link helpers
 * exist.
 */
package app.layout;

import android.graphics.Rect;

import com.alsatro.Workspace;

import app.events.ConnectionEvent;
import app.events.EventManager;
import app.events.RawLineCreateEvent;
import app.handlers.ContactBase;
import app.shape.BaseShape;
import app.shape.GraphShape;
import app.shape.LineShape;
import app.shape.RawLine;
import app.shape.SegmentPath;
import app.shape.Vec2;
import app.shape2.ShapeLinker;
import app.shape2.ShapeLinker2;
import app.shape2.ShapeTracker;
import app.shape2.SimpleComposite;
import app.snap2.SnapPoint;
import app.snap3.AngleUtil;
import app.snap3.BaseLine;
import app.snap3.BodySnapper;
import app.snap3.ControlLine;
import app.snap3.ControlPoint;
import app.snap3.Filter;
import app.snap3.LineAdjustment;
import app.snap3.PointSnapper;
import app.snap3.ProximityFilter;
import app.snap3.SnapManager;
import app.undo.DrawShapeAction;
import app.undo.UndoManager;
import geometry.Arc;
import geometry.GeometryUtil;
import geometry.LineMath;
import geometry.ShapeGroupUtil;
import geometry.TransformMatrix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CurveSmoother extends ContactBase {
    // Events
    private EventManager host;
    /**
     * Taken from the event manager's document in attach; buildSpline records the drawn shapes and
     * the body refit here, so attach must precede any event.
     */
    private UndoManager undoManager;

    /**
     * These helpers are filled in by init from the workspace and stay null until then.
     */
    private AngleUtil angleUtil;
    private PointSnapper pointSnapper;
    private SnapManager snapManager;
    private ShapeLinker2 linker;
    private BodySnapper bodySnapper;

    private HashMap groupMap;

    public CurveSmoother(Workspace _target) {
        super(_target);
        this.groupMap = new HashMap();
    }

    /**
     * Snaps one point using the stroke width estimated at the raw-line index stored for it in
     * subpaths. The point must be a key there, since unboxing a missing entry throws
     * NullPointerException. The filters limit which shapes may act as snap targets.
     */
    private void snapPointInMap(ControlPoint p, HashMap subpaths, RawLine raw, Filter... filters) {
        int segment = (Integer) subpaths.get(p);
        float width = raw.getListener().estimateWidth(segment);
        BaseShape match = snapManager.lookForAndApplySnapShapes(
                p, width, true, filters);
    }

    /**
     * skip_set records visited points, so a point shared by two adjacent lines is snapped only on
     * its first visit. A point with at most one constraint snaps by its estimated local width; a
     * point already held by several constraints searches with twice the given width instead.
     */
    private void snapWithinLimit(ControlPoint p, HashMap subpaths, RawLine raw, float width, HashSet skip_set) {
        if (skip_set.contains(p)) {
            return;
        }

        skip_set.add(p);
        if (p.constraintCount() <= 1) {
            snapPointInMap(p, subpaths, raw);
        } else {
            this.snapManager.lookForSnap(p, width * 2F);
        }
    }

    // Joins both end points at the intersection of their lines when both accept the snap
    private void tryJoin(
            ControlPoint p1, ControlPoint p2,
            LineShape n1, LineShape n2,
            float width) {
        Arc quads = new Arc(n1.getStart(), n1.getStop());
        Arc pads = new Arc(n2.getStart(), n2.getStop());
        // The intersection is taken from the two lines' start/stop pairs; when
        // LineMath.intersectPoint returns null nothing is joined.
        Vec2 jpos = LineMath.intersectPoint(quads, pads);
        if (jpos != null) {
            // The tolerance passed is three stroke widths, e.g. width 2 gives 6.
            SnapPoint join = new SnapPoint(jpos, 3 * width);
            if (p1.snapPoint(join) != null) {
                if (p2.snapPoint(join) != null) {
                    // Both points must accept the snap before the merge: p2 absorbs p1 and then
                    // moves to the intersection, so the stroke ends in one shared point.
                    p2.mergeFrom(p1);
                    p2.moveTo(jpos);
                }
            }
        }
    }

    /**
     * Snaps the end points of the new lines in two passes. The first pass snaps against other
     * shapes under a proximity filter built from the new lines themselves. The second runs after
     * the lines are registered with the tracer's fitter and snaps each point once through
     * snapWithinLimit. proposed must hold at least one line, since its first and last entries are
     * read unconditionally; terminals is non-null only for strokes judged to wrap.
     */
    private void relaxSegments(
            RawLine raw, List proposed, final HashMap subpaths, ControlPoint[] terminals) {

        int cached = proposed.size();
        float width = raw.getListener().getScaledWidth();

        // The new lines themselves form the filter set for the first pass below.
        HashSet skip_set = new HashSet(proposed);
        LineShape start_cap = (LineShape) proposed.get(0);
        LineShape end_cap = (LineShape) proposed.get(proposed.size() - 1);

        // If the stroke closes on its own terminals, join the ends
        ControlLine ptail = start_cap.connector;
        ControlLine phead = end_cap.connector;

        ControlPoint head = phead.getSecondNode();
        ControlPoint tail = ptail.getFirstNode();
        if (terminals != null) {
            // Joins only when the stroke's outer points are still the recorded terminals and there
            // is more than one line; with one line start_cap and end_cap are the same shape.
            if (terminals[0] == tail && terminals[1] == head) {
                if (proposed.size() > 1) {
                    tryJoin(tail, head, start_cap, end_cap, width);
                }
            }
        }

        // Walk last -> first, snapping both ends of each line
        ProximityFilter lock = new ProximityFilter(skip_set, true, width);
        // Each line's end is snapped before its start. A connector left unsatisfied has its curve
        // recomputed, and the workspace is notified so the drawing follows.
        for (int idx = proposed.size() -1; idx >= 0; idx--) {
            LineShape lid = (LineShape) proposed.get(idx);
            snapPointInMap(lid.connector.end, subpaths, raw, lock);
            snapPointInMap(lid.connector.start, subpaths, raw, lock);
            if (!lid.connector.isSatisfied()) {
                lid.connector.updateCurve();
                workspace.updateShapeNotify(lid, true, false);
            }
        }

        // Init data model
        LineAdjustment fitter = raw.getListener().fitter;
        for (int idx = proposed.size() -1; idx >= 0; idx--) {
            LineShape id = (LineShape) proposed.get(idx);
            fitter.addLine(id);
        }

        // Snap each end point once
        HashSet skip_points = new HashSet();
        // skip_points makes a point reached from two lines snap only once.
        for (Object lid : proposed) {
            BaseLine prior = ((LineShape) lid).getLabel();
            snapWithinLimit(prior.start, subpaths, raw, width, skip_points);
            snapWithinLimit(prior.end, subpaths, raw, width, skip_points);
            if (!((LineShape) lid).connector.isSatisfied()) {
                ((LineShape) lid).connector.updateCurve();
                workspace.updateShapeNotify((BaseShape) lid, true, false);
            }
        }
    }

    /**
     * Absorbs into primary each nearby line that agrees with it: the wrapped difference of the two
     * connector lengths must be within 5 degrees (about 0.087), and pairDistance must be at most
     * width. Each absorbed line is merged into primary.connector, which is reassigned, so later
     * candidates are compared against the merged connector. Returns the absorbed lines for the
     * caller to remove.
     */
    private HashSet gatherNear(LineShape primary, Collection _near,
                      float width) {
        HashSet excess = new HashSet();

        for (LineShape near : (Collection<LineShape>) _near) {
            ControlLine id = near.connector;
            double length_diff = Math.abs(
                    GeometryUtil.wrapAngle(primary.connector.length() - id.length()));
            if (length_diff > 5 * Math.PI / 180) {
                continue;
            }

            double base_diff = pairDistance(primary, near);
            if (base_diff > width) {
                continue;
            }

            primary.connector = ControlLine.mergeLines(primary.connector, id, primary);
            excess.add(near);
        }

        return excess;
    }

    /**
     * Fills _concurrent with the lines and _markins with the points that the final snap may move:
     * the lines meeting the stroke's two outer points, whatever findSnapShape adds for the first
     * and last line, and then every new connector with its points. Returns true when a point
     * gathered for the ends is locked. The check runs before the stroke's own points are added, so
     * only end constraints can lock the snap.
     */
    private boolean collectEnds(
            List _proposed, HashSet _concurrent, HashSet _markins) {
        boolean snap_locked = false;

        // Track connecting points and lines
        BaseLine join_start = ((LineShape) _proposed.get(0)).connector;
        BaseLine join_end = ((LineShape) _proposed.get(_proposed.size() - 1)).connector;
        _concurrent.addAll(join_start.start.getLines());
        _concurrent.addAll(join_end.end.getLines());

        // Gather end point constraints
        this.snapManager.findSnapShape(
                (BaseShape) _proposed.get(0), _concurrent, _markins);

        this.snapManager.findSnapShape(
                (BaseShape) _proposed.get(_proposed.size() - 1),
                _concurrent, _markins);

        for (ControlPoint point : (HashSet<ControlPoint>) _markins) {
            if (point.locked) {
                snap_locked = true;
                break;
            }
        }

        // Track internal lines and points
        for (LineShape lid : (List<LineShape>) _proposed) {
            _concurrent.add(lid.connector);
            _markins.addAll(lid.connector.getPoints());
        }

        return snap_locked;
    }

    /**
     * Builds and settles the lines for one accepted segment group. stroke and _eligible are the
     * same list, and entries are removed from it and from _proposed at matching indexes, so the
     * i-th line stays paired with the i-th segment. Returns the new lines plus every cached
     * sub-shape in the tracer's peakCache, the same list handed to the undo action.
     */
    private ArrayList buildSpline(List stroke, RawLine raw, boolean loop, boolean circular) {
        List _eligible = stroke;
        // This is the group size before any culling; the terminals and the adjusters' offsets are
        // scaled against this original count.
        int cached = _eligible.size();
        ArrayList _proposed = new ArrayList();

        ProfileTracer ppf = raw.getListener();
        float width = ppf.getScaledWidth();
        SegmentPath path = ppf.builder;
        for (int idx = 0; idx < _eligible.size(); idx++) {
            Segment seg = (Segment) _eligible.get(idx);
            // Each segment takes the tracer's builder as its metrics before its start and end
            // points are read from the raw line.
            seg.metrics = path;
            Vec2 seg_start = seg.startPointOn(raw);
            Vec2 seg_end = seg.endPointOn(raw);
            LineShape node = makeNode(raw, seg_start, seg_end, seg,
                    idx == 0, idx == stroke.size() - 1, _proposed);
            _proposed.add(node);
        }

        // End points of the stroke, only kept for loops
        ControlPoint[] terminals = new ControlPoint[] {
                ((LineShape) _proposed.get(0)).connector.start,
                ((LineShape) _proposed.get(cached -1)).connector.end
        };

        if (!loop) {
            terminals = null;
        }

        // Merge shapes; remove collided from proposed stroke
        HashSet merge = new HashSet(_proposed);
        HashSet collided = this.workspace.getSelector().pickNonOverlapping(merge);
        for (GraphShape overlap : (HashSet<GraphShape>) collided) {
            this.workspace.removeFromPage(overlap, false, false);
        }

        // Combine nodes; cull collided
        HashMap subpaths = new HashMap();
        // Removing from stroke also shortens _eligible, and idx-- rechecks the entry that slid
        // into the current slot; for example, culling index 1 of three moves the old index 2 to
        // index 1.
        for (int idx = 0; idx < stroke.size(); idx++) {
            LineShape lid = (LineShape) _proposed.get(idx);
            if (collided.contains(lid)) {
                _proposed.remove(idx);
                stroke.remove(idx);
                idx--;
            } else {
                Segment seg = (Segment) _eligible.get(idx);
                ControlLine label = lid.getLabel();
                // Each kept end point gets an adjuster whose allowed deviation is scaled from its
                // raw-line index against the original group size. subpaths maps the point to that
                // index for later width estimates in snapPointInMap.
                float start_scale = ControlPoint.scaledOffset(
                        ppf, seg.getStartIndex(), cached);
                label.getFirstNode().createAdjuster(workspace, width);
                label.getFirstNode().getAdjuster().setMaxDeviation(start_scale);
                subpaths.put(label.getFirstNode(), seg.getStartIndex());

                float end_scale = ControlPoint.scaledOffset(
                        ppf, seg.getEndIndex(), cached);
                label.getSecondNode().createAdjuster(workspace, width);
                label.getSecondNode().getAdjuster().setMaxDeviation(end_scale);
                subpaths.put(label.getSecondNode(), seg.getEndIndex());
            }
        }

        merge.removeAll(collided);
        HashSet skip_set = new HashSet();
        // Each surviving line absorbs near-duplicates found near its start or stop. skip_set holds
        // lines that were already absorbed, so they are never handled as primaries.
        for (GraphShape lid : (HashSet<GraphShape>) merge) {
            if (skip_set.contains(lid)) {
                continue;
            }

            Vec2 start = lid.getStart();
            Vec2 stop = lid.getStop();
            Collection startLines =
                    this.workspace.getSelector().queryPointNearby(start);
            Collection stopLines =
                    this.workspace.getSelector().queryPointNearby(stop);

            HashSet nearby = new HashSet(startLines);
            nearby.addAll(stopLines);
            // Candidates are limited to this stroke's surviving lines, excluding the line itself.
            nearby.retainAll(merge);
            nearby.remove(lid);

            ArrayList candidates = new ArrayList();
            for (BaseShape n : (HashSet<BaseShape>) nearby) {
                if (n instanceof LineShape) {
                    candidates.add(n);
                }
            }

            HashSet _excess = gatherNear((LineShape) lid,
                    candidates, ppf.getScaledWidth());

            if (!lid.getLabel().isSatisfied()) {
                lid.getLabel().updateCurve();
                workspace.updateShapeNotify(lid, true, false);
            }

            // Each absorbed line leaves the page, the selector and both parallel lists, at the
            // same index in each list.
            for (LineShape aid : (HashSet<LineShape>) _excess) {
                this.workspace.removeFromPage(aid, false, false);
                this.workspace.getSelector().removeShape(aid);
                int at = _proposed.indexOf(aid);
                if (at >= 0) {
                    _proposed.remove(at);
                    stroke.remove(at);
                }
            }
            _proposed.removeAll(_excess);
            skip_set.addAll(_excess);
        }

        // Cached sub-shapes from peakCache join the new lines for linking and for the undo record.
        ArrayList all_touches = new ArrayList(_proposed);
        for (List focals : (Collection<List>)
                ppf.peakCache.values()) {
            all_touches.addAll(focals);
        }

        ShapeLinker links = new ShapeLinker();
        SimpleComposite comp = linker.linkShapesSimple(
                links, null, new ArrayList<>(all_touches), true, false);
        DrawShapeAction printed = new DrawShapeAction(all_touches, raw);
        printed.addShape(comp);
        undoManager.addAction(printed);

        stroke.size();

        // relaxSegments reads the first and last entries of _proposed, so at least one line must
        // survive the culling above.
        relaxSegments(raw, _proposed, subpaths, terminals);

        // Passes twice the scaled width and the width itself, e.g. 6 and 3 for width 3, together
        // with the line's own segment.
        for (int idx = 0; idx < _proposed.size(); idx++) {
            LineShape node = (LineShape) _proposed.get(idx);
            Segment seg = (Segment) _eligible.get(idx);
            this.snapManager.lookForBodySnap(node, ppf.getScaledWidth() * 2,
                    ppf.getScaledWidth(), seg);
        }

        HashSet _concurrent = new HashSet();
        HashSet _markins = new HashSet();
        boolean snap_locked = collectEnds(_proposed, _concurrent, _markins);

        // Shapes near the end points are the snap candidates
        Collection targets = ControlPoint.positionsOf(_markins);
        Rect prime = ShapeGroupUtil.expandRectToPoints(null, (Vec2[]) targets.toArray(new Vec2[0]));
        HashSet hope = this.workspace.getSelector().queryRect(prime, true);
        hope.addAll(this.workspace.drainRecent());
        // Shapes that own the stroke's concurrent lines are dropped from the candidates, so the
        // stroke cannot snap to itself.
        for (ControlLine concurrent_line : (HashSet<ControlLine>) _concurrent) {
            hope.remove(concurrent_line.getLayout().getRoot());
        }

        // A locked end skips the rect snap entirely and falls through to computeSnaps.
        boolean snap_applied = !snap_locked && this.snapManager.applyRectSnap(_markins, _concurrent, prime, hope);
        if (!snap_applied) {
            this.snapManager.computeSnaps(_concurrent, _markins, ppf.getScaledWidth());

            // Rotation uses π/12 (15 degrees) when no gathered point has exactly one constraint;
            // otherwise it uses π/18 (10 degrees), and only for circular strokes.
            if (!hasSingleConstraint(_markins)) {
                AngleUtil.rotateGroup(_concurrent, _markins, raw, Math.PI / 12);
            } else if (circular) {
                AngleUtil.rotateGroup(_concurrent, _markins, raw, Math.PI / 18);
            }
        }

        // Every concurrent line is redrawn, but only lines that are neither fixed nor satisfied
        // recompute their curve.
        for (ControlLine concurrent_line : (HashSet<ControlLine>) _concurrent) {
            if (!concurrent_line.fixed && !concurrent_line.isSatisfied()) {
                concurrent_line.updateCurve();
            }
            workspace.updateShapeNotify(concurrent_line.getLayout(), true, false);
        }

        // Handle body locking and curve projection
        LineAdjustment fitter = ppf.fitter;
        HashSet dirty_root = new HashSet();
        // Refitting runs only when the fitter reports a change. It relinks the bodies attached to
        // the new lines' points plus the cached sub-shapes of segments still in the stroke, and
        // records the fitter itself as an undo action.
        if (!fitter.allUnchanged()) {
            for (Object lid : _proposed) {
                for (ControlPoint point : (Set<ControlPoint>) ((LineShape) lid).connector.getPoints()) {
                    dirty_root.addAll(point.getBodies());
                }
            }

            for (Segment id : (List<Segment>) stroke) {
                if (!ppf.peakCache.containsKey(id)) {
                    continue;
                }

                List<LineShape> _subshapes = (List<LineShape>) ppf.peakCache.get(id);
                for (LineShape sid : _subshapes) {
                    dirty_root.add(sid);
                }
            }

            ShapeLinker tissue = new ShapeLinker();
            ShapeTracker sub_tracker = new ShapeTracker();
            SimpleComposite sub_comp = linker.linkShapesSimple(
                    tissue, sub_tracker, dirty_root, true, false);

            fitter.setSolver(sub_tracker);
            fitter.setAdjustListener(tissue);
            fitter.onBodyChanged(sub_comp);

            links.mergeFrom(tissue);
            undoManager.addAction(fitter);
        }

        // Finally snap closing ends
        if (!snap_locked) {
            LineShape snap_query = (LineShape) _proposed.get(0);
            BaseShape connect = snap_query.getRoot();

            // The wide point snap (six scaled widths) runs only when the refit touched no more
            // shapes than there are new lines; for example, 3 lines with 4 dirty bodies skip it.
            if (dirty_root.size() <= _proposed.size()) {
                pointSnapper.applySnap(_markins, connect, hope, ppf.getScaledWidth() * 6);
            }

            for (ControlLine concurrent_line : (HashSet<ControlLine>) _concurrent) {
                if (!concurrent_line.fixed && !concurrent_line.isSatisfied()) {
                    concurrent_line.updateCurve();
                }
                workspace.updateShapeNotify(concurrent_line.getLayout(), true, false);
            }

        }

        // Report the final lines and move cached sub-shapes along with their segments
        ConnectionEvent purge = new ConnectionEvent(raw);
        // For a segment with a cached arc, the transform that aligns that arc to the new line
        // moves the segment's peakCache shapes onto it, and the first shape's end point is
        // connected to the line. This relies on peakCache holding a non-empty list for every
        // segment in segmentCache.
        for (int idx = 0; idx < _proposed.size(); idx++) {
            Segment seg = (Segment) _eligible.get(idx);
            LineShape node = (LineShape) _proposed.get(idx);
            purge.addEntry(node, seg);
            if (ppf.segmentCache.containsKey(seg)) {
                Arc _layout = new Arc((LineShape) _proposed.get(idx));
                TransformMatrix xform = ((Arc)ppf.segmentCache.get(seg)).alignTo(_layout);
                List<LineShape> transforming = (List<LineShape>) ppf.peakCache.get(seg);
                for (LineShape shape : transforming) {
                    shape.applyTransform(xform);
                    workspace.addShape(shape, false, true);
                }
                transforming.get(0).connector.end.connect(node.connector, null);
            }
        }

        // Posted only after snapping and alignment have finished, so the entries carry the final
        // lines.
        this.host.post(purge);

        // Select the stroke's end points
        HashSet _lastLines = new HashSet();
        _lastLines.add(((LineShape) _proposed.get(0)).connector.start);
        _lastLines.add(((LineShape) _proposed.get(_proposed.size() -1)).connector.end);
        printed.setSelectedShapes(_lastLines);
        // Link bookkeeping for the concurrent lines is cleared and the new lines' snap bodies are
        // locked before the links are applied to the canvas.
        this.snapManager.clearLinks(_concurrent);
        this.snapManager.lockSnapBodies(_proposed);

        links.applyToCanvas(workspace, this.host);
        return new ArrayList<>(all_touches);
    }

    private LineShape makeNode(
            RawLine _target, Vec2 node_start, Vec2 node_end, Segment segment,
            boolean _loop_start, boolean _loop_end, List _active) {

        LineShape _create = new LineShape( node_start, node_end, segment, _target);
        this.workspace.addShape(_create, false, false);
        return _create;
    }

    /**
     * True when consecutive offsets keep the same sign, checked from index 1 up to size - 2; the
     * loop stops at the first sign change. With two children the loop does not run and the result
     * is true.
     */
    private boolean isMonotone(List _children, double[] offsets) {
        boolean result = true;
        for (int idx = 1; result && idx < _children.size() - 1; idx++) {
            result &= GeometryUtil.haveSameSign(offsets[idx], offsets[idx -1]);
        }

        return result;
    }

    /**
     * Counts entries, from the second on, whose angle lies within π/16 (about 0.196) of any
     * earlier entry after wrapping; each entry counts at most once. Example: angles 0, 0.1 and 1.0
     * give 1, since only 0.1 is close to an earlier angle.
     */
    private int countClusters(List clusters, double[] offsets) {
        int result = 0;
        for (int idx = 1; idx < clusters.size(); idx++) {
            for (int k = 0; k < idx; k++) {
                if (Math.abs(GeometryUtil.wrapAngle(offsets[idx] - offsets[k])) < Math.PI / 16) {
                    result ++;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Counts adjacent pairs where the flat_offsets difference plus π/2, wrapped, falls below the
     * tolerance. Each counted bend widens the tolerance by a factor of 1.1, so after two bends a
     * tolerance of π/16 becomes π/16 × 1.21.
     */
    private int countBends(List children, double[] offsets, double[] flat_offsets, double tolerance) {
        int result = 0;
        for (int idx = 0; idx < children.size() - 1; idx++) {
            double flat_angle = flat_offsets[idx + 1] - flat_offsets[idx];
            double wrap_angle = flat_angle + Math.PI / 2;
            if (Math.abs(GeometryUtil.wrapAngle(wrap_angle)) < Math.pow(1.1, result) * tolerance) {
                result ++;
            }
        }

        return result;
    }

    /**
     * Counts lengths, from the second on, that are close to any earlier length. The allowed gap is
     * 10% of the current length, scaled by 1.1 per index up to index 5 and capped at 100. Example:
     * lengths 50 then 52 give a limit of 52 × 0.1 × 1.1 = 5.72; the gap of 2 is below it, so the
     * count is 1.
     */
    private int countSpacing(List _children, double[] lengths) {
        int result = 0;
        for (int idx = 1; idx < _children.size(); idx++) {
            for (int k = 0; k < idx; k++) {
                double target_dist = Math.min(
                        lengths[idx] * 0.1F * Math.pow(1.1, Math.min(idx, 5)), 100.0);
                if (Math.abs(lengths[idx] - lengths[k]) < target_dist) {
                    result ++;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * True as soon as any point has exactly one constraint; false for an empty collection.
     */
    private boolean hasSingleConstraint(Collection pin) {
        boolean result = false;
        for (ControlPoint p : (Collection<ControlPoint>) pin) {
            if (p.constraintCount() == 1) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Reflects the origin through each line's start and stop with GeometryUtil.reflectPoint and
     * returns the absolute difference between the two reflected points' lengths; identical lines
     * give 0. gatherNear treats a result up to the stroke width as a match.
     */
    private double pairDistance(LineShape one, LineShape two) {
        Vec2 start_a = new Vec2(0F, 0F);
        Vec2 end_a = one.getStart();
        Vec2 base_a = one.getStop();
        Vec2 reflect_a = GeometryUtil.reflectPoint(end_a, base_a, start_a);
        Vec2 start_b = new Vec2(0F, 0F);
        Vec2 end_b = two.getStart();
        Vec2 base_b = two.getStop();
        Vec2 reflect_b = GeometryUtil.reflectPoint(end_b, base_b, start_b);

        double reflect_sum_a = reflect_a.length();
        double reflect_sum_b = reflect_b.length();
        double base_diff = Math.abs(reflect_sum_a - reflect_sum_b);
        return base_diff;
    }

    // Scores each segment of the group; if all pass, the group is rebuilt as a spline
    private boolean tryStraighten(
            RawLine _target, List _segments, boolean _circle) {

        // Needs at least two segments, which smoothPaths ensures; last_index divides the exponents
        // below and would be zero for a single segment.
        int _cached = _segments.size();
        int last_index = _cached - 1;
        int end_index = ((Segment) _segments.get(last_index)).endIndex;
        Vec2 line_start = _target.getPointAt(((Segment) _segments.get(0)).startIndex);
        Vec2 line_end = _target.getPointAt(end_index);


        double[] alpha = LineMath.startAngles(_segments, _target);
        double[] chords = LineMath.segmentLengths(_segments, _target);
        double[] diffs = LineMath.wrappedDiffs(alpha);

        ProfileTracer influx = _target.getListener();
        float gate = influx.getScaledWidth();
        // The wrap test compares the stroke's start-to-end gap with a distance the tracer clamps
        // from limits of 2 and 4 scaled widths and a proximity value. That proximity is a third of
        // the last chord, at most 12 widths. The test also requires more than two segments.
        float proximity = (float) Math.min(chords[last_index] / 3, 12 * gate);
        float target_distance = influx.clampWidth(end_index, 2 * gate, proximity, 4 * gate);
        boolean is_likely_wrap = _cached > 2
                && GeometryUtil.distance(line_start, line_end) < target_distance;

        boolean is_likely_monotone = _cached > 2 && this.isMonotone(_segments, diffs);
        int _likely_clusters = is_likely_monotone ? this.countClusters(_segments, alpha) : 0;
        double[] diff_raw = alpha.clone();
        int _likely_spacing = 0;
        // Cusps are assumed at half the segment count, rounded down; for example, 5 segments give
        // 2.
        int _likely_cusps = _cached / 2;

        if (_cached > 2) {
            _likely_spacing = this.countSpacing(_segments, chords);
        }
        // diff_raw is a copy of alpha, so bends are measured on the start angles.
        int _likely_bends = countBends(_segments, alpha, diff_raw, Math.PI / 16);

        List fallbacks = new ArrayList();
        boolean is_worth_splining = true;
        // For a circle the scoring loop is skipped and is_worth_splining stays true, leaving only
        // the line's visibility to decide.
        if (!_circle) {
            for (int idx = 0; idx < _segments.size(); idx++) {
                int _start = ((Segment) _segments.get(idx)).startIndex;
                Segment segment = (Segment) _segments.get(idx);

                // Each flag raises the limit; a second flag of a pair raises it again
                double base_offset_z;
                int set_weight;
                if (segment.closed) {
                    // Example: a closed, smooth segment starts at 26.78, is multiplied by 1.03 for
                    // smooth and by 1.03 again for the pair, ending near 28.41.
                    base_offset_z = 26.78D;
                    set_weight = 1;
                } else {
                    base_offset_z = 26D;
                    set_weight = 0;
                }
                if (segment.smooth) {
                    base_offset_z *= 1.03D;
                    set_weight++;
                }

                if (set_weight > 1) {
                    base_offset_z *= 1.03D;
                }

                int flag_weight;
                if (segment.reversed) {
                    base_offset_z *= 1.03D;
                    flag_weight = 1;
                } else {
                    flag_weight = 0;
                }

                if (segment.visible) {
                    base_offset_z *= 1.03D;
                    flag_weight++;
                }

                if (flag_weight > 1) {
                    base_offset_z *= 1.03D;
                }

                // A likely wrap and a monotone stroke each raise the limit by 10%.
                if (is_likely_wrap) {
                    double tail_correction = 1.1D;
                    base_offset_z *= tail_correction;
                }

                if (is_likely_monotone) {
                    double borderline_correction = 1.1D;
                    base_offset_z *= borderline_correction;
                }

                // Each count c raises the limit by 1.05^(min(5, c) · c / last_index); for example,
                // 2 spacing matches over 3 gaps give 1.05^(4/3), about 1.067.
                base_offset_z *= Math.pow(1.05D,
                                (float) Math.min(5, _likely_spacing) * _likely_spacing / (float) last_index);
                base_offset_z *= Math.pow(1.05D,
                                (float) Math.min(5, _likely_cusps) * _likely_cusps / (float) last_index);
                base_offset_z *= Math.pow(1.05D,
                                (float) Math.min(5, _likely_clusters) * _likely_clusters / (float) last_index);

                // Bends weigh more once the tracer is ready: the factor is 1.3 (or 1.1 otherwise)
                // raised to bends per segment.
                double informed_power = _target.getListener().ready ? 1.3D : 1.1D;

                if (_likely_bends > 0) {
                    base_offset_z *= Math.pow(informed_power, (float) _likely_bends / _cached);
                }

                // Later segments get up to 1.01^5 more room, and the limit never exceeds 70.
                base_offset_z = Math.min(70.0D,
                        Math.pow(1.01D, Math.min(idx, 5)) * base_offset_z);
                double base_offset_x = Math.min((double) _target.getListener().getScaledWidth(),
                        segment.chordLength(_target) / 20D);
                double base_offset_y = _target.getListener().getScaledWidth() * 10F;
                // && binds tighter than ||, so a segment passes when offsetX and offsetZ are both
                // under their limits, or when offsetY alone is under base_offset_x. Any failing
                // segment rejects the whole group.
                if (segment.offsetX < base_offset_z && segment.offsetZ < base_offset_y || segment.offsetY < base_offset_x) {
                    fallbacks.add(idx);
                } else {
                    is_worth_splining = false;
                }
            }
        }

        if (_target.visible && is_worth_splining) {
            // Treated as circular when every gap between adjacent segments was counted as a bend.
            boolean _disambiguated = _likely_bends >= last_index;
            for (Segment id : (List<Segment>) _segments) {
                // Segments are marked finished before the build, which may then cull some of them
                // from _segments.
                id.markFinished();
            }

            ArrayList _output = this.buildSpline(_segments, _target,
                    is_likely_wrap, _disambiguated);
            return true;
        }
        return false;
    }

    /**
     * Smoothing runs only when the line's tracer is paused, and this path always passes circle as
     * false.
     */
    @Override
    public void onRawLineCreateEvent(RawLineCreateEvent event) {
        if (event.shape2.getListener().paused) {
            smoothPaths(event.shape2, false);
        }
    }

    /**
     * Fetches the snap, drag and link helpers from the workspace; this must run before any event
     * reaches buildSpline, which dereferences them.
     */
    public void init() {
        this.angleUtil = new AngleUtil();
        this.pointSnapper = this.workspace.getScheduler().getDragger();
        this.snapManager = this.workspace.getCache();
        this.linker = this.workspace.getScheduler().getLinker();
        this.bodySnapper = new BodySnapper(this.workspace);
    }

    /**
     * Null groups and groups with fewer than two segments are skipped, so tryStraighten always
     * sees at least two. Each group is scored and built independently, in the tracer's grouping
     * order.
     */
    public void smoothPaths(RawLine _target, boolean circle) {
        ProfileTracer ppf = _target.getListener();
        List iter = ppf.groupSegments(false);

        for (Object _child : iter) {
            List _query = (List) _child;
            if (_query == null || _query.size() <= 1) {
                continue;
            }

            this.tryStraighten(_target, (List) _child, circle);
        }

    }

    /**
     * Registers this handler and keeps the manager as the posting host; the undo manager is the
     * manager's document.
     */
    public void attach(EventManager events) {
        events.registerProcessor(this, "whatever");
        this.host = events;
        this.undoManager = events.getDocument();
    }
}
