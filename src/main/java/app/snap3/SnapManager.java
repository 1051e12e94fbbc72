/*
 * Finds and applies snaps for control points, lines and whole shapes, and builds the match sets
 * fed to an AngleConstraintSolver. computeSnaps runs five detectors over control lines and control
 * points: spacing of spans, aligned angles, near right angles, parallel pairs of equal span, and
 * matches to fixed neighbours or a quarter turn. It hands each TreeSet to the solver and then
 * applies the solver. The point, translation and body snap methods ask the SnapCandidateFinder
 * built in the constructor for candidates, drop NaN scores, sort by score and use the first usable
 * candidate. applyRectSnap instead moves selected points onto the line endpoints of a container
 * with the same size.
 */
package app.snap3;

import android.graphics.Rect;

import app.layout.Segment;
import app.shape.BaseShape;
import app.shape.GraphShape;
import app.shape.LineShape;
import app.shape.ShapeContainer;
import app.shape.Vec2;
import app.shape2.AreaUpdater;
import app.shape2.ShapeLinker2;
import app.snap2.SnapCandidateFinder;
import app.snap2.SnapConnector;
import com.alsatro.Workspace;
import geometry.CrashLog;
import geometry.GeometryUtil;
import geometry.ShapeGroupUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** Snapping of control points, lines and shapes, and detection of spacing,
    angle and length matches between control lines.
 */
public class SnapManager {

    public static boolean enabled = false;
    /** Finds snap candidates for control points and shapes **/
    private SnapCandidateFinder snapFinder;

    /**
     * Orders control lines by span. Equal spans compare as 0.
     */
    private Comparator shapeOrder = new Comparator() {
        public int compareSpans(ControlLine l, ControlLine m) {
            if (l.getSpan() > m.getSpan()) return 1;
            else if (l.getSpan() < m.getSpan()) return -1;
            else return 0;
        }

        @Override
        public int compare(Object l, Object m) {
            return compareSpans((ControlLine)l, (ControlLine)m);
        }
    };
    /**
     * Orders connections by angle, with the same tie handling as shapeOrder, so equal angles
     * compare as 0.
     */
    private Comparator angleOrder = new Comparator() {
        public int compareLengths(Connection l, Connection m) {
            if (l.getAngle() > m.getAngle()) return 1;
            else if (l.getAngle() < m.getAngle()) return -1;
            else return 0;
        }

        @Override
        public int compare(Object l, Object m) {
            return compareLengths((Connection)l, (Connection)m);
        }
    };

    private ShapeLinker2 snapper;
    /** For each source shape, copies its label onto the label of the mapped target shape **/
    public static void propagate(HashMap targets) {
        Set <BaseShape> sources = targets.keySet();
        for(BaseShape s : sources) {
            Connectable sl = s.getLabel();
            // A source shape without a label, or one whose target has no label, is skipped, so
            // some pairs in the map copy nothing.
            if (sl == null) { continue; }
            BaseShape targetShape = (BaseShape) targets.get(s);
            Connectable display = targetShape.getLabel();
            if (display == null) { continue; }
            display.copyFrom(sl, targets);
        }
    }
    private Workspace document;

    /**
     * The candidate finder is created once, with the same workspace, and every snap lookup below
     * reuses it.
     */
    public SnapManager(Workspace d) {
        document= d;
        snapFinder = new SnapCandidateFinder(d);
    }

    /**
     * Copies the list into an array and sorts it ascending by getAngle, so neighbouring entries
     * hold the closest angles; the list passed in keeps its order.
     */
    private Connection[] sortByAngle(List <Connection> lengthItems) {
        Connection [] sorted = new Connection[lengthItems.size()];
        lengthItems.toArray(sorted);
        Arrays.sort(sorted, angleOrder);
        return sorted;
    }
    
