/*
 * Keeps a set of child shapes and two display lists built from it: shape groups in order of
 * decreasing length, and all other children in index order. Adding or removing a child updates the
 * set and then the lists. Each group insertion or removal is passed up through every enclosing
 * CompositeShape, and the groups inside a nested composite are gathered into this level as well. A
 * combined outline path and the widest stroke are built lazily from the non-group list, and any
 * membership change clears them up the container chain. CompositeState snapshots the non-group
 * children so a later apply() can restore membership and record the containers it touched in a
 * ShapeTracker.
 */
package app.shape2;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;

import app.shape.BaseShape;
import app.shape.GraphShape;
import app.shape.ShapeContainer;
import app.shape.ShapeGroup;
import app.shape.Vec2;
import app.snap3.SnapManager;
import curves.BezierCurve;
import geometry.CrashLog;
import geometry.TransformMatrix;
import svg.SvgWriter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Although it implements ShapeContainer, it is not used by itself and is
 * only a base class for more specific functionality.
 */

public abstract class CompositeShape extends BaseShape implements ShapeContainer {

    private boolean debug2 = false;
    /**
     * The authoritative membership set. sortedShapes and otherShapes are derived lists that
     * insertShape and unlinkShape keep in step, and sortedShapes can also hold groups taken from
     * nested composites that are not in this set.
     */
    protected HashSet children = new HashSet();
    private ArrayList sortedShapes = new ArrayList(); // groups, sorted by decreasing length
    private ArrayList otherShapes = new ArrayList();  // other shapes, sorted by index
    /**
     * The external scale set by setSize. The cached path is held in scaled coordinates, and
     * drawOutline multiplies the stroke width by this value.
     */
    float scale = 1.0f;

    protected CompositeShape() {
        if (debug2) Log.d ("CompositeShape", "creating new Composite shape " + this);
    }

    /**
     * Figures out what kind of object is being added,
     * and where it goes in the display list
     */
    private void insertShape(BaseShape shape) {
        lockWrite();
        if (shape instanceof ShapeGroup) {
            ShapeGroup shapeGroup = (ShapeGroup) shape;
            boolean didInsert = false;
            // The scan inserts before the first strictly shorter group, so equal lengths keep
            // arrival order. With lengths [9,5,5], inserting 7 lands at index 1 to give [9,7,5,5],
            // while inserting 5 finds no shorter group and is appended.
            for (int i = 0; i < sortedShapes.size(); i++) {
                ShapeGroup group = (ShapeGroup)sortedShapes.get(i);
                if (shapeGroup.getLength() > group.getLength()) {
                    sortedShapes.add(i, shapeGroup);
                    didInsert = true;
                    break;
                }
            }
            if (!didInsert) sortedShapes.add(shapeGroup);
            // Passing the group to the parent composite makes every ancestor list it as well. The
            // recursion stops at a null container or one that is not a CompositeShape.
            ShapeContainer up = container;
            if (up != null && up instanceof CompositeShape) {
                CompositeShape compositeShape = (CompositeShape)up;
                compositeShape.insertShape(shapeGroup);
            }
            unlockWrite();
            return;
        }
        boolean didInsert = false;
        // Ascending by getIndex. A shape whose index equals an existing one goes after it, because
        // only a strictly greater index stops the scan.
        for (int i = 0; i < otherShapes.size(); i++) {
            BaseShape curve = (BaseShape)otherShapes.get(i);
            if (shape.getIndex() < curve.getIndex()) {
                otherShapes.add(i, shape);
                didInsert = true;
                break;
            }
        }
        if (!didInsert) otherShapes.add(shape);
        if (!(shape instanceof CompositeShape)) {
            unlockWrite();
            return;
        }
        // descend recursively into CompositeShape
        CompositeShape compositeShape = (CompositeShape) shape;
        // Each group found in the nested composite is inserted as a group here, which in turn
        // forwards it further up the chain.
        HashSet<ShapeGroup> groups = new HashSet<ShapeGroup>();
        AreaUpdater.collectFromShape(compositeShape,
                null, groups, false);
        for (ShapeGroup shapeGroup : groups) {
            insertShape(shapeGroup);
        }
        unlockWrite();
    }

    /**
     * An empty path doubles as the "not built" flag, so a composite whose children produce no path
     * rebuilds it on every call.
     */
    Path cachedPath = new Path();

