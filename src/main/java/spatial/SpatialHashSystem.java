/*
 * Keeps a uniform grid index of shapes so that nearby shapes can be found without scanning every
 * shape. A SpatialHash maps each cell's snapped corner to a concurrent set of shapes, and a
 * reverse map lists the cells each shape occupies so it can be removed later. A shape is inserted
 * by rasterizing its triangles (from getPoints) or the segments between its control points into
 * cells. Every query rasterizes probe geometry (a square, a line, triangles or rect arms) into
 * cells and unions those cells' sets. Group and update events reinsert a shape and its subtree,
 * and select events remove it.
 */
package spatial;

import com.alsatro.Workspace;

import geometry.CrashLog;
import geometry.ShapeGroupUtil;

import android.graphics.Rect;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.ellipse.Ellipse;
import app.events.Event;
import app.events.EventManager;
import app.events.GroupEvent;
import app.events.ShapeSelectEvent;
import app.events.ShapeUpdateEvent;
import app.handlers.ContactBase;
import app.shape.BaseShape;
import app.shape.GraphShape;
import app.shape.PointList;
import app.shape.RawLine;
import app.shape.ShapeContainer;
import app.shape.Vec2;

/**
 * Receives events through handle/dispatch and keeps the grid in step with shape changes; the query
 * methods are the read side of the same grid.
 */
public class SpatialHashSystem extends ContactBase implements Observer {
    /**
     * Gates the extra logging in insertShape and onShapeUpdateEvent.
     */
    private static boolean debug = false;
    /**
     * The single grid shared by every insert, remove and query in this class.
     */
    SpatialHash hash;
    private EventManager world;
    /**
     * Holds the event being dispatched on the calling thread, and null between dispatches.
     */
    private ThreadLocal current = new ThreadLocal();

    /**
     * f becomes the grid cell size, in the same units as shape coordinates.
     */
    public SpatialHashSystem(float f, Workspace workspace) {
        super(workspace);
        this.hash = new SpatialHash(f);
    }

    /**
     * Points need not be snapped, because getShapesAt snaps each one to its cell. Looking up a
     * cell that does not exist creates an empty one, so queries also add empty entries to the map.
     */
    private HashSet collectInto(Collection collection, HashSet hashSet) {
        if (hashSet == null) {
            hashSet = new HashSet();
        }
        for (Point2 point2 : (Collection<Point2>) collection) {
            hashSet.addAll(this.hash.getShapesAt(point2));
        }
        return hashSet;
    }

    /**
     * Delegates to collectEdges, which puts baseShape into each cell the segment crosses and
     * records those cells in the reverse map.
     */
    private void addSegmentEntries(Vec2 vec2, Vec2 vec22, BaseShape baseShape, List list) {
        this.hash.collectEdges(vec2, vec22, baseShape);
    }

    private void handleEdges(BaseShape baseShape, List list) {
    }

    /**
     * Works in place: shapes whose isIndexed is false are removed from the given collection, which
     * is then returned. Null comes back as null, and the caller must pass a mutable collection.
     */
    private Collection filterInWorkspace(Collection iterator) {
        if (iterator == null) {
            return null;
        }
        Iterator iterator2 = iterator.iterator();
        while (iterator2.hasNext()) {
            if (((BaseShape) iterator2.next()).isIndexed()) continue;
            iterator2.remove();
        }
        return iterator;
    }

    /**
     * Scans the square of half-width f around vec2 (see queryRadius), not a true circle.
     */
    public Collection queryPoint(Vec2 vec2, float f) {
        return this.filterInWorkspace(this.hash.queryRadius(new Point2(vec2), f));
    }

    /**
     * n is the number of cells skipped between samples along the line, and f is the band width
     * (below 0.01 gives a single line).
     */
    public Collection queryLine(Vec2 vec2, Vec2 vec22, int n, float f) {
        Set set = this.hash.rasterizeSegment(vec2, vec22, n, f);
        return this.filterInWorkspace(this.collectInto(set, null));
    }

    /**
     * Each list entry must be a PointList of exactly three points; other entries are skipped by
     * rasterizeTriangles.
     */
    public Collection queryByList(List triangles) {
        HashSet<BaseShape> hashSet = new HashSet<BaseShape>();
        Set set = this.hash.rasterizeTriangles(triangles);
        for (Point2 point2 : (Set<Point2>) set) {
            hashSet.addAll(this.hash.getShapesAt(point2));
        }
        return this.filterInWorkspace(hashSet);
    }

    /**
     * True when a shape of hashSet lies in vec2's cell or on one of the square rings at cellSize,
     * 2·cellSize, … below f.
     */
    public boolean intersectsAny(HashSet hashSet, Vec2 vec2, float f) {
        return this.hash.intersectsSet(hashSet, new Point2(vec2), f);
    }