    /**
     * Same approach as sortByAngle, but ascending by getSpan, so adjacent lines have the closest
     * spans.
     */
    private ControlLine[] sortByPosition(Collection <ControlLine> shapeConstraints) {
        ControlLine [] target = new ControlLine[shapeConstraints.size()];
        shapeConstraints.toArray(target);
        Arrays.sort(target, shapeOrder);
        return target;
    }
    /** Collects snapshots of the control points of the shapes' labels,
        then splits those points off, keeping the collected labels **/
    private List <ControlPoint> collectSnapTargets(Set <BaseShape> objects, Set <Connectable> hints) {
        // A null hints set is replaced by a fresh set, so in that case the collected labels are
        // not visible to the caller.
        if (hints==null) hints = new HashSet();
        // A set, so a point shared by two labels is snapshotted and split off once only.
        HashSet <ControlPoint> snapped = new HashSet();
        for (BaseShape s: objects) {
            Connectable con = s.getLabel();
            if (con == null) continue;
            hints.add(con);
            Collection <ControlPoint> points = con.getPoints();
            snapped.addAll(points);
        }
        List l = new LinkedList();
        for (ControlPoint s : snapped) {
            l.add(s.snapshot());
        }
        // All snapshots are taken before the first splitOff runs, so none of them is taken after
        // another point has already been split off.
        for (ControlPoint s : snapped) {
            s.splitOff(hints);
        }
        return l;
    }
    // removes candidates whose distance is NaN
    public static void removeNaN(Collection <SnapConnector> items) {
        Iterator <SnapConnector> iter = items.iterator();
        // Removes through the iterator so the collection can change while it is walked; isNaN is
        // used because NaN never equals itself.
        while (iter.hasNext()) 
            if (Double.isNaN(iter.next().score)) iter.remove();
        
    }
    private List <Connection> gatherRanges(Collection <ControlPoint> collection) {
        ArrayList <Connection> targets= new ArrayList();
        // Concatenates each point's computeAngles list; a point that returns null adds nothing.
        for (ControlPoint s : collection) {
            List <Connection> r2 =  s.computeAngles();
            if (r2==null) continue;
            targets.addAll(r2);
        }
        return targets;
    }        
        
