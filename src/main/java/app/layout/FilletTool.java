/*
 * Finds corners in a newly drawn raw line and rebuilds each one as two locked straight legs that
 * meet at a shared point lined up with an existing arc. When a RawLineCreateEvent arrives for a
 * paused tracer, processTrack walks the tracer's segment groups. Two-segment groups go to
 * processPair, which searches nearby line and curve shapes; longer groups go to trySpan, which
 * builds arcs from neighbouring segments of the same group. Both rank arcs with scanPairs, check
 * them with makeCandidate and lay out the legs in buildCurves, which first tries to copy an
 * earlier equal-leg corner from pendingCandidates. register must run before any event arrives,
 * because undo actions go through eventBus.
 */
package app.layout;

import geometry.Arc;
import geometry.CrashLog;
import geometry.GeometryUtil;
import geometry.LineMath;

import app.handlers.ContactBase;
import app.snap2.SnapCandidateFinder;
import app.snap3.BaseLine;
import app.snap3.ControlLine;
import app.snap3.ControlPoint;
import app.snap3.LineAdjustment;
import app.snap3.PointValidator;
import app.snap3.SnapManager;
import app.undo.DrawShapeAction;
import app.events.EventManager;
import app.events.RawLineCreateEvent;
import app.events.RawLineUpdateEvent;
import app.shape.BaseShape;
import app.shape.GraphShape;
import app.shape.LineShape;
import app.shape.RawLine;
import app.shape.SegmentPath;
import app.shape.Vec2;
import app.shape2.ShapeLinker;
import app.shape2.ShapeLinker2;
import app.shape2.ShapeTracker;
import curves.BezierCurve;