    /**
     * Logs every key, including the empty cells that queries leave behind, followed by the class
     * name of each shape in it.
     */
    public void logContents() {
        for (Map.Entry o : (Set<Map.Entry>) this.hash.entrySet()) {
            Log.d((String) "SpatialHashSystem", (String) (((Point2) o.getKey()).x + "  " + ((Point2) o.getKey()).y));
            Collection collection = (Collection) o.getValue();
            for (Object o2 : collection) {
                Log.d((String) "SpatialHashSystem", (String) (((BaseShape) o2).getClass().getSimpleName()));
            }
        }
    }

    /**
     * Keeps the manager and registers this system as a processor, passing null as the second
     * argument.
     */
    public void attach(EventManager eventManager) {
        this.world = eventManager;
        eventManager.registerProcessor(this, null);
    }

    @Override
    public void handle(Event event) {
        // Events already marked handled are ignored entirely.
        if (event.handled) {
            return;
        }
        if (this.current != null) {
            this.current.set(event);
        }
        // dispatch calls back the on…Event method that matches the event type, while current still
        // holds the event.
        event.dispatch(this);
        if (this.current != null) {
            this.current.set(null);
        }
    }

    @Override
    public void onGroupEvent(GroupEvent groupEvent) {
        // Each element is cast to GraphShape, so the shared set must hold only GraphShapes.
        HashSet hashSet = groupEvent.sharedSetJ;
        if (hashSet != null) {
            for (GraphShape graphShape : (HashSet<GraphShape>) hashSet) {
                this.insertTree(graphShape);
            }
        }
    }

    /**
     * Removal comes before insertion so the cells of the old geometry are dropped and not merged
     * with the new ones. A RawLine is skipped together with everything below it, and children of a
     * ShapeContainer are reindexed recursively.
     */
    private void insertTree(BaseShape baseShape) {
        if (baseShape == null) {
            return;
        }
        if (baseShape instanceof RawLine) {
            return;
        }
        this.removeShape(baseShape);
        this.insertShape(baseShape);
        if (baseShape instanceof ShapeContainer) {
            Collection<BaseShape> collection = ((ShapeContainer) baseShape).getChildren2();
            if (collection == null) {
                return;
            }
            for (BaseShape baseShape2 : collection) {
                this.insertTree(baseShape2);
            }
        }
    }

    @Override
    public void onShapeSelectEvent(ShapeSelectEvent shapeSelectEvent) {
        // A selected shape leaves the grid until a later group or update event inserts it again.
        this.removeShape(shapeSelectEvent.shape);
    }

    @Override
    public void onShapeUpdateEvent(ShapeUpdateEvent shapeUpdateEvent) {
        // Only events whose changed flag is false reach the reindexing below.
        if (shapeUpdateEvent.changed) {
            return;
        }
        BaseShape baseShape = shapeUpdateEvent.getShape();
        if (debug) {
            Log.d((String) "SpatialHashSystem", (String) ("refresh " + baseShape));
        }
        this.insertTree(baseShape);
    }

    /**
     * Adds cells without clearing earlier ones, so callers reindexing a shape go through
     * insertTree, which removes first. Shapes that are not indexed, and RawLines, get no cells. A
     * ShapeContainer whose getPoints is null also gets no cells of its own.
     */
    public void insertShape(BaseShape baseShape) {
        if (!baseShape.isIndexed()) {
            if (debug) {
                CrashLog.logStack(this.getClass().getSimpleName(), "inserting shape not in workspace:" + baseShape);
            }
            return;
        }
        if (baseShape instanceof RawLine) {
            return;
        }
        List list = baseShape.getPoints();
        if (list != null) {
            // Every cell covered by any of the shape's triangles receives the shape once, because
            // the cells come as a set.
            Set set = this.hash.rasterizeTriangles(list);
            for (Point2 point2 : (Set<Point2>) set) {
                this.hash.addToCell(point2, ((Object) baseShape));
            }
        } else if (!(baseShape instanceof ShapeContainer)) {
            // The cells are filled while buildEdgeEntries runs, through addSegmentEntries; the
            // list it returns stays empty.
            this.handleEdges(baseShape, this.buildEdgeEntries(baseShape));
        }
    }

    /**
     * k control points give k−1 segments, and null or fewer than two points give none. The first
     * segment's start and the last segment's end are pushed outward along the segment by a fifth
     * of the cell size. With cell size 10 and points (0,0),(10,0), the single segment becomes
     * (−2,0)→(12,0). The end is extended from the already moved start.
     */
    private List buildEdgeEntries(BaseShape baseShape) {
        ArrayList list = new ArrayList();
        Vec2[] vec2Array = baseShape.getControlPoints();
        if (vec2Array != null) {
            for (int i = 1; i < vec2Array.length; ++i) {
                Vec2 vec2 = vec2Array[i - 1];
                Vec2 vec22 = vec2Array[i];
                if (i <= 1) {
                    vec2 = vec2.minus(vec22).normalizeInPlace().scaleInPlace(this.getCellSize() / 5.0f).addInPlace(vec2);
                }
                if (i >= vec2Array.length - 1) {
                    vec22 = vec22.minus(vec2).normalizeInPlace().scaleInPlace(this.getCellSize() / 5.0f).addInPlace(vec22);
                }
                this.addSegmentEntries(vec2, vec22, baseShape, list);
            }
        }
        return list;
    }

