/*
 * Turns segments of a freehand stroke into straight LineShape objects and snaps them to the
 * surrounding drawing. setup must run first to bind the event manager and undo queue, and
 * initServices to fetch the snapping and linking helpers from the workspace. A RawLineCreateEvent
 * on a paused tracer calls refresh, which passes each single-segment group to maybeRebuild.
 * Segments that pass its straightness limits go to buildGroup, which builds the line, links it
 * with cached peak shapes, records undo actions and calls attach to snap its ends and body.
 * refresh also stores the tracer's scaled width in zoom, which findNeighbor uses as a length
 * tolerance.
 */
package app.layout;

import app.events.ConnectionEvent;
import app.events.EventManager;
import app.events.RawLineCreateEvent;
import app.handlers.ContactBase;
import app.shape.BaseShape;
import app.shape.LineShape;
import app.shape.RawLine;
import app.shape.Vec2;
import app.snap3.AngleUtil;
import app.snap3.BodySnapper;
import app.snap3.ControlLine;
import app.snap3.ControlPoint;
import app.snap3.LineAdjustment;
import app.snap3.PointSnapper;
import app.snap3.SnapManager;
import app.shape2.ShapeLinker;
import app.shape2.ShapeLinker2;
import app.shape2.ShapeTracker;
import app.shape2.SimpleComposite;
import app.undo.DrawShapeAction;
import app.undo.UndoManager;
import com.alsatro.Workspace;
import geometry.Arc;
import geometry.GeometryUtil;
import geometry.TransformMatrix;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class StrokeSnapper extends ContactBase
{
    private SnapManager connector;
    private EventManager host;
    private PointSnapper clusterer;
    private ShapeLinker2 linker;
    boolean enabled = false;
    /**
     * Scaled stroke width copied by refresh; it holds the value of the stroke last refreshed.
     */
    private float zoom;
    private BodySnapper helper;
    /**
     * Undo history from the event manager's document; set in setup and used by buildGroup and
     * attach.
     */
    private UndoManager queue;
    private HashMap entryGroups = new HashMap();

    public StrokeSnapper(Workspace workspace)
    {
        super(workspace);
    }

    /**
     * Creates the line for one segment, groups it with every peak shape in the tracer's cache,
     * records a DrawShapeAction, snaps the line through attach and posts a ConnectionEvent;
     * returns the group.
     */
    private ArrayList buildGroup(RawLine line, Segment segment)
    {
        ProfileTracer tracer = line.getListener();
        segment.metrics = tracer.builder;
        int start = segment.getStartIndex();
        int stop = segment.getEndIndex();
        // A line that follows the stroke's last line starts where that line now ends, as snapping
        // may have turned or resized it since, so the next line joins it at its corner.
        ControlLine before = (ControlLine) tracer.lineEnds.remove(start);
        LineShape primary = this.newNode(line, before != null ? before.end.position : line.getPointAt(start),
                line.getPointAt(stop), segment, true, true);
        // Stores this line's connector under its end index so the next segment, which starts at
        // that index, begins at this line's current end; the remove above makes each entry serve
        // once.
        tracer.lineEnds.put(stop, primary.connector);
        ArrayList group = new ArrayList();
        group.add(primary);

        // Peaks of every segment in the cache are added, not only those of this segment.
        Iterator iterator = tracer.peakCache.values().iterator();
        while (iterator.hasNext())
        {
            List peaks = (List) iterator.next();
            group.addAll(peaks);
        }

        DrawShapeAction action = new DrawShapeAction(group, line);
        // A lone line needs no linking; with more shapes they are linked together, and the first
        // shape's container, set by the linking, is added to the action as well.
        if (group.size() > 1)
        {
            ShapeLinker record = new ShapeLinker();
            this.linker.linkShapesSimple(record, null, group, true, false);
            BaseShape parent = (BaseShape) ((BaseShape) group.get(0)).container;
            action.addShape(parent);
            record.applyToCanvas(workspace, host);
        }

        // The draw action is queued before snapping, so the actions attach queues follow it in the
        // undo history.
        this.queue.addAction(action);
        if (!this.attach(primary, line, segment))
        {
            return null;
        }
        else
        {
            ConnectionEvent event = new ConnectionEvent(primary, line, segment);
            // When a cached arc exists for this segment, the transform aligning it with the new
            // line moves this segment's peak shapes onto the line, and the first peak's connector
            // end joins the line's connector; the peak list for that segment must then be
            // non-empty.
            if (tracer.segmentCache.containsKey(segment))
            {
                Arc arc1 = new Arc(primary);
                Arc arc2 = (Arc) tracer.segmentCache.get(segment);
                TransformMatrix delta = arc2.alignTo(arc1);
                List peaks = (List) tracer.peakCache.get(segment);
                Iterator peakIterator = peaks.iterator();

                while (peakIterator.hasNext())
                {
                    LineShape child = (LineShape) peakIterator.next();
                    child.applyTransform(delta);
                    workspace.addShape(child, false, true);
                }

                ControlLine proxy = ((LineShape) peaks.get(0)).connector;
                proxy.end.connect(primary.connector, null);
            }

            this.host.post(event);
            return group;
        }
    }

    private LineShape newNode(RawLine line, Vec2 start, Vec2 end, Segment segment, boolean b1, boolean b2)
    {
        return new LineShape(start, end, segment, line);
    }

    /**
     * Returns true when findNeighbor has fitted the line beside a parallel neighbour; otherwise it
     * calls rotateGroup on the line's control line and its points with the stroke and
     * 0.2617993877991494 radians (π/12), and returns false.
     */
    private boolean connectOrWarn(LineShape base, RawLine line)
    {
        LineShape match = this.findNeighbor(base);
        if (match != null)
        {
            return true;
        }
        else
        {
            ControlLine window = base.getLabel();
            Set entries = window.getPoints();
            AngleUtil.rotateGroup(Collections.singleton(window), entries, line, 0.2617993877991494);
            return false;
        }
    }

    // Finds a nearly parallel line of similar length lying beside the given one and fits both ends of the given line next to it.
    private LineShape findNeighbor(LineShape base)
    {
        // Candidates are the shapes in the line's bounding box; the line itself is removed so it
        // cannot match itself.
        HashSet blockSet = this.workspace.getSelector().queryRect(base.getBounds(), false);
        if (blockSet == null)
        {
            return null;
        }
        else
        {
            blockSet.remove(base);
            if (blockSet.isEmpty())
            {
                return null;
            }
            else
            {
                LineShape selected = null;
                double headingTarget = base.getAngle();
                double magnitude = base.getLength();
                Vec2 offset = base.getStart().minus(base.getStop());
                Vec2 center = base.getStart().midpoint(base.getStop());
                double bestDiff = Double.MAX_VALUE;

                for (BaseShape item : (HashSet<BaseShape>) blockSet)
                {
                    if (item instanceof LineShape)
                    {
                        LineShape block = (LineShape) item;
                        // A candidate must differ in direction by at most π/5 and have a length
                        // equal within isApproxEqual's 0.2 and zoom × 3 tolerances.
                        double angleGap = Math.abs(GeometryUtil.normalizeAngle(block.getAngle() - headingTarget));
                        if (!(angleGap > 0.6283185307179586)
                                && GeometryUtil.isApproxEqual(block.getLength(), magnitude, 0.2, this.zoom * 3.0F))
                        {
                            // Length differences up to zoom cost nothing; only the rest counts in
                            // the score.
                            double widthGap = Math.abs(block.getLength() - magnitude);
                            widthGap = Math.max(widthGap - (double) this.zoom, 0.0);

                            // Measures how far the direction from this line's centre to the
                            // candidate's centre is from perpendicular to this line; 0 means the
                            // candidate lies straight beside it, and more than π/6 rejects it.
                            double blockCenterDist = Math.abs(block.getStart().midpoint(block.getStop()).minus(center).angleBetween(offset) - (Math.PI / 2));
                            if (!(blockCenterDist > 0.5235987755982988))
                            {
                                // Lower score wins, with each term scaled to about 0..1. Example:
                                // angle gap 0.1, base length 100, candidate length 104 and zoom 2
                                // (gap 2 over half-length 50 gives 0.04), centre offset 0.2: 0.064
                                // + 0.04 + 0.127 ≈ 0.23. An equal score replaces the best, so ties
                                // go to the later candidate.
                                double diff = angleGap / (Math.PI / 2) + Math.min(widthGap / (magnitude / 2.0), 1.0)
                                        + blockCenterDist / (Math.PI / 2);
                                if (!(diff > bestDiff))
                                {
                                    bestDiff = diff;
                                    selected = block;
                                }
                            }
                        }
                    }
                }

                if (selected == null)
                {
                    return null;
                }
                else
                {
                    // This line's centre is projected onto the neighbour's perpendicular through
                    // the neighbour's midpoint, and half the neighbour's direction vector is added
                    // and subtracted to get end targets level with the neighbour's start and stop.
                    Vec2 anchor = selected.getStart().midpoint(selected.getStop());
                    Vec2 bearing = selected.getStart().minus(selected.getStop());
                    Vec2 projected = center.minus(anchor).project(bearing.perpendicular()).add(anchor);
                    Vec2 dest = projected.add(bearing.scale(0.5F));
                    Vec2 altDest = projected.minus(bearing.scale(0.5F));
                    ControlPoint.Handle dragHandle = base.connector.start.fitPoint(dest);
                    ControlPoint.Handle altDragHandle = base.connector.end.fitPoint(altDest);
                    // Both handles must fit before either is applied, so a failed fit leaves the
                    // line unchanged and reports no neighbour.
                    if (dragHandle != null && altDragHandle != null)
                    {
                        dragHandle.applyToPoint();
                        altDragHandle.applyToPoint();
                        return selected;
                    }
                    else
                    {
                        return null;
                    }
                }
            }
        }
    }

    /**
     * Builds a line only for a visible stroke and a segment that is forced or passes a
     * straightness test; && binds tighter than ||, so the test is force, or offsetX below 30 (33
     * when tracer.cost is set) together with offsetZ below six widths, or offsetY below the width
     * limit.
     */
    private void maybeRebuild(List group, RawLine line, boolean force)
    {
        ProfileTracer tracer = line.getListener();
        Segment primary = (Segment) group.get(0);
        int metricsData = primary.startIndex;
        double arcMaxX = 30.0;
        if (tracer.cost)
        {
            arcMaxX = 33.0;
        }

        double arcWidthLimit = line.getListener().getScaledWidth();
        // The width limit is the smaller of the scaled width and a twentieth of the chord; e.g.
        // width 4 and chord 60 give 3, so without cost set a segment with offsetX 31, offsetZ 10
        // and offsetY 2.5 passes on offsetY alone.
        arcWidthLimit = Math.min(arcWidthLimit, primary.chordLength(line) / 20.0);

        double arcHeightLimit = line.getListener().getScaledWidth() * 6;
        boolean result;
        result = force ||
                primary.offsetX < arcMaxX && primary.offsetZ < arcHeightLimit ||
                primary.offsetY < arcWidthLimit;
        if (line.visible && result)
        {
            primary.markFinished();
            this.buildGroup(line, primary);
        }
    }

    /**
     * Sets deviation limits on both ends, registers the line with the tracer's fitter, and tries
     * end, start and body snaps. Without a snap it tries fitting beside a parallel neighbour. It
     * then links any bodies the fitter changed and, if nothing else connected, clusters the ends
     * with nearby points. Every path in the shown body returns true.
     */
    private boolean attach(LineShape lineShape, RawLine line, Segment segment)
    {
        ProfileTracer tracer = line.getListener();
        ControlLine controlLine = lineShape.getLabel();
        ControlPoint startAnchor = controlLine.getFirstNode();
        ControlPoint endAnchor = controlLine.getSecondNode();
        float scaledWidth = tracer.getScaledWidth();
        float arcLength = scaledWidth;
        startAnchor.createAdjuster(this.workspace, arcLength);
        endAnchor.createAdjuster(this.workspace, arcLength);
        int anchorIndex = 1;
        // Each end's allowed deviation comes from the tracer at that end's stroke index.
        startAnchor.getAdjuster().setMaxDeviation(ControlPoint.scaledOffset(tracer, segment.getStartIndex(), anchorIndex));
        endAnchor.getAdjuster().setMaxDeviation(ControlPoint.scaledOffset(tracer, segment.getEndIndex(), anchorIndex));
        LineAdjustment iterator = tracer.fitter;
        iterator.addLine(lineShape);
        // The snap radius at each end is a quarter of the line length capped by the estimated
        // stroke width at that end's index; a line of length 40 with width 6 at its end snaps
        // within 6 there. The end is tried before the start.
        float outerRadius = (float) lineShape.getLength() / 4;
        float startRadius = line.getListener().estimateWidth(segment.endIndex);
        float axisLength = Math.min(outerRadius, startRadius);
        float lengthCache = line.getListener().estimateWidth(segment.startIndex);
        float angle = Math.min(outerRadius, lengthCache);
        BaseShape neighbour = this.connector.lookForAndApplySnapShapes(endAnchor, axisLength, true);
        BaseShape offsetBuilder = this.connector.lookForAndApplySnapShapes(startAnchor, angle, true);
        boolean midBlocks = this.connector.lookForBodySnap(lineShape, tracer.getScaledWidth() * 2, tracer.getScaledWidth(), segment);
        boolean removedSegments = midBlocks || offsetBuilder != null || neighbour != null;
        // The line is added to the workspace only after its snaps were searched.
        this.workspace.addShape(lineShape, false, true);
        // After a snap, snaps among the neighbouring shapes are recomputed; without one, fitting
        // beside a parallel line also counts as connected.
        if (removedSegments)
        {
            HashSet neighbours = new HashSet();
            HashSet neighbourLinks = new HashSet();
            this.connector.collectNeighbours(controlLine, neighbours, neighbourLinks);
            this.connector.computeSnaps(neighbours, neighbourLinks, tracer.getScaledWidth());
        } else
        {
            boolean connected = this.connectOrWarn(lineShape, line);
            removedSegments |= connected;
        }

        if (!controlLine.isSatisfied())
        {
            controlLine.updateCurve();
            this.workspace.updateShapeNotify(lineShape, true, false);
        }

        HashSet blockGroup = new HashSet();
        // When the fitter moved something, the bodies at the line's points and this segment's
        // peaks are linked into one composite whose tracker and link record drive the fitter; the
        // fitter is queued for undo even when nothing needed linking.
        if (!iterator.allUnchanged())
        {
            Iterator peakCache = controlLine.getPoints().iterator();

            while (peakCache.hasNext())
            {
                ControlPoint blocks = (ControlPoint) peakCache.next();
                blockGroup.addAll(blocks.getBodies());
            }

            if (tracer.peakCache.containsKey(segment))
            {
                List peaks = (List) tracer.peakCache.get(segment);
                Iterator peakIterator = peaks.iterator();

                while (peakIterator.hasNext())
                {
                    LineShape peak = (LineShape) peakIterator.next();
                    blockGroup.add(peak);
                }
            }

            if (blockGroup.size() > 1)
            {
                ShapeLinker linkRecord = new ShapeLinker();
                ShapeTracker tracker = new ShapeTracker();
                SimpleComposite composite = this.linker.linkShapesSimple(linkRecord, tracker, blockGroup, true, false);
                iterator.setSolver(tracker);
                iterator.onBodyChanged(composite);
                iterator.setAdjustListener(linkRecord);
                linkRecord.applyToCanvas(this.workspace, this.host);
            }

            this.queue.addAction(iterator);
        }

        BaseShape root = lineShape.getRoot();
        // Only a line that neither snapped nor formed a group is clustered with nearby points,
        // within six scaled widths, including the workspace's recent shapes.
        if (blockGroup.size() <= 1 && !removedSegments)
        {
            AbstractCollection nearby = this.workspace.getSelector().queryRect(lineShape.getBounds(), true);
            nearby.addAll(this.workspace.drainRecent());
            this.clusterer.applySnap(lineShape.connector.getPoints(), root, nearby, 6 * tracer.getScaledWidth());
        }

        if (!controlLine.connected && !controlLine.isSatisfied())
        {
            controlLine.updateCurve();
        }

        this.workspace.updateShapeNotify(lineShape, true, false);
        // Links are cleared and the line's snap bodies locked last, after all snapping above has
        // used them.
        this.connector.clearLinks(Collections.singleton(controlLine));
        this.connector.lockSnapBodies(Collections.singleton(lineShape));
        return true;
    }

    @Override
    public void onRawLineCreateEvent(RawLineCreateEvent event)
    {
        RawLine guide = event.shape2;
        ProfileTracer tracer = guide.getListener();
        // Only paused tracers are refreshed, and without forcing.
        if (tracer.paused)
        {
            this.refresh(guide, false);
        }
    }

    /**
     * Must run before refresh: buildGroup and attach use the connector, linker and clusterer
     * fetched here.
     */
    public void initServices()
    {
        this.connector = this.workspace.getCache();
        this.linker = this.workspace.getScheduler().getLinker();
        this.clusterer = this.workspace.getScheduler().getDragger();
        this.helper = new BodySnapper(this.workspace);
    }

    /**
     * Passes each non-null group holding exactly one segment to maybeRebuild, with end as its
     * force flag; the nested loops end only when the iterator is exhausted.
     */
    public void refresh(RawLine line, boolean end)
    {
        ProfileTracer tracer = line.getListener();
        zoom = tracer.getScaledWidth();
        List groups = tracer.groupSegments(false);
        Iterator iterator = groups.iterator();

        while (true)
        {
            while (true)
            {
                List group;
                do
                {
                    do
                    {
                        if (!iterator.hasNext())
                        {
                            return;
                        }

                        group = (List) iterator.next();
                    } while (group == null);
                } while (group.size() != 1);

                this.maybeRebuild(group, line, end);
            }
        }
    }

    /**
     * Registers this handler with the manager and keeps the manager as host for posting events and
     * its document as the undo queue.
     */
    public void setup(EventManager manager)
    {
        manager.registerProcessor(this, "whatever");
        this.host = manager;
        this.queue = manager.getDocument();
    }
}