    /**
     * Recursively adds the start and end points of each LineShape in the container tree into one
     * shared set; other shape kinds add nothing.
     */
    private HashSet <ControlPoint> collectSides(BaseShape object, HashSet <ControlPoint> snapped) {
        if (snapped==null) snapped = new HashSet();
        if (object instanceof LineShape) {
            BaseLine source = ((LineShape)object).connector;
            snapped.add(source.start);
            snapped.add(source.end);
        } else if (object instanceof ShapeContainer) 
            for (BaseShape s : (Collection <BaseShape>) ((ShapeContainer)object).getChildren2()) {
                collectSides(s, snapped);
            }
        // Runs on the whole shared set at each recursion level, so points gathered by a nested
        // call are updated again when the outer call returns.
        for (ControlPoint c : snapped) { c.updatePosition(false); }
        return snapped;
    }
    /** Whether all graph items of the shape are line shapes and there are exactly numberNodes of them */
    private boolean hasOnlyStrokes(ShapeContainer shape, int numberNodes) {
        HashSet <GraphShape> items = new HashSet();
        AreaUpdater.collectFromShape(shape, items, null, false);
        for (GraphShape s : items) {
            if (!(s instanceof LineShape)) return false;
        }
        // Reached only when every item is a LineShape; for example, four line shapes with
        // numberNodes 4 give true, and with 3 give false.
        if (items.size() == numberNodes) return true;
        return false;
    }
    private TreeSet findParallelPairs(Collection collection, double threshold, float scale) {
        TreeSet matches = new TreeSet();
        double temp[] = new double[collection.size()];
        ArrayList <ControlLine> shapeCons = new ArrayList(collection);
        // Each unordered pair is checked once because j starts at i+1, so n lines give n(n-1)/2
        // checks; pairs where both lines are fixed are skipped.
        for (int i= 0; i < shapeCons.size(); i++) {
            int j = i+1;
            for (; j < shapeCons.size(); j++) {
                ControlLine c1 = shapeCons.get(i);
                ControlLine c2 = shapeCons.get(j);
                if (c1.fixed && c2.fixed) continue;
                // Spans must be approximately equal with factor 0.3 and the scale tolerance; then
                // the normalized difference of the two length() values must not exceed threshold,
                // and that difference becomes the pair's score.
                if (GeometryUtil.isApproxEqual(shapeCons.get(i).getSpan(),
                        shapeCons.get(j).getSpan(), 0.3, scale)) {
                    double dif = Math.abs(GeometryUtil.normalizeAngle(
                            shapeCons.get(i).length()- shapeCons.get(j).length()));
                    if (dif > threshold) continue;
                    matches.add(new ShapePairConstraint(c1, c2, dif));
                }
            }
        }
        return matches;
    }
    /** Finds angle matches for free lines at control points that are linked to fixed
     * connectables, and for free lines close to a quarter turn.
     */
    private TreeSet findCrossSnaps(Collection <ControlPoint> p1,
            Collection <ControlLine> p2,
            double angleThreshold, double distThreshold) {
        TreeSet <LengthConstraint> matches = new TreeSet();
        for (ControlPoint c : p1) {
            // Points holding more than two constraints are skipped entirely.
            if (c.constraintCount()>2) continue;
            HashSet <Connectable> fixedAtJunc = c.copyConstraints();
            for (Connectable f : fixedAtJunc) {
                if (!f.fixed) continue;// skip non fixed ones
                HashSet <ControlLine> lines = c.getLines();
                for (ControlLine cl : lines) {
                    // Only lines that end at c, are not f itself and are not fixed are compared
                    // with f's link points.
                    if (cl == f || !cl.isEndpoint(c)) continue;
                    if (cl.fixed) continue;
                    ControlPoint other = cl.getOppositeEnd(c);
                    if (other == null) continue;
                    Vec2 vecFromHere = other.position.minus(c.position);
                    Collection <Vec2> targets = f.getLinkPoints(c,cl);
                    if (targets == null || targets.isEmpty()) continue;
                    for (Vec2 t : targets) {
                        // Each link direction within distThreshold adds its own LengthConstraint
                        // aimed at that direction's angle, so one line can collect several
                        // candidates.
                        double dif = vecFromHere.angleBetween(t);
                        if (dif < distThreshold)
                            matches.add(new LengthConstraint(cl, t.angle(), dif));
                    }
                }
            }
        }
        for (ControlLine cl : p2) {
            if (cl.fixed) continue;
            double length = cl.length();
            // rightAngle is the offset from a quarter turn as normalizeQuarterTurn reports it; the
            // constraint targets length minus that offset and is scored by its absolute size.
            double rightAngle = GeometryUtil.normalizeQuarterTurn(length);
            if (Math.abs(rightAngle) < angleThreshold) {
                matches.add(new LengthConstraint(cl,
                        length-rightAngle, Math.abs(rightAngle)));
            }
        }
        return matches;
    }
    private TreeSet findPerpendicular(List <Connection> angleItems, double threshold) {
        TreeSet matches = new TreeSet();
        for (int i=0; i<angleItems.size(); i++) {
            if (angleItems.get(i).isBothFixed()) continue;
            // The distance from a right angle: an angle of 1.4 gives th = |1.4 - 1.5708| ≈ 0.171,
            // which is below the 0.349 threshold that computeSnaps passes, so the connection is
            // kept.
            double th = Math.abs((angleItems.get(i).getAngle()-Math.PI*0.5));
            if (Math.abs(th )< threshold)
                matches.add(new AngleConstraint(angleItems.get(i), th));
        }
        return matches;
    }