    public void removeShape(BaseShape baseShape) {
        // The reverse map lists the shape's cells; a shape that was never inserted has no entry
        // and nothing happens.
        Collection collection = (Collection) this.hash.objectCells.get(baseShape);
        if (collection == null) {
            return;
        }
        for (Point2 point2 : (Collection<Point2>) collection) {
            // Cells emptied here stay in the map as empty sets; only the reverse entry is dropped.
            if (this.hash.get(point2) == null) continue;
            ((Collection)this.hash.get(point2)).remove(baseShape);
        }
        this.hash.objectCells.remove(baseShape);
    }

    public void clearAll() {
        // Goes through SpatialHash.clear, which empties both the cell map and the reverse map.
        this.hash.clear();
    }

    /**
     * Sorts by start-to-stop Manhattan length and reverses, so the longest shapes are handled
     * first. Each shape is inserted; if any of its cells is not yet claimed, it claims all of its
     * cells and stays indexed. A shape whose every cell is already claimed by longer shapes is
     * removed from the index and returned. Shapes must be GraphShape, and equal lengths compare as
     * 0.
     */
    public HashSet pickNonOverlapping(HashSet hashSet) {
        // The input is copied, so the caller's set is neither reordered nor changed.
        ArrayList arrayList = new ArrayList(hashSet);
        HashSet<Object> hashSet2 = new HashSet<Object>();
        Collections.sort(arrayList, new Comparator(){

            public int compareShapes(GraphShape lineShape, GraphShape lineShape2) {
                if (lineShape2 == lineShape) {
                    return 0;
                }
                return Double.compare((double)lineShape.getStart().manhattanDistance(lineShape.getStop()), (double)lineShape2.getStart().manhattanDistance(lineShape2.getStop()));
            }

            @Override
            public int compare(Object object, Object object2) {
                return this.compareShapes((GraphShape)object, (GraphShape)object2);
            }
        });
        // The sort is ascending, so after the reversal the longest shape comes first.
        Collections.reverse(arrayList);
        // Cells already claimed by a kept shape.
        HashSet<Point2> hashSet3 = new HashSet<Point2>();
        nextShape : for (GraphShape lineShape : (ArrayList<GraphShape>) arrayList) {
            this.insertShape(lineShape);
            Collection collection = (Collection) this.hash.objectCells.get(lineShape);
            // A shape that gets no cells (not indexed, or a RawLine) has nothing unclaimed, so it
            // falls through to removal and is returned.
            if (collection == null) {
                collection = Collections.emptyList();
            }
            // Example: longer A covers cells {c1,c2} and claims both; shorter B covers only {c2},
            // finds nothing unclaimed, is removed from the grid and lands in the result.
            for (Point2 point2 : (Collection<Point2>) collection) {
                if (hashSet3.contains(point2)) continue;
                Iterator iterator = collection.iterator();
                while (iterator.hasNext()) {
                    Point2 point22 = (Point2)iterator.next();
                    hashSet3.add(point22);
                }
                // Moves on to the next shape once this one has claimed its cells, skipping the
                // removal below.
                continue nextShape;
            }
            this.removeShape(lineShape);
            hashSet2.add(lineShape);
        }
        return hashSet2;
    }

    public float getCellSize() {
        return this.hash.getCellSizeValue();
    }

    @Override
    public void update(Observable observable, Object object) {
    }

    /**
     * Probes four short segments of half-length f, each lying along one of the ellipse's two
     * radii and centred on its end, and collects the shapes found there.
     */
    public Collection queryAroundShape(Ellipse ellipse, float f) {
        HashSet hashSet = new HashSet();
        // Unit vectors along each radius, scaled to length f, give the half-length of the probe
        // segments.
        Vec2 vec2 = ellipse.getRadiusA().normalized().scale(f);
        Vec2 vec22 = ellipse.getRadiusB().normalized().scale(f);
        // The four probe centres are the centre plus and minus each radius.
        Vec2 vec23 = ellipse.getCenter().add(ellipse.getRadiusA());
        Vec2 vec24 = ellipse.getCenter().minus(ellipse.getRadiusA());
        Vec2 vec25 = ellipse.getCenter().add(ellipse.getRadiusB());
        Vec2 vec26 = ellipse.getCenter().minus(ellipse.getRadiusB());
        // Each probe runs from end+offset to end−offset, 2f long, sampled every cell with zero
        // width.
        this.collectInto(this.hash.rasterizeSegment(vec23.add(vec2), vec23.minus(vec2), 0, 0.0f), hashSet);
        this.collectInto(this.hash.rasterizeSegment(vec24.add(vec2), vec24.minus(vec2), 0, 0.0f), hashSet);
        this.collectInto(this.hash.rasterizeSegment(vec25.add(vec22), vec25.minus(vec22), 0, 0.0f), hashSet);
        this.collectInto(this.hash.rasterizeSegment(vec26.add(vec22), vec26.minus(vec22), 0, 0.0f), hashSet);
        return this.filterInWorkspace((Collection)hashSet);
    }

