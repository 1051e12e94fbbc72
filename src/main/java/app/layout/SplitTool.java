/*
 * Detects a segment group that traces a circular arc and replaces it with an ArcShape.
 * processTrack passes each group's first and last point indexes to trySplit when the tracer is
 * monotonic or strict is set. trySplit checks the stroke's duration and length, the midpoint's
 * offset, and every point's distance from the fitted centre. buildBridge then creates the arc or
 * hands nearly closed ones to the circle helper, and splitEdge snaps the arc's ends, drags its
 * middle point along and relinks connected shapes. register and bindServices must both run first,
 * because eventBus, layers and solver are read during processing.
 */
package app.layout;

import app.handlers.ContactBase;
import app.shape.ArcShape;
import app.shape.RawLine;
import app.shape.SegmentPath;
import app.shape.Vec2;
import app.snap3.ControlPoint;
import app.snap3.LineAdjustment;
import app.snap3.SnapManager;
import app.slice.SliceOps;
import app.slice.SliceState;
import app.undo.DrawShapeAction;
import app.events.EventManager;
import app.events.RawLineCreateEvent;
import app.shape2.ShapeLinker;
import app.shape2.ShapeLinker2;
import app.shape2.ShapeTracker;
import curves.BezierCurve;

import com.alsatro.Workspace;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SplitTool extends ContactBase {
    private ShapeLinker2 solver;
    private SnapManager layers;
    private EventManager eventBus;
    private HashMap cache;

    public SplitTool(Workspace workspace) {
        super(workspace);

        this.cache = new HashMap();
    }

    /**
     * Each end may snap within the smaller of a quarter of the arc length and the tracer's
     * estimated width at that index; the middle point allows the mean of the two.
     */
    private void splitEdge(int startIdx, int endIdx, ArcShape path, RawLine listener) {
        ProfileTracer otherOpt = listener.getListener();
        SliceState label = (SliceState) path.getLabel();
        ControlPoint dv2 = label.start;
        ControlPoint dvi = label.end;
        ControlPoint mip = label.middle;
        float width = (float) path.getLength() / 4.0F;
        float hd1 = Math.min(width, listener.getListener().estimateWidth(endIdx));
        float hd2 = Math.min(width, listener.getListener().estimateWidth(startIdx));
        float radius = otherOpt.getScaledWidth();
        dv2.createAdjuster(workspace, radius);
        dvi.createAdjuster(workspace, radius);
        mip.createAdjuster(workspace, radius);
        dv2.getAdjuster().setMaxDeviation(hd2);
        dvi.getAdjuster().setMaxDeviation(hd1);
        mip.getAdjuster().setMaxDeviation((hd2 + hd1) / 2f);
        LineAdjustment job = new LineAdjustment();
        job.addLine(path);
        // Positions are cloned before snapping so the movement of each end can be measured
        // afterwards.
        Vec2 end = dvi.position.clone();
        Vec2 start = dv2.position.clone();
        layers.lookForSnap(dvi, hd1);
        layers.lookForSnap(dv2, hd2);
        // move the middle point by half of what the end points moved
        Vec2 middle = mip.position.clone();
        middle.addInPlace(dv2.position.minus(start).scale(0.5F));
        middle.addInPlace(dvi.position.minus(end).scale(0.5F));
        mip.moveTo(middle);
        // pi/8 is passed as the minimum angle for the slice operations.
        applyAll(label, 0.39269908169872414);
        label.refresh();
        for (BezierCurve curve : (ArrayList<BezierCurve>) path.segments) {
            curve.splitLink.setLocked(false);
        }
        workspace.updateShapeNotify(path, false, true);
        workspace.refresh();
        // Linking and the undoable adjustment job are added only when an end joined more than one
        // shape; otherwise job is discarded.
        if (dv2.constraintCount() > 1 || dvi.constraintCount() > 1) {
            AbstractCollection collection = new HashSet<>();
            collection.addAll(dv2.getBodies());
            collection.addAll(dvi.getBodies());
            ShapeLinker handlers = new ShapeLinker();
            ShapeTracker transform = new ShapeTracker();
            solver.linkShapesSimple(handlers, transform, collection, true, false);
            job.setSolver(transform);
            job.setAdjustListener(handlers);
            eventBus.getDocument().addAction(job);
            handlers.applyToCanvas(workspace, eventBus);
        }
    }

    /**
     * Returns true when the line from the midpoint of chord a–c to b makes more than 60 degrees
     * with the chord (|cos| under 0.5). A b directly above the midpoint passes; a b lying along
     * the chord direction fails.
     */
    private boolean isCollinear(Vec2 a, Vec2 b, Vec2 c) {
        Vec2 mid = a.midpoint(c);
        Vec2 offset = b.minus(mid).normalized();
        Vec2 chord = a.minus(c).normalized();
        return Math.abs(offset.dot(chord)) < 0.5;
    }

    /**
     * Rejects strokes shorter than 100 time units or four scaled widths, then fits a circle
     * through the start point, the point at half the length and the end point.
     */
    private boolean trySplit(RawLine listener, int startIndex, int endIndex, boolean strict) {
        double k1;
        float seg;
        Vec2 mip;
        ProfileTracer otherOpt = listener.getListener();
        float width2 = otherOpt.getScaledWidth();
        List points = listener.getPointList();
        seg = listener.getLengthAt(endIndex) - listener.getLengthAt(startIndex);
        if (listener.getTimeAt(endIndex) - listener.getTimeAt(startIndex) < 100.0F
                || seg < 4.0F * width2) {
            return false;
        }
        int idx1 = otherOpt.findIndexAtDistance(startIndex, seg / 2.0F, true);
        mip = (Vec2) points.get(idx1);
        if (!isCollinear((Vec2) points.get(startIndex), mip, (Vec2) points.get(endIndex))) {
            return false;
        }
        Vec2 intersection;
        if ((intersection = ArcShape.intersect((Vec2) points.get(startIndex),
                mip,
                (Vec2) points.get(endIndex))) == null) {
            return false;
        }
        // altDrift is the radius: the distance from the returned centre to the start point.
        double altDrift = intersection.distanceTo((Vec2) listener.getPointList().get(startIndex));
        // Example: seg = 64 widths gives sqrt(4) = 2; the value is clamped to [1, 3] and doubled
        // when strict.
        k1 = Math.min(3.0, Math.max(1.0, Math.sqrt(seg / (16.0F * width2))));
        if (strict) {
            k1 *= 2;
        }
        // every point between the ends must lie close to the circle
        double drift = Math.min(width2 * 2.0F * k1, altDrift / 2.0);
        // The allowed gap is min(2·width·k1, half the radius): width 1, k1 2 and radius 20 give 4.
        // The end index itself is not checked.
        for (int i = startIndex; i < endIndex; i++) {
            if (!(Math.abs(((Vec2) listener.getPointList().get(i)).distanceTo(intersection) - altDrift) < drift)) {
                return false;
            }
        }
        if (buildBridge(startIndex, endIndex, idx1, intersection, listener) == null) {
            return false;
        }
        // On success every segment of the tracer, not just this group, is marked finished with the
        // builder as metrics.
        SegmentPath builder = listener.getListener().builder;
        for (Segment k : (List<Segment>) listener.getListener().getSegments(false)) {
            k.markFinished();
            k.metrics = builder;
        }
        return true;
    }

    /**
     * Gathers slice operations from both end points and sorts them by their natural order before
     * trying them.
     */
    private void applyAll(SliceState label, double minAngle) {
        LinkedList queue = new LinkedList();
        SliceOps.collect(label, minAngle, label.start, queue);
        SliceOps.collect(label, minAngle, label.end, queue);
        Collections.sort(queue);
        // apply the sorted candidates until one succeeds
        Iterator iterator = queue.iterator();
        while (iterator.hasNext() && !((SliceOps) iterator.next()).apply()) {
        }
    }

    /**
     * Builds an ArcShape through the start, middle and end points around the centre. Arcs under
     * pi/10, or arcs with no curve segments, give null.
     */
    private ArrayList buildBridge(int startIdx, int endIdx, int middleIdx, Vec2 intersection, RawLine listener) {
        ArcShape bridge = new ArcShape(((Vec2) listener.getPointList().get(startIdx)),
                ((Vec2) listener.getPointList().get(endIdx)),
                ((Vec2) listener.getPointList().get(middleIdx)),
                intersection);

        if (bridge.getArcAngle() < 0.3141592653589793) {
            return null;
        }

        if (bridge.segments.isEmpty()) {
            return null;
        }

        ArrayList result = new ArrayList();

        // nearly closed arcs are handed to the corner builder instead
        if (bridge.getArcAngle() > 5.969026041820607
                || (bridge.getArcAngle() > 4.71238898038469
                && bridge.getEndCopy().distanceTo(bridge.getStartCopy()) < listener.getListener().getScaledWidth() * 3.0F)) {
            // Applies to arcs over 1.9 pi, or over 1.5 pi with their ends within three scaled
            // widths. The circle is seeded with the centre, the radius vector to the start and its
            // perpendicular.
            Vec2 radial = bridge.getStart().minus(intersection);
            Vec2 tangent = bridge.getStart().minus(intersection).perpendicular();
            return workspace
                    .getScheduler()
                    .getCircleHelper()
                    .buildCircle(intersection, radial, tangent, listener);
        }

        // Otherwise the arc takes the line's style, is added and recorded for undo, and only then
        // has its ends snapped by splitEdge.
        bridge.setStyle(listener.getStyle());

        workspace.addShape(bridge, true, false);

        eventBus
                .getDocument().addAction(
                new DrawShapeAction(bridge, listener));
        splitEdge(startIdx, endIdx, bridge, listener);
        result.add(bridge);
        return result;
    }

    @Override
    public void onRawLineCreateEvent(RawLineCreateEvent e) {
        // Only tracers marked paused are processed.
        if (e.shape2.getListener().paused) {
            processTrack(e.shape2, false);
        }
    }

    public void bindServices() {
        layers = workspace.getCache();
        solver = workspace.getScheduler().getLinker();
    }

    /**
     * Each group is reduced to its first start index and last end index, so the whole group is
     * tested as one arc.
     */
    public void processTrack(RawLine item, boolean strict) {
        ProfileTracer start = item.getListener();
        for (ArrayList<Segment> info : (List<ArrayList<Segment>>) start.groupSegments(false)) {
            int idx1 = info.get(0).startIndex;

            int idx2 = info.get(info.size() - 1).endIndex;
            if (start.monotonic || strict) {
                trySplit(item, idx1, idx2, strict);
            }
        }
    }

    /**
     * Stores the event bus that buildBridge and splitEdge use for undo actions; call before
     * processing.
     */
    public void register(EventManager register) {
        register.registerProcessor(this, "whatever");
        eventBus = register;
    }
}