    private TreeSet findAlignedPairs(List <Connection> angleItems, double threshold) {
        TreeSet <AnglePair> matches = new TreeSet();
        Connection[] sorted = sortByAngle(angleItems);        
        // Only neighbours in angle order are compared, so n connections give at most n-1 pairs;
        // with zero or one connection the loop does not run.
        for (int i =0; i < sorted.length-1; i++) {
            if (sorted[i].isBothFixed() && sorted[i+1].isBothFixed()) continue;
            double angle = sorted[i].getAngle();
            double difference = Math.abs(GeometryUtil.wrapAngle(angle - sorted[i+1].getAngle()));
            if (difference< threshold)
                matches.add(new AnglePair(sorted[i],sorted[i+1],difference));
        }
        return matches;
    }
    private TreeSet findNearbyShapes(Collection <ControlLine> constraints, double threshold) {
        TreeSet <SpacingPair> matches = new TreeSet();
        ControlLine[] sorted = sortByPosition(constraints);
        for (int i=0; i< sorted.length-1; i++) {
            ControlLine c = sorted[i];
            if (c.fixed && sorted[i+1].fixed) continue;
            double span = c.getSpan();
            double spanDif = Math.abs(span-sorted[i+1].getSpan());
            // A pair needs a span difference below threshold and below half the smaller span. For
            // example, spans 10 and 13 with threshold 8 give 3, which is under both 8 and 5, so
            // they match. Spans 2 and 5 also give 3, but 3 is not below 1.
            if (spanDif < threshold && spanDif < sorted[i].getSpan()*0.5) {
                matches.add(new SpacingPair(sorted[i], sorted[i+1], spanDif));
            }
        }
        return matches;
    }
    /**
     * Matches each source point, relative to param, to the nearest remaining target point,
     * relative to cp, within the point's adjuster threshold. Matched targets are removed.
     * @param forward mapping from source to target
     * @return the summed distance, or NaN if a source point has no match
     */
    private double matchByDistance(List <ControlPoint> source, Vec2 param,
            List <ControlPoint> targets,Vec2 cp, HashMap forward) {
        double totalError = 0;
        for (ControlPoint s : source) {
            // The source point's origin is expressed relative to param, so it can be compared with
            // targets expressed relative to cp.
            Vec2 offset = s.origin.minus(param);
            float searchRadius = s.getAdjuster().distance;
            Iterator<ControlPoint> iter = targets.iterator();
            double selectDistance = Double.MAX_VALUE;
            int selectPoint = -1;
            // Targets are scanned in list order. Once a target inside the radius has been picked,
            // the first target outside the radius ends the scan, so with the position-sorted lists
            // from applyRectSnap the scan stops after the first run of in-range targets.
            for (int i=0; i<targets.size(); i++) {
                double difference = targets.get(i).position.minus(cp)
                        .distanceTo(offset);
                if (difference < searchRadius) {
                    if (difference<selectDistance) {
                        selectDistance = difference;
                        selectPoint = i;
                    }
                } else {
                    if (selectPoint!= -1) break;
                }
            }
            if (selectPoint == -1) {
                // One unmatched source point clears the whole mapping and returns NaN, so a
                // partial match is never reported.
                forward.clear();
                return Double.NaN;
            } else {
                // Stores the target's offset from cp carried over to param, which puts the
                // target's relative position around the selection's centre.
                forward.put(s, targets.get(selectPoint).position.minus(cp).addInPlace(param));
                totalError += selectDistance;
                // Removing the chosen target lets each target serve at most one source point.
                targets.remove(selectPoint);
            }
        }
        return totalError;
    }