    private Path buildPath() {
        if (!cachedPath.isEmpty()) return cachedPath;
        Path path;
        // Only GraphShape paths and nested composites' combined paths contribute, and GraphShapes
        // with a null path are skipped. Groups live in sortedShapes and never add to the outline.
        for (BaseShape baseShape : (ArrayList<BaseShape>) otherShapes) {
             if (baseShape instanceof GraphShape) {
                path = ((GraphShape) baseShape).getPath();
                if (path == null) continue;
                cachedPath.addPath(path);
                continue;
            }
            if (baseShape instanceof CompositeShape) {
                 CompositeShape composite = (CompositeShape) baseShape;
                 path = composite.buildPath();
                 cachedPath.addPath(path);
                 continue;
            }
        }
        return cachedPath;
    }

    protected abstract CompositeShape createEmptyCopy(HashMap map);
    /**
     * NaN means either not computed yet or no child had a numeric stroke width, so in the second
     * case getMaxStroke rescans on every call.
     */
    float maxStroke = Float.NaN;

    private float getMaxStroke() {
        if (!Float.isNaN(maxStroke)) return maxStroke;
        // updateMax can only raise maxStroke, which is why invalidateCache resets it to NaN before
        // any recomputation.
        for (BaseShape shape :  (ArrayList<BaseShape>)otherShapes) {
            if (shape instanceof GraphShape) {
                updateMax(shape.getStyle().getStrokeWidth());
                continue;
            }
            if (shape instanceof CompositeShape) {
                CompositeShape composite = (CompositeShape) shape;
                updateMax (composite.getMaxStroke());
                continue;
            }
        }
        return maxStroke;
    }

    /**
     * Parent composites embed this composite's path and stroke in their own caches, so the reset
     * has to walk up the container chain.
     */
    private void invalidateCache() {
        cachedPath.reset();
        maxStroke = Float.NaN;
        ShapeContainer container = this.container;
        if (container != null && container instanceof CompositeShape) {
            CompositeShape comp2 = (CompositeShape) container;
            comp2.invalidateCache();
        }
    }

    @Override
    public abstract SvgWriter.SvgNode toSvgElement(SvgWriter.RenderOptions opt);

    /**
     * Mirrors insertShape. Groups are removed here and from every ancestor composite, and a
     * removed nested composite has its collected groups unlinked one by one.
     */
    private void unlinkShape(BaseShape shape) {
        lockWrite();
        if (shape instanceof ShapeGroup) {
            sortedShapes.remove(shape);
            ShapeContainer up = container;
            if (up != null && up instanceof CompositeShape) {
                CompositeShape compositeShape = (CompositeShape) up;
                compositeShape.unlinkShape(shape);
            }
            unlockWrite();
            return;
        }
        otherShapes.remove(shape);
        if (!(shape instanceof CompositeShape)) {
            unlockWrite();
            return;
        }
        // descend recursively into CompositeShape
        CompositeShape compositeShape = (CompositeShape) shape;
        HashSet groups = new HashSet();
        AreaUpdater.collectFromShape(compositeShape,
                null, groups, false);
        for (Object groupObj : groups) {
            ShapeGroup shapeGroup = (ShapeGroup) groupObj;
            unlinkShape(shapeGroup);
        }
        unlockWrite();
    }

    /**
     * NaN widths are ignored, and the first numeric width starts from 0, so a negative width
     * yields 0. For widths NaN, 2, 5 the value goes NaN, then 2, then 5.
     */
    private void updateMax(float w) {
        if (Float.isNaN(w)) return;
        if (Float.isNaN(maxStroke)) maxStroke = 0;
        maxStroke = Math.max(maxStroke, w);
    }

    /**
     * Compute the bounds as the union of the bounds of all
     * children, skipping groups
     */
    @Override
    public void recomputeBounds () {
        lockRead(true);
        clearBounds();
        // Each non-group child recomputes its own bounds before the union, so the call recurses
        // through nested composites.
        for (Object shapeObj  :  children) {
            BaseShape shape = (BaseShape)shapeObj;
            if (shape instanceof ShapeGroup) continue;
            shape.recomputeBounds();
            unionRects(shape.getBounds());
        }
        unlockRead();
    }
    /**
     * external scaling transform
     */
    @Override
    public void setSize(float newScale) {
        if (scale == newScale) return;
        // Only the cached path is rescaled here, by the ratio of new to old scale; going from
        // scale 2 to 3 multiplies it by 1.5. Stroke width picks up the new scale at draw time.
        if (cachedPath != null && !cachedPath.isEmpty()) {
            TransformMatrix matrix = new TransformMatrix();
            matrix.setScaling(
                    newScale / scale,
                    newScale / scale);
            cachedPath = matrix.copyPathTransformed(cachedPath);
        }

        scale = newScale;
    }