    /**
     * Collects the shapes that share at least one cell with baseShape, excluding baseShape itself.
     * The result is empty when baseShape is not indexed or has no reverse entry.
     */
    public HashSet queryNeighbors(BaseShape baseShape) {
        BaseShape baseShape2;
        HashSet<BaseShape> hashSet = new HashSet<BaseShape>();
        // Each pair holds the other shape and the shared cell; a shape seen in several cells
        // collapses to one set entry.
        List list = this.hash.getNeighbors(baseShape);
        if (!baseShape.isIndexed()) {
            return hashSet;
        }
        if (list != null) {
            for (Pair pair : (List<Pair>) list) {
                baseShape2 = (BaseShape)pair.first;
                hashSet.add(baseShape2);
            }
        }
        // Filters hashSet in place, so the returned set excludes shapes that are no longer
        // indexed.
        this.filterInWorkspace(hashSet);
        return hashSet;
    }

    /**
     * Probes four arms from the midpoints of the rect's edges, each running outward along the axis
     * perpendicular to its edge. Near the edge, a line sampled every cell and two side lines one
     * cell away, sampled every other cell, are scanned. A sparser far line follows only when the
     * far reach exceeds the near one.
     */
    public HashSet queryRect(Rect rect, boolean bl) {
        HashSet<BaseShape> hashSet = new HashSet<BaseShape>();
        if (rect == null) {
            return hashSet;
        }
        float f = this.hash.getCellSizeValue();
        // f2 is the near reach; f3 is the far reach, capped both by twice the rect height and by
        // the workspace scale.
        float f2 = this.workspace.getScaledBaseSize() * 8.0f;
        float f3 = Math.min(rect.height() * 2, this.workspace.getScaledBaseSize() * 64.0f);
        int n = -1;
        if (f3 > f2) {
            // Example with scaled base size 1, cell size 10 and rect height 100: f2 = 8, f3 =
            // min(200, 64) = 64 > 8, so n = 50/10 = 5 and the far line samples every 60 units.
            // rect.height()/2 is integer division.
            n = (int)(rect.height() / 2 / this.hash.getCellSizeValue());
        }
        float f4 = this.workspace.getScaledBaseSize() * 8.0f;
        float f5 = Math.min(rect.width() * 2, this.workspace.getScaledBaseSize() * 64.0f);
        int n2 = -1;
        if (f5 > f4) {
            n2 = (int)(rect.width() / 2 / this.hash.getCellSizeValue());
        }
        Vec2 vec2 = new Vec2(rect.centerX(), rect.top);
        Vec2 vec22 = vec2.offsetY(- f2);
        Vec2 vec23 = vec2.offsetY(- f3);
        this.collectInto(this.hash.rasterizeSegment(vec2, vec22, 0, 0.0f), hashSet);
        // Side lines use n = 1, so they sample every second cell along the arm.
        this.collectInto(this.hash.rasterizeSegment(vec2.offsetX(- f), vec22.offsetX(- f), 1, 0.0f), hashSet);
        this.collectInto(this.hash.rasterizeSegment(vec2.offsetX(f), vec22.offsetX(f), 1, 0.0f), hashSet);
        // The top and bottom arms both use n from the height; the left and right arms below use n2
        // from the width.
        if (n != -1) {
            this.collectInto(this.hash.rasterizeSegment(vec22, vec23, n, 0.0f), hashSet);
        }
        Vec2 vec26 = new Vec2(rect.centerX(), rect.bottom);
        Vec2 vec27 = vec26.offsetY(f2);
        Vec2 vec28 = vec26.offsetY(f3);
        this.collectInto(this.hash.rasterizeSegment(vec26, vec27, 0, 0.0f), hashSet);
        this.collectInto(this.hash.rasterizeSegment(vec26.offsetX(- f), vec27.offsetX(- f), 1, 0.0f), hashSet);
        this.collectInto(this.hash.rasterizeSegment(vec26.offsetX(f), vec27.offsetX(f), 1, 0.0f), hashSet);
        if (n != -1) {
            this.collectInto(this.hash.rasterizeSegment(vec27, vec28, n, 0.0f), hashSet);
        }
        Vec2 vec29 = new Vec2(rect.left, rect.centerY());
        Vec2 vec210 = vec29.offsetX(- f4);
        Vec2 vec211 = vec29.offsetX(- f5);
        this.collectInto(this.hash.rasterizeSegment(vec29, vec210, 0, 0.0f), hashSet);
        this.collectInto(this.hash.rasterizeSegment(vec29.offsetY(- f), vec210.offsetY(- f), 1, 0.0f), hashSet);
        this.collectInto(this.hash.rasterizeSegment(vec29.offsetY(f), vec210.offsetY(f), 1, 0.0f), hashSet);
        if (n2 != -1) {
            this.collectInto(this.hash.rasterizeSegment(vec210, vec211, n2, 0.0f), hashSet);
        }
        Vec2 vec212 = new Vec2(rect.right, rect.centerY());
        Vec2 vec213 = vec212.offsetX(f4);
        Vec2 vec214 = vec212.offsetX(f5);
        this.collectInto(this.hash.rasterizeSegment(vec212, vec213, 0, 0.0f), hashSet);
        this.collectInto(this.hash.rasterizeSegment(vec212.offsetY(- f), vec213.offsetY(- f), 1, 0.0f), hashSet);
        this.collectInto(this.hash.rasterizeSegment(vec212.offsetY(f), vec213.offsetY(f), 1, 0.0f), hashSet);
        if (n2 != -1) {
            this.collectInto(this.hash.rasterizeSegment(vec213, vec214, n2, 0.0f), hashSet);
        }
        // Here the selection filter of ShapeGroupUtil is applied, not isIndexed.
        HashSet<BaseShape> hashSet3 = ShapeGroupUtil.filterSelectable(hashSet);
        if (!bl) {
            return hashSet3;
        }
        HashSet<BaseShape> hashSet4 = new HashSet<BaseShape>();
        // When bl is set, each hit is replaced by its root, and shapes sharing a root collapse to
        // one entry.
        for (BaseShape baseShape : hashSet3) {
            hashSet4.add(baseShape.getRoot());
        }
        return hashSet4;
    }