    /** Translation snap for a selection of control points **/
    public SnapConnector translateSnap(float scale, Collection collection) {
        List <SnapConnector> snaps = new LinkedList();
        for (ControlPoint i : (Collection <ControlPoint>)collection) {
            List<SnapConnector> t = (snapFinder.findSnapPointsFor(i,scale, true));
            snaps.addAll(t);
        }
        // This check runs before NaN removal; if every candidate is NaN, the list is empty
        // afterwards and the loop below returns null.
        if (snaps.isEmpty()) return null;
        removeNaN(snaps);
        // A comparator that breaks its contract can make Collections.sort throw
        // IllegalArgumentException; here that is logged and the loop continues with the list as
        // the sort left it.
        try {
            Collections.sort(snaps, ScoredItem.BY_SCORE);
        } catch (IllegalArgumentException i) {
            CrashLog.logStack(getClass().getSimpleName(), "IllegalArgumentException: translateSnap");
        }
        for (SnapConnector s : snaps) {
            // move brings the candidate's connector onto its snap point, and every other selected
            // point is shifted by the same vector; the connector itself is skipped in this loop.
            Vec2 move = s.snapPoint.minus(s.connector.position);
            boolean snapAtStart = s.connectAtStart();
            if (snapAtStart) {
                for (ControlPoint p : (Collection<ControlPoint>) collection) {
                    if (p == s.connector) continue;
                    p.moveTo(p.position.add(move));
                }
                return s;
            }
            else continue;
        }
        return null;
    }
    /**
     * Adds every line that gatherConnected reaches from st with argument 10 to neighbours, and
     * adds its points to points; other connectables are ignored and neither set is cleared.
     */
    public void collectNeighbours(ControlLine st, HashSet <ControlLine> neighbours, 
            HashSet <ControlPoint> points) {
        HashSet <Connectable> connected = new HashSet();
        st.gatherConnected(10, connected);
        for (Connectable s: connected) {
            if (!(s instanceof ControlLine)) continue;
            ControlLine src = (ControlLine) s;
            neighbours.add(src);
            points.addAll(src.getPoints());
        }
    }
    public void computeSnaps(Collection a, Collection b, float scale) {
        // a holds control lines and b holds control points, as the detectors below cast them.
        AngleConstraintSolver st= new AngleConstraintSolver(a,b);
        TreeSet <SpacingPair> nearbyShapes = findNearbyShapes(a, 8.0f*scale);
        st.setLengthItems(nearbyShapes);
        List <Connection> ranges = gatherRanges(b);
        // The thresholds are compared with angle differences in radians: 0.3490658503988659 is 20
        // degrees, 0.5235987755982988 is 30 degrees and 0.17453292519943295 is 10 degrees.
        TreeSet <AnglePair> alignedPairs = findAlignedPairs(ranges, 0.3490658503988659);
        st.setAngleHintsB(alignedPairs);
        TreeSet <AngleConstraint> perpendicular = findPerpendicular(ranges, 0.3490658503988659);
        st.setNarrowAngles(perpendicular);
        TreeSet <ShapePairConstraint> matches = findParallelPairs(a, 0.3490658503988659, scale);
        st.setAngleHintsA(matches);
        // Points come first and lines second here; 0.5236 limits the quarter-turn check and 0.1745
        // limits matching against link points.
        TreeSet <LengthConstraint> crossSnaps = findCrossSnaps(b,a, 0.5235987755982988,0.17453292519943295);
        st.setWideAngles(crossSnaps);
        // The solver is applied only after all five match sets have been set.
        st.applyConstraints();
    }

    /**
     * Caches the scheduler's linker in snapper.
     */
    public void initialize() { snapper = document.getScheduler().getLinker(); }
    /** Drops the cached data of the labels of the given shapes **/
    public void invalidate(Collection <BaseShape> shapes) {
        for (BaseShape s : shapes) {
            Connectable con = s.getLabel();
            if (con != null) con.clearCache();
        }
    }
    public void clearLinks(Collection <ControlLine> lines) {
        for (ControlLine s : lines) { 
            // Clears every constraint on each line, including a RigidConnector that
            // LengthAdjuster.register added, without removing that line from LengthAdjuster's
            // registry.
            s.constraints.clear();
        }
    }
    public List <ControlPoint> collectSnapsFor(BaseShape source, Set <Connectable>targets) {
        // For a container, every node that collectNodes gathers is used and targets is ignored
        // because null hints are passed; otherwise only the shape itself is used, and its label is
        // added to targets.
        if (source instanceof ShapeContainer) {            
           HashSet <BaseShape> rnds = new HashSet();
            ShapeGroupUtil.collectNodes(rnds, true, source);
            List <ControlPoint> snaps = collectSnapTargets(rnds, null);
            return snaps;
        } else {
            List <ControlPoint> snaps = collectSnapTargets(Collections.singleton(source), targets);
            return snaps;
        }
    }
    public List <ControlPoint> collectSnaps(Collection <BaseShape> source, Set <Connectable>targets) {
        HashSet <BaseShape> sources = new HashSet();
        // Containers are flattened into their nodes and other shapes are added directly; the set
        // drops duplicates before the single collectSnapTargets call.
        for(BaseShape s : source) {
            if (s instanceof ShapeContainer)
                ShapeGroupUtil.collectNodes(sources, true, s);
            else sources.add(s);
        }
        List <ControlPoint> snaps = collectSnapTargets(sources, targets);
        return snaps;
    }
    public ControlLine findSnapShape(BaseShape shape,  HashSet <ControlLine> targets, HashSet <ControlPoint> endpoints) {
        // A null or non-LineShape input returns null, as does a LineShape without a label; in
        // those cases the two sets are left unchanged.
        if (shape == null || (!(shape instanceof LineShape)) ) return null;
        ControlLine st = ((LineShape)shape).getLabel();
        if (st != null) collectNeighbours(st, targets, endpoints);
        return st;
    }
    public void lockShapes(Collection <ControlLine> shapes) {
        for (ControlLine c : shapes) {
            // Fixed lines are left as they are; only free lines get locked.
            if (c.fixed) continue;
            c.setLocked(true);
        }
    }
    public void lockSnapBodies(Collection <LineShape> selection) {
        // Unlike lockShapes, each connector is locked whether or not it is fixed.
        for(LineShape s : selection) { s.connector.setLocked(true); }
    }