import com.alsatro.Workspace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class FilletTool extends ContactBase {

    /**
     * Holds every candidate that reached tryExistingPattern with a span, so later corners can
     * reuse the geometry of an earlier equal-leg corner; the list only grows.
     */
    private LinkedList pendingCandidates;
    private ShapeLinker2 solver;
    SnapCandidateFinder overlay;
    private HashMap fragmentsByEntry;
    private SnapManager layers;
    private EventManager eventBus;

    public FilletTool(Workspace workspace) {
        super(workspace);
        this.pendingCandidates = new LinkedList();
        this.overlay = new SnapCandidateFinder(workspace);
        this.fragmentsByEntry = new HashMap();
    }

    /**
     * Starts at the arc's start (back) or end and takes the arc's direction there turned by pi,
     * then places points at distance bulge, rotated by minus and plus radius radians. Index 2 is
     * the anchor object itself, not a copy. Example: an arc ending at (0,0) heading at angle 0,
     * with bulge 10 and radius pi/4, gives result[0] near (-7.07, 7.07) and result[1] near (-7.07,
     * -7.07).
     */
    private Vec2[] arcEndpoints(double bulge, double radius, Arc alpha, boolean back) {
        Vec2 anchor;
        double baseAngle;
        if (back) {
            anchor = alpha.start;
            baseAngle = alpha.startAngle()
                    + 3.141592653589793;
        } else {
            anchor = alpha.end;
            baseAngle = alpha.endAngle()
                    + 3.141592653589793;
        }
        Vec2[]
                result = new Vec2[3];
        result[0] = new Vec2();
        result[0].x = (float) (anchor.x + bulge * Math.cos(baseAngle - radius));
        result[0].y = (float) (anchor.y + bulge * Math.sin(baseAngle - radius));
        result[1] = new Vec2();
        result[1].x = (float) (anchor.x + bulge * Math.cos(baseAngle + radius));
        result[1].y = (float) (anchor.y + bulge * Math.sin(baseAngle + radius));
        result[2] = anchor;
        return result;
    }

    /**
     * Feeds makeCandidate's output back in: angles[0] is the averaged leg length and radius is the
     * mean angle between each leg and the turned arc direction. Returns null when the candidate
     * has no span or no lengths.
     */
    private Vec2[] arcEndpointsFor(Candidate prev) {
        Arc beta;
        double[] ray;
        if ((beta = prev.span) == null) {
            return null;
        }
        if ((ray = prev.angles) == null) {
            return null;
        }
        return arcEndpoints(ray[0], prev.radius, beta, prev.reversed);
    }

    /**
     * Returns an empty list when buildCurves fails, and then nothing is recorded. Otherwise the
     * legs are recorded as one DrawShapeAction and added to the workspace. When the anchor is a
     * graph shape, the legs are also linked with it so they move together.
     */
    private List buildSegments(RawLine parent, Candidate arg) {
        LineAdjustment
                job = parent.getListener().fitter;
        List shapes = buildCurves(parent, arg, job);
        if (shapes == null) {
            return Collections.emptyList();
        }
        List
                paths = new ArrayList(shapes);
        DrawShapeAction
                change = new DrawShapeAction(paths, parent);
        eventBus.getDocument().addAction(change);
        for (LineShape
                update : (List<LineShape>) shapes) {
            workspace.addShape(update, false, true);
        }
        if (!(arg.anchor instanceof GraphShape)) {
            CrashLog.logStack(getClass().getSimpleName(), "body is not a line weird");
        } else {
            // The head leg's end is the corner it shares with the tail (merged in buildCurves), so
            // this connection ties the corner to the anchor's label.
            List
                    graph = new ArrayList(shapes);
            ((LineShape)
                    shapes.get(0)).connector.end.connect(arg.anchor.getLabel(), null);
            ShapeLinker2
                    solver = workspace.getScheduler().getLinker();
            ShapeLinker
                    handlers = new ShapeLinker();
            graph.add(arg.anchor);
            ShapeTracker
                    transform = new ShapeTracker();
            solver.linkShapesSimple(handlers, transform, graph, true, false);
            job.setSolver(transform);
            job.setAdjustListener(handlers);
            handlers.applyToCanvas(workspace, eventBus);
        }
        // The adjustment job is recorded after the draw action, even when no linking took place.
        eventBus.getDocument().addAction(job);
        return paths;
    }

    /**
     * Returns null unless the two segments form a corner that arc adv can anchor. Each leg
     * direction is flipped so it points away from the joint, and the turned arc direction must lie
     * between the legs, which shows as a1 and angle2 having the same sign. Example: legs at 0 and
     * pi/2 with angle1 at pi/4 give a1 = angle2 = pi/4, so delta = pi/4.
     */
    private Candidate makeCandidate(List<Segment> recs, RawLine listener, Arc adv, boolean shift, boolean strict) {
        int count;
        int pivot;
        double[]
                gaps,
                angles;
        double d2;
        double whole;
        Candidate result;
        double
                a1,
                angle1,
                angle2;
        Arc arc1,
                arc2;
        // shift selects which end of adv touches the corner: its start when true, its end when
        // false.
        angle1 = (shift ? adv.startAngle() : adv.endAngle()) + 3.141592653589793;
        arc1 = new Arc(recs.get(0).startPointOn(listener), recs.get(0).endPointOn(listener));
        arc2 = new Arc(recs.get(1).startPointOn(listener), recs.get(1).endPointOn(listener));
        Vec2
                jointPoint = LineMath.intersectPoint(arc1, arc2);
        if (jointPoint == null) {
            return null;
        }
        angles = LineMath.startAngles(recs, listener);
        gaps = LineMath.segmentLengths(recs, listener);
        // pivot becomes the index of whichever end of the first segment lies nearer the joint.
        pivot = recs.get(0).getStartIndex();
        if (jointPoint.distanceTo(new Vec2(arc1.end)) < jointPoint.distanceTo(new Vec2(arc1.start))) {
            angles[0] += 3.141592653589793;
            pivot = recs.get(0).getEndIndex();
        }
        if (jointPoint.distanceTo(new Vec2(arc2.end)) < jointPoint.distanceTo(new Vec2(arc2.start))) {
            angles[1] += 3.141592653589793;
        }
        a1 = GeometryUtil.wrapAngle(angles[1] - angle1);
        angle2
                = GeometryUtil.wrapAngle(angle1 - angles[0]);
        double delta = (a1 + angle2) / 2.0;
        if (!GeometryUtil.haveSameSign(a1, angle2)) {
            return null;
        }
        d2 = gaps[0];
        // both legs must have roughly the same length
        boolean
                allTiny = Math.abs(gaps[1] - d2) < 0.5 * d2;
        if (!allTiny) {
            return null;
        }
        // Both lengths become one mean weighted toward the second leg. Lengths 10 and 13 pass the
        // check (3 < 5) and become (10 + 26) / 3 = 12.
        gaps[1] = (gaps[0] = (gaps[0] + gaps[1] * 2.0) / 3.0);
        // whole is a length limit. It grows by small factors for a sharp corner (delta under
        // pi/3), for a reversed first segment and for a visible first segment, and once more when
        // both of the last two hold.
        if (allTiny) {
            whole = 53.0;
        } else {
            whole = 50.0;
        }
        if (delta < 1.0471975511965976) {
            whole *= 1.06;
        }
        if (recs.get(0).reversed) {
            whole *= 1.03;
            count = 1;
        } else {
            count = 0;
        }
        if (recs.get(0).visible) {
            whole *= 1.03;
            count++;
        }
        if (count > 1) {
            whole *= 1.06;
        }
        // unless strict, every segment must be short or thin
        boolean
                outcome = true;
        if (!strict) {
            int j = 0;
            while (j < recs.size()) {
                int idx = recs.get(j).startIndex;
                Segment s = recs.get(j);
                if (!(s.offsetX < whole)
                        && !(s.offsetY < listener.getListener().getScaledWidth())) {
                    outcome = false;
                    break;
                }
                j++;
            }
        }
        // Only a visible line yields a candidate; the joint and its index are stored on the
        // candidate.
        if (listener.visible && outcome) {
            result = new Candidate(gaps, delta, recs);
            result.intersection = jointPoint;
            result.intersectionIndex = pivot;
        } else {
            result = null;
        }
        return result;
    }

    // Picks the arc whose direction best continues the bisector of the two segments.
    private void scanPairs(BestMatch match, Set<Arc> blocked, List<Segment> adv, RawLine otherOpt, double limMid, boolean directional) {
        Arc f1;
        Arc f2;
        f1 = new Arc(adv.get(0).startPointOn(otherOpt), adv.get(0).endPointOn(otherOpt));
        f2 = new Arc(adv.get(1).startPointOn(otherOpt), adv.get(1).endPointOn(otherOpt));
        Vec2 start = LineMath.intersectPoint(f1, f2);
        if (start == null) {
            return;
        }
        double[] lengths = LineMath.segmentLengths(adv, otherOpt);
        double[] endpoints = LineMath.startAngles(adv, otherOpt);
        // Leg directions are flipped so they point away from the joint, as in makeCandidate.
        if (start.distanceTo(new Vec2(f1.end)) < start.distanceTo(new Vec2(f1.start))) {
            endpoints[0] += 3.141592653589793;
        }
        if (start.distanceTo(new Vec2(f2.end)) < start.distanceTo(new Vec2(f2.start))) {
            endpoints[1] += 3.141592653589793;
        }
        // bound is the bisector of the legs, and threshold is three quarters of the half-angle
        // between them. Legs at 0 and pi/2 give bound pi/4 and threshold 3pi/16.
        double bound = GeometryUtil.wrapAngle(endpoints[0] - endpoints[1]) / 2.0 + endpoints[1];
        double maxWidth = Math.max(lengths[0], lengths[1]);
        double threshold = Math.abs(GeometryUtil.wrapAngle(bound - endpoints[1])) * 3.0 / 4.0;
        double wm = Math.max(lengths[0], lengths[1]) * 3.0 / 4.0;
        // Arcs shorter than the longer leg are skipped. An arc is tried when its start lies within
        // wm of the joint, or, only when directional is set, when its end does; cfg records which
        // end matched.
        for (Arc mid : blocked) {
            if (mid.length() < maxWidth) {
                continue;
            }
            double max1 = GeometryUtil.distance(start, mid.start);
            double fit3 = 1.0 * wm;
            boolean hit;
            boolean cfg;
            if (max1 < fit3) {
                hit = true;
                cfg = true;
            } else {
                hit = directional && GeometryUtil.distance(start, mid.end) < fit3;
                cfg = false;
            }
            if (hit) {
                // The matched end's direction, turned by pi, is compared with the bisector. The
                // smallest deviation under threshold wins through BestMatch.
                double mfgMid = GeometryUtil.wrapAngle((cfg
                                ? mid.startAngle()
                                : mid.endAngle())
                        + 3.141592653589793 - bound);
                if (Math.abs(mfgMid) < threshold) {
                    match.offer(Math.abs(mfgMid), mid, cfg);
                }
            }
        }
    }

    /**
     * Turns a candidate into two leg shapes whose shared corner is a single control point. Each of
     * the three points gets an adjuster that allows the tracer's local offset plus two stroke
     * widths. The geometry comes from tryExistingPattern when an earlier corner matches, otherwise
     * from arcEndpointsFor; if any of the three fits fails, the method returns null. On success
     * the shapes are stored in arg.segments so later corners can use them as a template.
     */
    private List buildCurves(RawLine host, Candidate arg, LineAdjustment job) {
        LinkedList shapes;
        shapes = new LinkedList();
        if (arg.nodes == null) {
            return null;
        }
        ProfileTracer proxy;
        proxy = host.getListener();
        float width = proxy.getScaledWidth();
        Vec2[] endpoints;
        if ((endpoints = arcEndpointsFor(arg)) == null) {
            return null;
        }
        LineShape head = newNode(host, (Segment) arg.nodes.get(0), false, false);
        LineShape tail = newNode(host, (Segment) arg.nodes.get(1), false, false);
        shapes.add(head);
        shapes.add(tail);
        ControlLine c1;
        ControlLine c2;
        c1 = head.connector;
        c2 = tail.connector;
        // The tail's start is merged into the head's end, so the corner is one point and only
        // c1.end gets an adjuster for it.
        c1.end.mergeFrom(c2.start);
        c1.start.createAdjuster(workspace, width);
        c1.end.createAdjuster(workspace, width);
        c2.end.createAdjuster(workspace, width);
        PointValidator validA = c1.start.getAdjuster();
        float jitterA = ControlPoint.scaledOffset(proxy, ((Segment) arg.nodes.get(0)).getStartIndex(), 2);
        validA.setMaxDeviation(jitterA + 2.0F * width);
        PointValidator validShared = c1.end.getAdjuster();
        float jitterShared = ControlPoint.scaledOffset(proxy, ((Segment) arg.nodes.get(0)).getEndIndex(), 2);
        validShared.setMaxDeviation(jitterShared + 2.0F * width);
        float driftB = ControlPoint.scaledOffset(proxy, ((Segment) arg.nodes.get(1)).getEndIndex(), 2);
        c2.end.getAdjuster().setMaxDeviation(driftB + 2.0F * width);
        job.addLine(head);
        job.addLine(tail);
        if (!tryExistingPattern(c1, c2, arg)) {
            ControlPoint.Handle solA;
            ControlPoint.Handle solB;
            ControlPoint.Handle solD;
            // Points are fitted in the order leg start, corner, tail end, which matches indexes 0,
            // 2 and 1 of arcEndpoints. None of them is applied unless all three fit.
            solA = c1.start.fitPoint(endpoints[0]);
            solB = c1.end.fitPoint(endpoints[2]);
            solD = c2.end.fitPoint(endpoints[1]);
            if (solA == null || solB == null || solD == null) {
                return null;
            } else {
                solA.applyToPoint();
                solB.applyToPoint();
                solD.applyToPoint();
            }
        }
        // Once the legs exist, the source segments take the tracer's builder as metrics and are
        // marked finished.
        for (Segment next : (List<Segment>) arg.nodes) {
            next.metrics = host.getListener().builder;
            next.markFinished();
        }
        c1.updateCurve();
        c2.updateCurve();
        c1.setLocked(true);
        c2.setLocked(true);
        arg.segments = shapes;
        return shapes;
    }

    /**
     * Creates a leg from the segment's start and end points on the parent line, then touches it
     * and computes its bounds.
     */
    private LineShape newNode(RawLine parent, Segment seg, boolean strict, boolean reverse) {
        LineShape next = new LineShape(seg.startPointOn(parent),
                seg.endPointOn(parent),
                seg, parent);
        next.touch();
        next.recomputeBounds();
        return next;
    }

    /**
     * Counts differences larger than 11pi/12 (165 degrees), that is, near reversals of direction;
     * trySpan rejects a group with more than three.
     */
    private int countLargeAngles(double[] diffs) {
        int count = 0;
        int i = 0;
        while (i < diffs.length) {
            if (Math.abs(diffs[i]) > 2.8797932657906435) {
                count++;
            }
            i++;
        }
        return count;
    }

    // Reuses the shape of an earlier corner whose two legs have equal length.
    private boolean tryExistingPattern(BaseLine radius, BaseLine ref, Candidate arg1) {
        Arc beta;
        // Without a span nothing is recorded. Otherwise arg1 is appended once, whether or not a
        // template fits. Its segments are set later by buildCurves, so a candidate whose build
        // fails keeps null segments and is skipped as a template.
        if ((beta = arg1.span) == null) {
            return false;
        }
        for (Candidate mask : (LinkedList<Candidate>) pendingCandidates) {
            List pin = mask.segments;
            if (pin == null
                    || pin.size() != 2
                    || !((LineShape) mask.segments.get(0)).isIndexed()
                    || !((LineShape) mask.segments.get(1)).isIndexed()) {
                continue;
            }
            LineShape hub = (LineShape) mask.segments.get(0);
            LineShape center = (LineShape) mask.segments.get(1);
            double hubLength = ((LineShape) mask.segments.get(0)).getLength();
            double centerLength = ((LineShape) mask.segments.get(1)).getLength();
            // The legs may differ by at most a twentieth of their summed length. 100 and 108 pass
            // (8 is under 10.4); 100 and 112 fail (12 is over 10.6).
            if (Math.abs(hubLength - centerLength) > (centerLength + hubLength) / 20.0) {
                continue;
            }
            Vec2 meet = LineMath.intersectSegments(hub.getStart(), hub.getStop(), center.getStart(), center.getStop());
            if (meet == null) {
                continue;
            }
            double halfDiff = ((LineShape) mask.segments.get(0)).getAngle();
            double fullAngle = ((LineShape) mask.segments.get(1)).getAngle();
            if (meet.distanceTo(hub.getStop()) < meet.distanceTo(hub.getStart())) {
                halfDiff += 3.141592653589793;
            }
            if (meet.distanceTo(center.getStop()) < meet.distanceTo(center.getStart())) {
                fullAngle += 3.141592653589793;
            }
            // The template's hub length and half corner angle replace the candidate's own values,
            // placed at the current span's end.
            Vec2[] ends = arcEndpoints(hubLength, Math.abs(GeometryUtil.wrapAngle(halfDiff - fullAngle)) / 2.0, beta, arg1.reversed);
            if (ends == null) {
                continue;
            }
            // Only the first template whose three points all fit is used.
            ControlPoint.Handle solE = radius.start.fitPoint(ends[0]);
            ControlPoint.Handle solF = radius.end.fitPoint(ends[2]);
            ControlPoint.Handle solC = ref.end.fitPoint(ends[1]);
            if (solE != null && solF != null && solC != null) {
                solE.applyToPoint();
                solF.applyToPoint();
                solC.applyToPoint();
                pendingCandidates.add(arg1);
                return true;
            }
        }
        pendingCandidates.add(arg1);
        return false;
    }

    /**
     * Examines one end of a group of three or more segments: the front when shift is true,
     * otherwise the back. Segments a and b form the corner, and segments c and d, when present,
     * become candidate span arcs with the pair's mean chord length. visited maps each arc back to
     * its segment index. On success the legs are appended under the span segment in peakCache, and
     * the arc is stored in segmentCache.
     */
    private boolean trySpan(List<Segment> adv, RawLine listener, boolean shift, boolean strict) {
        int last = adv.size();
        HashMap
                visited;
        BestMatch match = new BestMatch();
        if (countLargeAngles(LineMath.wrappedDiffs(LineMath.startAngles(adv, listener))) > 3) {
            return false;
        }
        visited = new HashMap();
        // Example: with five segments and shift false, a to d are 4, 3, 2 and 1; with shift true
        // they are 0, 1, 2 and 3.
        int a = shift ? 0 : last - 1;
        int b = shift ? 1 : last - 2;
        int c = shift ? 2 : last - 3;
        int d = shift ? 3 : last - 4;
        float whole = (float) ((adv.get(a).chordLength(listener) + adv.get(b).chordLength(listener)) / 2.0);
        if (adv.get(b).count > 0) {
            Arc arc = new Arc(adv.get(c), listener, whole);
            if (!shift) {
                arc.reverse();
            }
            visited.put(arc, c);
        }
        // d needs a range check because a three-segment group has no fourth segment; c exists in
        // that case.
        if (d >= 0 && d < adv.size()) {
            Arc arc = new Arc(adv.get(d), listener, whole);
            if (!shift) {
                arc.reverse();
            }
            visited.put(arc, d);
        }
        // adv2 keeps a and b in list order whichever end is examined.
        List adv2 = adv.subList(Math.min(a, b), Math.max(a, b) + 1);
        scanPairs(match, visited.keySet(), adv2, listener, 2.0, false);
        if (match.match == null) {
            return false;
        }
        Candidate prev = makeCandidate(adv2, listener, match.match, match.reversed, strict);
        if (prev == null) {
            return false;
        }
        ProfileTracer otherOpt = listener.getListener();
        prev.span = match.match;
        prev.reversed = match.reversed;
        List peak = buildCurves(listener, prev, otherOpt.fitter);
        if (peak == null) {
            return false;
        }
        // When the span came from d, segment c lies between the corner and the span, so it is
        // finished with the corner's metrics as well.
        int lf = ((Integer) visited.get(match.match)).intValue();
        boolean closed = lf == d;
        if (closed) {
            Segment extCurve = adv.get(c);
            Segment miniSource = (Segment) adv2.get(0);
            extCurve.metrics = miniSource.metrics;
            extCurve.markFinished();
        }
        Segment junctionCurve =
                adv.get(((Integer) visited.get(match.match)).intValue());
        if (otherOpt.peakCache.containsKey(junctionCurve)) {
            List deadNodes = (List) otherOpt.peakCache.get(junctionCurve);
            deadNodes.addAll(peak);
        } else {
            otherOpt.peakCache.put(junctionCurve, peak);
        }
        // Arcs at the back were reversed when built; reversing again restores the segment's own
        // direction before caching.
        if (!shift) {
            match.match.reverse();
        }
        otherOpt.segmentCache.put(junctionCurve, match.match);

        return true;
    }

    /**
     * The joint is the first segment's end. Shapes within three scaled widths of it become arcs:
     * line shapes directly, and curves through their parent group with the pair's mean chord
     * length. scanPairs runs with directional set, so either end of a shape may touch the corner.
     * The winning shape becomes the anchor before buildSegments builds and records the legs.
     */
    private void processPair(List<Segment> adv, RawLine listener, boolean strict) {
        Vec2 start = listener.getPointAt(adv.get(0).endIndex);
        Collection<BaseShape> add = workspace.getSelector().queryPoint(start, listener.getListener().getScaledWidth() * 3.0F);
        BestMatch match = new BestMatch();
        HashMap<Arc, BaseShape> located = new HashMap<>();
        float z = (float) ((adv.get(0).chordLength(listener) + adv.get(1).chordLength(listener)) / 2.0);
        for (BaseShape h : add) {
            if (h instanceof LineShape) {
                located.put(new Arc((LineShape) h), h);
            }
            if (h instanceof BezierCurve) {
                SegmentPath origin = ((BezierCurve) h).parentGroup;
                located.put(new Arc(origin, z), h);
            }
        }
        scanPairs(match, located.keySet(), adv, listener, 1.0, true);
        if (match.match == null) {
            return;
        }
        Candidate prev = makeCandidate(adv, listener, match.match, match.reversed, strict);
        if (prev == null) {
            return;
        }
        prev.span = match.match;
        // located maps each arc to its source shape, so the anchor can be looked up from the span.
        prev.anchor = located.get(prev.span);
        prev.reversed = match.reversed;
        buildSegments(listener, prev);
    }

    @Override
    public void onRawLineCreateEvent(RawLineCreateEvent e) {
        // Only tracers marked paused are processed; events for other tracers are ignored.
        if (e.shape2.getListener().paused) {
            processTrack(e.shape2, false);
        }
    }

    public void bindServices() {
        solver = workspace.getScheduler().getLinker();
        layers = workspace.getCache();
    }

    /**
     * Two-segment groups go to processPair. Larger groups go to trySpan at the back, and then at
     * the front only when countActive exceeds two. Null, empty and single-segment groups are
     * skipped.
     */
    public void processTrack(RawLine item, boolean strict) {
        ProfileTracer start = item.getListener();
        for (ArrayList<Segment> adv : (List<ArrayList<Segment>>) start.groupSegments(false)) {
            if (adv != null && adv.size() == 2) {
                processPair(adv, item, strict);
                continue;
            }
            if (adv != null && adv.size() > 2) {
                trySpan(adv, item, false, strict);
                if (start.countActive() > 2) {
                    trySpan(adv, item, true, strict);
                }
            }
        }
    }

    /**
     * Must run before any event reaches the tool, because buildSegments records undo actions
     * through eventBus.
     */
    public void register(EventManager register) {
        register.registerProcessor(this, RawLineCreateEvent.EVENT_NAME);
        eventBus = register;
    }

    /**
     * Carries a corner from makeCandidate through buildCurves. angles holds the averaged leg
     * lengths, radius the mean angle delta, nodes the source segments, and segments the built leg
     * shapes once buildCurves succeeds.
     */
    class Candidate {
        double[] angles;
        double radius;
        Arc span;
        BaseShape anchor;
        boolean reversed;
        List nodes;
        List segments;
        Vec2 intersection = null;
        int intersectionIndex = -1;

        Candidate(double[] a, double r, List g) {

            this.angles = a;
            this.radius = r;
            this.nodes = g;
        }
    }

    /**
     * Keeps the lowest distance offered; on a tie the earlier arc stays, and match remains null
     * until some offer arrives.
     */
    class BestMatch {
        Arc match;
        double bestDistance = Double.MAX_VALUE;
        boolean reversed;

        boolean offer(double distance, Arc candidate, boolean rev) {
            if (distance < bestDistance) {
                bestDistance = distance;
                match = candidate;
                reversed = rev;
                return true;
            }
            return false;
        }
    }
}
