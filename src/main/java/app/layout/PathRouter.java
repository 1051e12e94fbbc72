/*
 * Fits a freshly drawn raw line into curve paths and adds them to the drawing. When the line's
 * tracer is paused, routeAll groups the tracer's segments, smooths tangents across the groups and
 * fits each one. Each fitted path then goes to applyBranch, which records undo, adds the path,
 * snaps its two ends through joinEnds and posts a creation event. Otherwise buildStraight fits
 * every segment into one helper path. init must run before events arrive, and attach sets the host
 * used for undo and posting.
 */
package app.layout;

import android.graphics.Rect;

import com.alsatro.Workspace;

import debug.DebugDraw;
import app.events.EventManager;
import app.events.RawLineCreateEvent;
import app.events.ShapeCreateEvent;
import app.events.ShapeUpdateEvent;
import app.handlers.ContactBase;
import app.shape.BaseShape;
import app.shape.RawLine;
import app.shape.SegmentPath;
import app.shape2.ShapeLinker;
import app.shape2.ShapeLinker2;
import app.shape2.ShapeTracker;
import app.shape2.SimpleComposite;
import app.snap3.ControlPoint;
import app.snap3.LineAdjustment;
import app.snap3.PointSnapper;
import app.snap3.ProximityFilter;
import app.snap3.SnapManager;
import app.undo.DrawShapeAction;
import app.undo.RawDrawAction;
import curves.BezierCurve;
import curves.PathFitter;
import curves.PointGroup;
import curves.TangentEstimator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PathRouter extends ContactBase {
    private SnapManager nodes;
    private ShapeLinker2 edges;
    private PointSnapper spacing;
    private EventManager host;

    public PathRouter(Workspace _target) {
        super(_target);
    }

    /**
     * Snaps the path's last end point and then its first start point to nearby shapes, deforming
     * the path to follow each snap, then refits linked bodies if anything moved. A target inside
     * the same path is passed to the deform call; any other target joins the neighbour set that is
     * relinked afterwards. Nothing happens when the path has no bounds.
     */
    private void joinEnds(SegmentPath _path, RawLine _line, List _members) {
        int first = ((Segment) _members.get(0)).startIndex;
        int last_idx = _members.size() - 1;
        int last = ((Segment) _members.get(last_idx)).endIndex;
        List segments = _path.segments;
        Rect bounds = _path.getBounds();
        if (bounds == null) {
            return;
        }
        // Integer average of the bounds' sides
        float dim = (bounds.width() + bounds.height()) / 2;
        // The range is a quarter of the larger of the bounds' average side and four scaled widths,
        // so it is never below one scaled width. For example, bounds 40 by 20 with width 5 give
        // max(30, 20) / 4 = 7.5, and each end is further capped by the width estimated at its raw
        // index.
        float target_width = Math.max(dim, 4 * _line.getListener().getScaledWidth()) / 4;
        float last_width = Math.min(target_width, _line.getListener().estimateWidth(last));
        float first_width = Math.min(target_width, _line.getListener().estimateWidth(first));

        // Filter over the path's own segments
        float lockRange = _line.getListener().getScaledWidth();
        ProximityFilter lock = new ProximityFilter(new ArrayList(_path.segments), false, lockRange);

        // Local state
        boolean adjusted = false;
        LineAdjustment solver = new LineAdjustment();
        ShapeLinker local = new ShapeLinker();
        HashSet _neighbors = new HashSet(_path.segments);
        // The path's segments are linked into local before snapping, so the final canvas update
        // covers them even when no snap applies.
        edges.linkShapesSimple(local, null, _neighbors, true, false);
        for (BezierCurve lid : (List<BezierCurve>) _path.segments) {
            solver.addLine(lid);
        }

        // Snap the end point of the last segment
        BezierCurve handle_segment = null;
        ControlPoint handle = ((BezierCurve) segments.get(segments.size() - 1)).splitLink.end;
        BaseShape _join = nodes.lookForAndApplySnapShapes(
                handle, last_width, true, lock);

        if (_join != null) {
            if (_join.container == _path) {
                handle_segment = (BezierCurve) _join;
            } else {
                _neighbors.add(_join);
            }

            List<BezierCurve> _prev = _path.deformFromEnd(handle.position, handle_segment);
            for (BezierCurve id : _prev) {
                id.splitLink.recalculate();
                this.workspace.updateShapeNotify(id, true, false);
            }
            adjusted = true;
        }

        // Snap the start point of the first segment
        handle_segment = null;
        // The start is snapped after the end's deform, so it sees a path that may already have
        // changed at its far end.
        handle = ((BezierCurve) segments.get(0)).splitLink.start;

        _join = nodes.lookForAndApplySnapShapes(
                handle, first_width, true, lock);

        if (_join != null) {
            if (_join.container == _path) {
                handle_segment = (BezierCurve) _join;
            } else {
                _neighbors.add(_join);
            }

            handle.refreshAll();
            List<BezierCurve> _prev = _path.deformFromStart(handle.position, handle_segment);
            for (BezierCurve id : _prev) {
                id.splitLink.recalculate();
                this.workspace.updateShapeNotify(id, true, false);
            }
            adjusted = true;
        }

        // Split links are unlocked on every segment, whether or not a snap applied.
        for (BezierCurve uid : (List<BezierCurve>) _path.segments) {
            uid.splitLink.setLocked(false);
        }

        // Only a moved path gets its bounds recomputed and a body refit, whose solver goes into
        // the document's undo history; by now the neighbours include any outside snap targets.
        if (adjusted) {
            _path.touch();
            this.workspace.refresh();
            _path.recomputeBounds();

            ShapeLinker links = new ShapeLinker();
            ShapeTracker track = new ShapeTracker();
            SimpleComposite comp = edges.linkShapesSimple(links, track, _neighbors, true, false);
            solver.setSolver(track);
            solver.setAdjustListener(links);
            solver.onBodyChanged(comp);

            local.mergeFrom(links);
            this.host.getDocument().addAction(solver);
        }

        local.applyToCanvas(workspace, this.host);
    }

    /**
     * Used when the tracer is not paused: every segment is fitted into the fitter's single helper
     * path, which is added to the workspace and recorded as one raw-draw undo action.
     */
    private void buildStraight(RawLine _target) {
        ProfileTracer ppf = _target.getListener();
        PathFitter fitter = new PathFitter(_target, true, false);
        BlockVector path = fitter.shapeHelper;
        TangentSolver tangents = new TangentSolver(ppf);

        List _targets = _target.getListener().getSegments(false);
        for (Segment id : (List<Segment>) _targets) {
            fitter.fitSubpath(id);
        }

        workspace.addShape(path, false, true);
        RawDrawAction _print = new RawDrawAction(path);
        this.host.getDocument().addAction(_print);
        path.recomputeBounds();
    }

    /**
     * The undo action is recorded before the path is added and its ends snapped. Afterwards the
     * path's outer points become the action's selection, and a ShapeCreateEvent flagged as changed
     * reports the path with its source segments.
     */
    private void applyBranch(SegmentPath _nativePath, List _segments, RawLine raw) {
        _nativePath.attachSegmentHandles();
        DrawShapeAction print = new DrawShapeAction(_nativePath, raw);
        this.host.getDocument().addAction(print);

        workspace.addShape(_nativePath, true, true);
        joinEnds(_nativePath, raw, _segments);

        HashSet selected = new HashSet();
        selected.add(_nativePath.getSegment(0).getLabel().start);
        selected.add(_nativePath.getLastSegment().getLabel().end);
        print.setSelectedShapes(selected);

        this.workspace.addRecent(_nativePath);
        _nativePath.touch();
        ShapeUpdateEvent invalid = new ShapeCreateEvent(_nativePath, raw, _segments);
        invalid.changed = true;
        this.host.post(invalid);
        _nativePath.recomputeBounds();
    }

    @Override
    public void onRawLineCreateEvent(RawLineCreateEvent event) {
        boolean paused = event.shape2.getListener().paused;
        RawLine _target = event.shape2;
        if (paused) {
            routeAll(_target);
        } else {
            buildStraight(_target);
        }
    }

    public void init() {
        this.nodes = workspace.getCache();
        this.edges = workspace.getScheduler().getLinker();
        this.spacing = workspace.getScheduler().getDragger();
    }

    /**
     * Returns null when the tracer has no active segments; otherwise returns the paths that went
     * through applyBranch. Samples are computed for every group before TangentEstimator smooths
     * tangents across the groups, and only then is each group fitted.
     */
    public ArrayList routeAll(RawLine raw) {
        ProfileTracer ppf = raw.getListener();
        int length = ppf.countActive();
        boolean structure = length != 0;
        if (!structure) {
            return null;
        }

        PathFitter fitter = new PathFitter(raw, false, structure);
        fitter.secondaryTarget = null;

        // Debug
        List<Segment> segs = ppf.getSegments(false);
        for (Segment id : segs) {
            DebugDraw.instance().drawPoint(3.0F, 0xFF00FF00, id.startPoint());
        }

        // PointGroup groups the segments using π/4 (45 degrees).
        List<PointGroup> grouped = PointGroup.groupSegments(ppf.getSegments(false), Math.PI / 4);
        for (PointGroup group : grouped) {
            group.computeSamples();
        }
        new TangentEstimator(grouped, raw).smoothTangents();

        for (PointGroup group : grouped) {
            fitter.fitGroup(group);
        }

        ArrayList  mods = new ArrayList();
        // If fitting produced no paths, the tracer's own builder path is applied with all its
        // segments, which are then marked finished.
        if (!fitter.cache.isEmpty()) {
            for (SegmentPath _nativePath : (Set<SegmentPath>) fitter.cache.keySet()) {
                List _segments = (List) fitter.cache.get(_nativePath);
                applyBranch(_nativePath, _segments, raw);
                mods.add(_nativePath);
            }
        } else if (structure) {
            // Nothing was fitted: use the tracer's own path
            mods.add(ppf.builder);
            applyBranch(ppf.builder, ppf.getSegments(false), raw);
            List<Segment> _targets = ppf.getSegments(false);
            for (Segment id : _targets) {
                id.markFinished();
            }
        } else {
            return null;
        }

        return mods;


    }

    /**
     * Registers the handler and stores the manager, whose document receives this class's undo
     * actions.
     */
    public void attach(EventManager events) {
        events.registerProcessor(this, "whatever");
        this.host = events;
    }
}