    public SnapCandidateFinder getSnapFinder() { return snapFinder; }

    public BaseShape lookForSnap(ControlPoint st,  float scale) {
        // Snap is enabled and no filters are applied.
        return lookForAndApplySnapShapes(st, scale, true);
    }
    /** Finds snap candidates for a control point, applies the filters and returns
        the target of the first candidate that connects at start.
     */
    public  BaseShape lookForAndApplySnapShapes(ControlPoint st,
        float scale, boolean snap,Filter... filters) {
        List <SnapConnector> candidates = snapFinder.findSnapPointsFor(
                st,scale,snap);
        // Each filter removes the candidates it rejects from the finder's list before NaN removal
        // and sorting; with no filters the list stays as the finder returned it.
        for (Filter f : filters) {
            Iterator <SnapConnector> iter = candidates.iterator();
            while (iter.hasNext()) {
                if (!f.accept(iter.next())) iter.remove();
            }
        }
        removeNaN(candidates);
        try {
            Collections.sort(candidates, ScoredItem.BY_SCORE);
        } catch (IllegalArgumentException i) {
            CrashLog.logStack(getClass().getSimpleName(), "illegalArgumentException : lookForAndApplySnapShapes");
        }
        Iterator <SnapConnector> iter = candidates.iterator();                
        SnapConnector use = null;
        while (iter.hasNext()) {
            SnapConnector t = iter.next();
            if (t.connectAtStart()) {
                use = t;
                break;
            } else {
                continue;
            }
        }
        // Only the first sorted candidate with connectAtStart counts; if none has it, null is
        // returned even when candidates exist.
        if (use != null) return use.snapTarget;
        return null;
    }

    public boolean lookForBodySnap(GraphShape body, float scale,  float cutoff, Segment context) {
        List <SnapConnector> collection = snapFinder.findSnapTargets(
                body, scale, cutoff,context);
        removeNaN(collection);
        try {
            Collections.sort(collection, ScoredItem.BY_SCORE);
        } catch (IllegalArgumentException i) {
            CrashLog.logStack(getClass().getSimpleName(), "IllegalArgumentException: lookForBodySnap");
        }
        // tryConnect is called on candidates in order of best score and stops at the first
        // success; an empty list or no success returns false.
        for (SnapConnector c : collection) {
            boolean success = c.tryConnect();
            if (success) return true;
        }
        return false;
    }