    public Collection queryCircle(float f, float f2, float f3) {
        // (f, f2) is the centre and f3 the half-width of the scanned square.
        return this.filterInWorkspace(this.hash.queryRadius(new Point2(f, f2), f3));
    }

    public Collection queryPointNearby(Vec2 vec2) {
        // getShapesAt returns the cell's own set, so the in-place filter removes shapes that fail
        // isIndexed from that grid cell itself.
        return this.filterInWorkspace(this.hash.getShapesAt(new Point2(vec2)));
    }

    /**
     * Serves both as a raw coordinate and, after cellIndex or cellIndexAt, as a cell key at the
     * lower-left corner of the cell.
     */
    public static class Point2 {
        public float x;
        public float y;

        public Point2(float f, float f2) {
            this.x = f;
            this.y = f2;
        }

        public Point2(Vec2 vec2) {
            this(vec2.x, vec2.y);
        }

        public Point2 offset(float f, float f2) {
            return new Point2(this.x + f, this.y + f2);
        }

        public int hashCode() {
            // Uses the raw bit patterns, so cell keys hash alike only when built by the same
            // floor-times-cellSize formula, giving identical floats.
            return 37 * Float.floatToRawIntBits(this.x) + Float.floatToRawIntBits(this.y);
        }

        public String toString() {
            return "" + this.x + "," + this.y;
        }

        public boolean equals(Object object) {
            if (!(object instanceof Point2)) {
                return false;
            }
            Point2 point2 = (Point2)object;
            // Points match when the squared distance is below 1e-4, that is, a distance under
            // 0.01; (0,0) equals (0.005,0.005).
            return (this.x - point2.x) * (this.x - point2.x) + (this.y - point2.y) * (this.y - point2.y) < 1.0E-4f;
        }
    }