    @Override
    public void applyTransform(TransformMatrix matrix) {
        super.applyTransform(matrix);
        lockRead(true);
        for (BaseShape child : (HashSet<BaseShape>) children) {
            child.applyTransform(matrix);
        }
        unlockRead();
        // The cached path is in scaled space, so the matrix is wrapped: points are first scaled by
        // 1/scale, then transformed, then scaled back by scale. An empty cache stays empty.
        TransformMatrix matrix2 = new TransformMatrix(matrix);
        matrix2.preScale(1.0f / scale,1.0f / scale);
        matrix2.postScale( scale, scale);
        cachedPath = matrix2.copyPathTransformed(cachedPath);
    }

    @Override
    public List getPoints() { return null; }

    /**
     * draws the combined path of all children with the widest stroke
     */
    public void drawOutline (Canvas canvas, Paint pathPaint) {
        Path path = buildPath();
        if (path.isEmpty()) return;
        // No outline is drawn when no child supplied a numeric stroke width. Otherwise the width
        // is scaled, so a widest stroke of 4 at scale 0.5 draws 2 wide.
        if (Float.isNaN(getMaxStroke())) return;
        pathPaint.setStrokeWidth(getMaxStroke() * scale);
        applyHighlight(pathPaint);
        canvas.drawPath(path, pathPaint);
        // Clears the mask filter that applyHighlight may have set, so later drawing with the
        // shared paint does not carry it over.
        pathPaint.setMaskFilter(null);
    }

    /**
     * Records the non-group children present when it is created. apply() later brings the live
     * child set back to that record.
     */
    class CompositeState extends ShapeState {
        HashSet snapshot;

        CompositeState() {
            snapshot = new HashSet();
            lockRead(true);
            for (BaseShape shape:(HashSet<BaseShape>)children) {
                if (shape instanceof  ShapeGroup) continue;
                snapshot.add(shape);
            }
            unlockRead();
        }

        @Override
        public ShapeContainer getOwner() {
            return CompositeShape.this;
        }

        @Override
        public ShapeTracker apply() {
            ShapeTracker tracker = new ShapeTracker();
            // Saves this composite's current membership first so the change can be reversed. For
            // each shape being restored, its current parent's state is saved before addShape pulls
            // the shape away from that parent.
            tracker.save(CompositeShape.this);
            // add missing shapes
            HashSet toAdd = new HashSet(snapshot);
            toAdd.removeAll(children);
            for (BaseShape thisShape:(Set<BaseShape>)toAdd) {
                if (thisShape instanceof  ShapeGroup) continue;
                tracker.saveShape(thisShape.getParent());
                addShape(thisShape);
            }
            // remove new shapes
            HashSet toRemove = new HashSet(children);
            // Children added after the snapshot are removed. removeShape clears their container,
            // and the tracker records no state for them.
            toRemove.removeAll(snapshot);
            for (BaseShape thisShape:(Set<BaseShape>)toRemove) {
                if (thisShape instanceof  ShapeGroup) continue;
                removeShape(thisShape);
            }
            return tracker;
        }
    }
    @Override
    public ShapeState getBounds2() {
        return new CompositeState();
    }

    /**
     * Groups are listed only at the root, because every nested group is forwarded up to the
     * top-level composite. The result is a new list.
     */
    public Collection allShapes() {
        ArrayList shapes = new ArrayList();
        if (container == null) shapes.addAll(sortedShapes);
        shapes.addAll(otherShapes);
        return shapes;
    }

    /**
     * post-condition: the passed-in path belongs as a child to this shape,
     * and its parent is set to this group.
     */
    @Override
    public boolean addShape(BaseShape shape) {
        // The shape is detached from its previous container before this lock is taken. As a
        // result, adding a shape that is already a child here removes it and inserts it again, and
        // the call returns true.
        if (shape == this) return false;
        if (shape.container != null) {
            shape.container.removeShape(shape);
        }
        lockWrite();
        if (children.add(shape)) {
            shape.setContainer(this);
            insertShape(shape);
            unlockWrite();
            // The cache is cleared after the lock is released. invalidateCache also clears every
            // ancestor composite.
            invalidateCache();
            return true;
        }
        unlockWrite();
        return false;
    }