    public boolean applyRectSnap(Collection <ControlPoint> source,
            Collection <BaseShape> hints, Rect match, Collection<BaseShape> means) {
        // Any locked point cancels the whole snap before anything is measured.
        for (ControlPoint c : source) if (c.locked) return false;
        HashSet <BaseShape> matchRects= new HashSet();
        Vec2 sourceCenter = Vec2.ofRectCenter(match);
        // Width and height must each be approximately equal using factor 0.3 and a tolerance of
        // twice the scaled base size.
        float tolerance = 2*document.getScaledBaseSize();
        for (BaseShape s : (Collection <BaseShape>) means) {
            Rect sourceRect = s.getBounds();
            // Only indexed containers that have bounds are considered.
            if (!(s.isIndexed()) || sourceRect == null) continue;
            if (!(s instanceof ShapeContainer)) continue;
            if (!GeometryUtil.isApproxEqual(match.width(), sourceRect.width(), 0.3, tolerance) || 
                    !GeometryUtil.isApproxEqual(match.height(), sourceRect.height(), 0.3, tolerance)) continue;
            matchRects.add(s);
        }
        if (matchRects.isEmpty()) return false;
        // take best match between all rectangles
        List <ControlPoint> elements = new ArrayList(source);
        Collections.sort(elements, ControlPoint.byPosition);
        HashMap <ControlPoint,Vec2> bestState = new HashMap();
        double minimumError = Double.NaN;
        for (BaseShape s: matchRects) {
            // The container must consist only of line shapes, exactly as many as there are hints,
            // and have as many line endpoints as there are source points.
            if ((s instanceof ShapeContainer) && hasOnlyStrokes((ShapeContainer)s, hints.size())) {
                HashSet <ControlPoint> sides = collectSides(s, null);
                if (sides.size() != source.size()) continue;
                List <ControlPoint> sourcePoints = new ArrayList(sides);
                Collections.sort(sourcePoints, ControlPoint.byPosition);
                HashMap <ControlPoint,Vec2> forwardTargets = new HashMap();
                Rect sourceRect = s.getBounds();
                if (sourceRect == null) continue;
                // summed distance of the point matching
                double minDist = matchByDistance(elements, sourceCenter, sourcePoints, 
                        Vec2.ofRectCenter(sourceRect), forwardTargets);
                // Keeps the container with the smallest summed distance; minimumError starts as
                // NaN, so the first successful match always replaces it.
                if (!Double.isNaN(minDist) && (Double.isNaN(minimumError) || minDist < minimumError)) {
                    bestState = forwardTargets;
                    minimumError = minDist;
                }
            }
        }
        // NaN here means no container matched every point, so nothing is moved.
        if (Double.isNaN(minimumError)) return false;
        Set <ControlPoint> keys = bestState.keySet();
        for (ControlPoint p : keys) { p.moveTo(bestState.get(p)); }
        return true;
    }
    /** Snaps the ends of the selected lines, skipping the selection itself, then locks their labels **/
    public void snapBodies(Collection <GraphShape> selection) {
        HashSet <GraphShape> skipList = new HashSet(selection);
        float scale = document.getScaledBaseSize();
        // The selection is passed to the filter as its skip list, with the document's scaled base
        // size.
        ProximityFilter pf= new ProximityFilter(skipList, true, scale);
        for (GraphShape b : (Collection <GraphShape>)selection) {
            Connectable con = b.getLabel();
            if (con == null)  continue;
            // All labels move to their targets first, so end snapping below starts from the moved
            // positions.
            con.moveToTargets();
        }
        for (GraphShape b : (Collection <GraphShape>) selection) {
            Connectable con = b.getLabel();
            if (con == null) continue;
            if (!(con instanceof BaseLine)) continue;
            BaseLine l = (BaseLine)con;
            // Both ends of each BaseLine label are snapped with a fixed scale of 0.3; the document
            // scale is used only by the filter.
            lookForAndApplySnapShapes(l.start, 0.3f, true, pf);
            lookForAndApplySnapShapes(l.end, 0.3f, true, pf);
        }
        for (GraphShape s : (Collection <GraphShape>) selection) {
            // Like the loops above, shapes without a label are skipped.
            Connectable con = s.getLabel();
            if (con == null) continue;
            // Locking comes last, after all moves and end snaps of the selection have run.
            con.setLocked(true);
        }
    }
}