    /**
     * A HashMap from cell key to a concurrent set of objects, plus objectCells mapping each object
     * to the set of cell keys it occupies. Both maps must be updated together, as addToCell and
     * removeShape do. Only cell creation is guarded by lock.
     */
    public static class SpatialHash
    extends HashMap {
        private HashMap objectCells;
        private float cellSize;
        final Object lock = new Object();

        public SpatialHash(float f) {
            this.cellSize = f;
            this.objectCells = new HashMap();
        }

        /**
         * Stores the object in the cell and in the reverse map; arrayList is left unchanged.
         */
        private void addEntry(Object object, ArrayList arrayList, Point2 point2) {
            this.addToCell(point2, object);
            this.indexObject(point2, object);
        }

        /**
         * For each step f2 from −f up to below f in cellSize increments, probes the points offset
         * from point2 by (f2, −f), (f − f2, f), (f, f2) and (−f, f − f2). The first probe whose
         * cell holds any member of set ends the search with true.
         */
        private boolean searchRing(Set set, Point2 point2, float f) {
            for (float f2 = - f; f2 < f; f2 += this.cellSize) {
                if (this.overlapsAny(point2.offset(f2, (float)(- f)), set)) {
                    return true;
                }
                if (this.overlapsAny(point2.offset(f - f2, f), set)) {
                    return true;
                }
                if (this.overlapsAny(point2.offset(f, f2), set)) {
                    return true;
                }
                if (!this.overlapsAny(point2.offset((float)(- f), f - f2), set)) continue;
                return true;
            }
            return false;
        }

        /**
         * Vertices are compared by reference. top has the smallest y (the first one wins ties),
         * bottom the largest y among the others, and left the smallest x among those that are not
         * top. When top, mid and bottom are not three distinct vertices, as when all three share
         * one y, the split is logged and an empty set returned.
         */
        private Set rasterizeTriangle(Vec2[] vec2Array) {
            HashSet hashSet = new HashSet();
            Vec2 right = vec2Array[0];
            Vec2 top = right;
            for (Vec2 vec2 : vec2Array) {
                if (top.y > vec2.y) {
                    top = vec2;
                }
            }
            Vec2 bottom = right;
            for (Vec2 vec2 : vec2Array) {
                if (bottom.y < vec2.y && vec2 != top) {
                    bottom = vec2;
                }
            }
            Vec2 left = right;
            for (Vec2 vec2 : vec2Array) {
                if (vec2 != top && (vec2.x < left.x || left == top)) {
                    left = vec2;
                }
            }
            for (Vec2 vec2 : vec2Array) {
                if (vec2 != left && vec2 != top) {
                    right = vec2;
                }
            }
            // Example, cell size 5, vertices (0,0),(10,5),(0,10): top = (0,0), bottom = left =
            // (0,10), right = (10,5), so mid = (10,5). Row y=0 has zero width and adds nothing,
            // while row y=5 spans x 0..10 and adds cells (0,5) and (5,5).
            Vec2 mid = left == bottom ? right : left;
            if (top != mid && mid != bottom && top != bottom) {
                // upper half: from the top vertex down to the middle vertex
                for (float f = top.y; f <= mid.y; f += this.cellSize) {
                    float f2 = (mid.x - top.x) * (f - top.y) / (mid.y - top.y) + top.x;
                    float f3 = top.x + (bottom.x - top.x) * (f - top.y) / (bottom.y - top.y);
                    // A flat top edge would divide by almost zero, so its x is pinned to top.x.
                    if (Math.abs(mid.y - top.y) < 0.0001) {
                        f2 = top.x;
                    }
                    if (Math.abs(bottom.y - top.y) < 0.0001) {
                        f3 = top.x;
                    }
                    // The two edge x values can come in either order depending on which side mid
                    // lies; they are swapped so the column loop runs left to right.
                    if (f2 > f3) {
                        float f4 = f2;
                        f2 = f3;
                        f3 = f4;
                    }
                    // Columns start at the span's left x and stop before its right x, so a span
                    // narrower than a cell still adds its left cell, but a zero-width span adds
                    // none.
                    for (float f5 = f2; f5 < f3; f5 += this.cellSize) {
                        hashSet.add(this.cellIndexAt(f5, f));
                    }
                }
                // lower half: from the middle vertex down to the bottom vertex
                for (float f = mid.y; f < bottom.y; f += this.cellSize) {
                    float f2 = (mid.x - bottom.x) * (f - bottom.y) / (mid.y - bottom.y) + bottom.x;
                    float f3 = bottom.x + (top.x - bottom.x) * (f - bottom.y) / (top.y - bottom.y);
                    if (Math.abs(mid.y - bottom.y) < 0.0001) {
                        f2 = top.x;
                    }
                    if (Math.abs(bottom.y - top.y) < 0.0001) {
                        f3 = top.x;
                    }
                    if (f2 > f3) {
                        float f4 = f2;
                        f2 = f3;
                        f3 = f4;
                    }
                    for (float f5 = f2; f5 < f3; f5 += this.cellSize) {
                        hashSet.add(this.cellIndexAt(f5, f));
                    }
                }
                return hashSet;
            }
            Log.e((String)"spatial hash", (String)"failed triangle split");
            Log.e((String)"spatial hash", (String)("top: " + top));
            Log.e((String)"spatial hash", (String)("mid: " + mid));
            Log.e((String)"spatial hash", (String)("bot: " + bottom));
            Log.e((String)"spatial hash", (String)("left: " + left));
            Log.e((String)"spatial hash", (String)("right: " + right));
            return hashSet;
        }

        /**
         * Unions the cells of every three-point PointList; a null list gives an empty set.
         */
        private Set rasterizeTriangles(List list) {
            HashSet hashSet = new HashSet();
            if (list != null) {
                for (PointList pointList : (List<PointList>) list) {
                    Vec2[] vec2Array = pointList.pointArray();
                    if (vec2Array == null || vec2Array.length != 3) continue;
                    hashSet.addAll(this.rasterizeTriangle(vec2Array));
                }
            }
            return hashSet;
        }

        /**
         * Keys are snapped before storage, so removeShape and getNeighbors find the same keys the
         * cell map uses. The first cell of an object creates its concurrent key set, and a null
         * object is ignored.
         */
        private void indexObject(Point2 point2, Object object) {
            if (object == null) {
                return;
            }
            Collection hashSet = null;
            if (!this.objectCells.containsKey(object)) {
                hashSet = Collections.newSetFromMap(new ConcurrentHashMap());
                this.objectCells.put(object, hashSet);
            } else {
                hashSet = (Collection)this.objectCells.get(object);
            }
            hashSet.add(this.cellIndex(point2));
        }

        /**
         * Returns the live cell set, created empty if missing, not a copy; changing it changes the
         * grid.
         */
        public Collection getShapesAt(Point2 point2) {
            Collection collection = this.getOrCreateCell(point2);
            return collection;
        }

        /**
         * Takes a snapshot under lock of the keys whose set is not empty; size() relies on it.
         */
        public Set occupiedCells() {
            HashSet<Point2> hashSet;
            Object object = this.lock;
            synchronized (object) {
                hashSet = new HashSet<Point2>();
                for (Point2 point2 : (Set<Point2>) this.keySet()) {
                    if (!this.containsKey(point2) || ((Collection) this.get(point2)).size() <= 0) continue;
                    hashSet.add(point2);
                }
            }
            return hashSet;
        }

        /**
         * Offsets run from −f up to f+cellSize on both axes. With f = 10 and cell size 10 they are
         * −10, 0, 10 and 20, giving 16 cells. Offsets below −5000 are skipped with a logged stack,
         * and each probed cell is created if missing.
         */
        public Collection queryRadius(Point2 point2, float f) {
            HashSet hashSet = new HashSet();
            for (float f2 = - f; f2 <= f + this.cellSize; f2 += this.cellSize) {
                for (float f3 = - f; f3 <= f + this.cellSize; f3 += this.cellSize) {
                    if (f2 < -5000.0f || f3 < -5000.0f) {
                        CrashLog.logStack(this.getClass().getSimpleName(), "really low value");
                    } else {
                        for (Object o : this.getOrCreateCell(point2.offset(f2, f3))) {
                            hashSet.add(o);
                        }
                    }
                }
            }
            return hashSet;
        }

        public void clear() {
            // objectCells is cleared as well, so no reverse entries point at removed cells.
            super.clear();
            this.objectCells.clear();
        }

        public void addToCell(Point2 point2, Object object) {
            // A null object is ignored; otherwise the object goes into its snapped cell and the
            // reverse map.
            if (object == null) {
                return;
            }
            this.getOrCreateCell(point2).add(object);
            this.indexObject(point2, object);
        }

        public List collectEdges(Vec2 vec2, Vec2 vec22, Object object) {
            ArrayList<Object> arrayList = new ArrayList<Object>();
            // Uses n = 0 and zero width, so every column or row is sampled, with the extra point
            // where the line crosses into the next cell.
            Set set = this.rasterizeSegment(vec2, vec22, 0, 0.0f);
            for (Point2 point2 : (Set<Point2>) set) {
                this.addEntry(object, arrayList, point2);
            }
            return arrayList;
        }

        public boolean intersectsSet(Set set, Point2 point2, float f) {
            // Checks the centre cell first, then rings at cellSize, 2·cellSize, … below f; with f
            // = 25 and cell size 10, those are the rings at 10 and 20.
            if (this.overlapsAny(point2, set)) {
                return true;
            }
            for (float f2 = this.cellSize; f2 < f; f2 += this.cellSize) {
                if (!this.searchRing(set, point2, f2)) continue;
                return true;
            }
            return false;
        }

        boolean overlapsAny(Point2 point2, Collection collection) {
            // A probe of a missing cell creates it empty.
            Collection collection2 = this.getOrCreateCell(point2);
            if (collection2.isEmpty()) {
                return false;
            }
            for (Object o : collection) {
                if (!collection2.contains(o)) continue;
                return true;
            }
            return false;
        }

        Collection getOrCreateCell(Point2 point2) {
            // Checks without the lock first, then rechecks under lock before creating, so threads
            // racing on a new cell end up sharing one set.
            point2 = this.cellIndex(point2);
            Collection collection = (Collection)this.get(point2);
            if (collection != null) {
                return collection;
            }
            Object object = this.lock;
            synchronized (object) {
                collection = (Collection)this.get(point2);
                if (collection == null) {
                    collection = Collections.newSetFromMap(new ConcurrentHashMap());
                    this.putCell(point2, collection);
                }
            }
            return collection;
        }

        Point2 cellIndex(Point2 point2) {
            // Snaps down with floor, so negatives go to the lower cell: with cell size 10, (−3,
            // 27) becomes (−10, 20).
            return new Point2((float)Math.floor(point2.x / this.cellSize) * this.cellSize, (float)Math.floor(point2.y / this.cellSize) * this.cellSize);
        }

        public float getCellSizeValue() {
            return this.cellSize;
        }

        Point2 cellIndexAt(float f, float f2) {
            return new Point2((float)Math.floor(f / this.cellSize) * this.cellSize, (float)Math.floor(f2 / this.cellSize) * this.cellSize);
        }

        public List getNeighbors(Object object) {
            // Returns null when the object has no reverse entry. Otherwise it returns one (other,
            // cell) pair per other object in each occupied cell, so an object sharing two cells
            // appears twice.
            if (this.objectCells.containsKey(object)) {
                ArrayList<Pair<Object, Point2>> arrayList = new ArrayList<Pair<Object, Point2>>();
                Collection collection = (Collection)this.objectCells.get(object);
                if (collection != null) {
                    for (Point2 point2 : (Collection<Point2>) collection) {
                        if (this.get(point2) == null) continue;
                        for (Object o : (Collection)this.get(point2)) {
                            if (o == object) continue;
                            arrayList.add(new Pair<Object, Point2>(o, point2));
                        }
                    }
                    return arrayList;
                }
            }
            return null;
        }

        public HashMap getCellMap() {
            // Returns the live reverse map from object to its cells, not a copy.
            return this.objectCells;
        }

        public Set rasterizeSegment(Vec2 vec2, Vec2 vec22, int n, float f) {
            HashSet<Point2> hashSet = new HashSet<Point2>();
            // Widths under 0.01 give a single centre line.
            if (f < 0.01f) {
                this.rasterizeLine(vec2, vec22, n, hashSet);
                return hashSet;
            }
            Vec2 vec23 = vec22.minus(vec2).perpendicular().normalizeInPlace();
            // Parallel copies are offset along the unit perpendicular from −f/2 in cellSize steps
            // below f/2, then one more at exactly +f/2. With f = 25 and cell size 10, the offsets
            // are −12.5, −2.5, 7.5 and 12.5.
            for (float f2 = - f / 2.0f; f2 < f / 2.0f; f2 += this.cellSize) {
                Vec2 vec24 = vec23.scale(f2);
                this.rasterizeLine(vec2.add(vec24), vec22.add(vec24), n, hashSet);
            }
            Vec2 vec25 = vec23.scale(f / 2.0f);
            this.rasterizeLine(vec2.add(vec25), vec22.add(vec25), n, hashSet);
            return hashSet;
        }

        @Override
        public Object put(Object object, Object collection) {
            return this.putCell((Point2)object, (Collection)collection);
        }

        /**
         * Walks the longer axis in steps of cellSize·(n+1) from the floored start to the end,
         * adding the raw point on the line at each step. The points are snapped to cells later by
         * getOrCreateCell. Example with cell size 10, (0,0)→(30,5): points (0,0), (10,1.67),
         * (20,3.33) and (30,5), all in row y = 0. A segment shorter than 0.001 on both axes adds
         * nothing.
         */
        void rasterizeLine(Vec2 vec2, Vec2 vec22, int n, Collection collection) {
            float f;
            float f2;
            float f3;
            float f4 = vec2.x;
            float f5 = vec22.x;
            float f6 = vec2.y;
            float f7 = vec22.y;
            float dy = f6 - f7;
            if (Math.abs(f4 - f5) > Math.abs(dy)) {
                // walk along x, from the smaller x (f5) to the larger x (f4)
                if (!(f4 > f5)) {
                    f = f7;
                    f7 = f6;
                    f6 = f;
                    f = f5;
                    f5 = f4;
                    f4 = f;
                }
                f2 = f4 - f5;
                f3 = f6 - f7;
                f = (float)Math.floor(f5 / this.cellSize) * this.cellSize;
                // The bound is inclusive, so the column holding the end point is reached.
                while (f <= f4) {
                    float f8 = (f - f5) / f2 * f3 + f7;
                    float f9 = (f + this.cellSize - f5) / f2 * f3 + f7;
                    boolean bl = false;
                    // With n = 0, when the minor coordinate at the next step lies in another cell,
                    // that point is also added so the diagonal crossing is not missed.
                    if (n == 0 && (int)(f9 / this.cellSize) != (int)(f8 / this.cellSize)) {
                        bl = true;
                    }
                    collection.add(new Point2(f, f8));
                    if (bl) {
                        collection.add(new Point2(f, f9));
                    }
                    f += this.cellSize * (float)(n + 1);
                }
            } else if (Math.abs(dy) > 0.001) {
                // walk along y, from the smaller y (f7) to the larger y (f6)
                if (!(f6 > f7)) {
                    f = f7;
                    f7 = f6;
                    f6 = f;
                    f = f5;
                    f5 = f4;
                    f4 = f;
                }
                f2 = f4 - f5;
                f3 = f6 - f7;
                f = (float)Math.floor(f7 / this.cellSize) * this.cellSize;
                while (f <= f6) {
                    float f10 = (f - f7) / f3 * f2 + f5;
                    float f11 = (f + this.cellSize - f7) / f3 * f2 + f5;
                    boolean bl = false;
                    if (n == 0 && (int)(f11 / this.cellSize) != (int)(f10 / this.cellSize)) {
                        bl = true;
                    }
                    collection.add(new Point2(f10, f));
                    if (bl) {
                        collection.add(new Point2(f11, f));
                    }
                    f += this.cellSize * (float)(n + 1);
                }
            }
        }

        public Collection putCell(Point2 point2, Collection collection) {
            // NaN keys are logged but still stored.
            if (Float.isNaN(point2.x) || Float.isNaN(point2.y)) {
                Log.e((String)"SpatialHashSystem", (String)"WTF NAN MAN");
            }
            return (Collection)super.put(point2, collection);
        }

        @Override
        public int size() {
            // Counts only cells that hold something, so it can be smaller than the number of keys,
            // which includes empty cells.
            return this.occupiedCells().size();
        }

        @Override
        public String toString() {
            // Lists every key, empty ones too, as "x,y:" followed by each element and a comma.
            StringBuilder stringBuilder = new StringBuilder();
            for (Point2 point2 : (Set<Point2>) this.keySet()) {
                stringBuilder.append((Object)point2);
                stringBuilder.append(':');
                for (Object o : (Collection)this.get(point2)) {
                    stringBuilder.append(o);
                    stringBuilder.append(',');
                }
            }
            return stringBuilder.toString();
        }
    }

}