    /**
     * Returns the live set without locking, and later calls to clearChildren replace it.
     */
    public Set getChildren3() {
        return children;
    }

    @Override
    public boolean removeShape(BaseShape shape) {
        if (shape instanceof BezierCurve) {
            // A Bezier removal is logged with its stack trace, but the removal still goes ahead.
            CrashLog.logStack(getClass().getSimpleName(), "attempt to remove Bezier from Composite");
        }
        lockWrite();
        if (children.remove(shape)) {
            // The container is cleared only while it still points here, so a shape that has
            // already been moved keeps its new container.
            if (shape.container == this)
                shape.setContainer(null);
            unlinkShape(shape);
            unlockWrite();
            invalidateCache();
            return true;
        }
        unlockWrite();
        return false;
    }

    @Override
    public Object clone() {
        return copyShape();
    }

    @Override
    public Collection getChildren2() {
        lockRead(true);
        ArrayList copyList = new ArrayList(children);
        unlockRead();
        return copyList;
    }

    public int childCount() { return  children.size(); }

    @Override
    public BaseShape copyShape() {
        HashSet nodes = new HashSet();
        HashSet edges = new HashSet();
        HashMap map = new HashMap();
        // createEmptyCopy fills the map while it copies the children, and rebuildAreas and
        // propagate read that map afterwards, so these steps must run in this order.
        AreaUpdater.collectFromShape(this, nodes, edges, false);
        CompositeShape comp2 = createEmptyCopy(map);
        AreaUpdater.rebuildAreas(nodes, edges, map);
        SnapManager.propagate(map);
        return comp2;
    }

    public void invalidate () {
        invalidateCache();
    }

    @Override
    public BaseShape copy(HashMap map) {
        // A copy already recorded in the map is reused; otherwise a new copy is built. A null map
        // is replaced by a fresh one, which the caller then never sees.
        if (map==null || !map.containsKey(this)) {
            if (map==null) map = new HashMap();
            return createEmptyCopy(map);
        }
        return (BaseShape) map.get(this);
    }

    @Override
    public Collection getChildren() {
        ArrayList shapes = new ArrayList();
        // Flattens one level down through each child's own getChildren. A direct child appears
        // only if its getChildren returns it.
        for  (BaseShape shape:(HashSet<BaseShape>)children) {
            shapes.addAll(shape. getChildren());
        }

        return shapes;
    }

    void clearChildren() {
        // Removal works from an array copy so the set is not changed while it is being walked.
        // Each removal clears the child's container and unlinks it from the display lists.
        BaseShape[] shapes = (BaseShape[]) children.toArray(new BaseShape[0]);
        for (BaseShape child:shapes) {
            removeShape(child);
        }
        // The fresh collections drop anything still left in the lists, such as groups forwarded
        // from deeper levels.
        this.children = new HashSet();
        this.sortedShapes = new ArrayList();
        this.otherShapes = new ArrayList();
    }

    @Override
    public void draw(Canvas canvas, Paint pathPaint, int drawpass) {
        // If the read lock cannot be taken, this composite draws nothing on this pass.
        if (!lockRead(false)) return;
        boolean isRoot = container == null;
        // Only the root draws the outline, since its cached path already holds every nested
        // composite's path.
        if (drawpass == 2 && isRoot) { // only draw outline for top-level composite
            drawOutline(canvas, pathPaint);
        }

        // draw sorted groups first (top level only), other shapes afterwards
        // in index order
        if (isRoot) for (BaseShape shape : (ArrayList<BaseShape>) sortedShapes) {
            shape.draw(canvas, pathPaint, drawpass);
        }
        for (BaseShape shape : (ArrayList<BaseShape>) otherShapes) {
            // lines are drawn in pass 0 during the outline pass
            if (drawpass == 2 && shape instanceof GraphShape) {
                shape.draw(canvas, pathPaint, 0);
                continue;
            }
            shape.draw(canvas, pathPaint, drawpass);
        }

        unlockRead();
    }

    @Override
    public Vec2 nearestPoint(Vec2 point, float offset) {
        return null;
    }

    @Override
    public Vec2[] getControlPoints() { return null; }

}
