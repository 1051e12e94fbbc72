/*
 * Collects a net set of shape additions and removals for one edit, then applies them. addShape and
 * removeShape cancel each other, so a shape is never in both sets. mergeFrom replays another
 * linker through the same methods and also takes over its observers and changed flag.
 * placeAddedPolygons finds containers for new open groups, and removeShapesFromContainers takes
 * removed groups out of their parents. applyToCanvas pushes the sets to the workspace, while
 * drawRemovals does the inverse for shapes that are not groups.
 */
package app.shape2;

import app.events.EventManager;
import app.shape.BaseShape;
import app.shape.SegmentPath;
import app.shape.ShapeContainer;
import app.shape.ShapeGroup;
import app.undo.UndoableAction;
import com.alsatro.Workspace;
import geometry.CrashLog;
import geometry.ShapeGroupUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ShapeLinker {
    public HashSet addedShapes = new HashSet();
    public HashSet removedShapes = new HashSet();
    /**
     * Only mergeFrom fills this set within this class.
     */
    private HashSet observers = new HashSet();
    // whether anything has been marked as changed.
    public boolean changed = false;

    /**
     * Builds a new SimpleComposite holding the distinct roots of elements. The composite is itself
     * recorded as added, so it is applied along with the other shapes.
     */
    private SimpleComposite collectIntoContainer(Set elements) {
        HashSet roots = new HashSet();
        for (BaseShape s : (Set<BaseShape>) elements) {
            roots.add(s.getRoot());
        }
        SimpleComposite container = new SimpleComposite();
        addShape(container);
        for (BaseShape r : (HashSet<BaseShape>) roots) {
            container.addShape(r);
        }
        return container;
    }

    private void addObserver(UndoableAction a) {
        observers.add(a);
    }

    public boolean placeAddedPolygons() {
        // The loop runs over an array copy because collectIntoContainer adds to addedShapes while
        // it runs. A composite created this way is not visited in the same pass.
        for (BaseShape shape : (BaseShape[]) addedShapes.toArray(new BaseShape[0])) {
            if (shape instanceof ShapeGroup) {
                ShapeGroup shapeGroup = (ShapeGroup) shape;
                if (shape.container == null) {
                    if (shapeGroup.closed) {
                        CrashLog.logStack(getClass().getSimpleName(), "destroyed polygon added to container");
                    } else {
                        HashSet nodes = new HashSet(shapeGroup.getElements(true, false));
                        BaseShape common = ShapeGroupUtil.findCommonAncestor(nodes);
                        // A SegmentPath ancestor is replaced by its parent before the group is
                        // added.
                        if (common != null && common instanceof SegmentPath) {
                            common = common.getParent();
                        }
                        boolean done = common != null && ((ShapeContainer) common).addShape(shape);
                        // If there is no ancestor or the add fails, the group goes into a new
                        // composite of the selectable elements' roots. With nothing selectable, it
                        // stays without a container.
                        if (!done) {
                            Set selectable = ShapeGroupUtil.filterSelectable(nodes);
                            if (selectable != null && !selectable.isEmpty()) {
                                collectIntoContainer(selectable).addShape(shape);
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    public void mergeFrom(ShapeLinker that) {
        if (that == null) {
            return;
        }
        for (Iterator it = that.addedShapes.iterator(); it.hasNext(); ) {
            addShape((BaseShape) it.next());
        }
        for (Iterator it = that.removedShapes.iterator(); it.hasNext(); ) {
            removeShape((BaseShape) it.next());
        }
        for (Iterator it = that.observers.iterator(); it.hasNext(); ) {
            addObserver((UndoableAction) it.next());
        }
        this.changed |= that.changed;
    }

    public void markChanged(boolean c) {
        // ORs in the flag, so it can be set but never cleared.
        changed |= c;
    }

    public void addShape(BaseShape s) {
        if (removedShapes.contains(s)) {
            removedShapes.remove(s);
        } else {
            addedShapes.add(s);
        }
    }

    public void removeShape(BaseShape s) {
        if (addedShapes.contains(s)) {
            addedShapes.remove(s);
        } else {
            removedShapes.add(s);
        }
    }

    public boolean removeShapesFromContainers() {
        boolean done = true;
        for (BaseShape s : (HashSet<BaseShape>) removedShapes) {
            if (!(s instanceof ShapeGroup)) {
                continue;
            }
            // A failed removal makes the result false, but the loop goes on through the rest.
            ShapeContainer c = (ShapeContainer) s.getParent();
            if (c != null && !c.removeShape(s)) {
                CrashLog.logStack("ShapeLinker", "remove Shape from shape container failed, beware");
                done = false;
            }
        }
        return done;
    }

    void collectPolygons(HashSet polygons) {
        for (BaseShape s : (HashSet<BaseShape>) removedShapes) {
            if (!(s instanceof ShapeGroup)) {
                continue;
            }
            polygons.add((ShapeGroup) s);
        }
    }

    public void drawRemovals(Workspace workspace, EventManager eventManager) {
        // Inverse of applyToCanvas for non-group shapes: removed ones are put back and added ones
        // are detached. Groups are skipped in both loops.
        for (BaseShape s : (HashSet<BaseShape>) removedShapes) {
            if (s instanceof ShapeGroup) {
                continue;
            }
            workspace.addShape(s, false, false);
            workspace.updateShapeNotify(s, false, false);
        }
        for (BaseShape s : (HashSet<BaseShape>) addedShapes) {
            if (s instanceof ShapeGroup) {
                continue;
            }
            workspace.detachShape(s, false);
        }
    }

    public void applyToCanvas(Workspace workspace, EventManager eventManager) {
        applyToCanvasAnimated(workspace, eventManager, false);
    }

    public void applyToCanvasAnimated(Workspace workspace, EventManager eventManager, boolean animate) {
        // Added shapes are added and notified with the animate flag, and every removed shape is
        // detached, groups included.
        for (BaseShape s : (HashSet<BaseShape>) addedShapes) {
            workspace.addShape(s, false, animate);
            workspace.updateShapeNotify(s, false, animate);
        }
        for (BaseShape s : (HashSet<BaseShape>) removedShapes) {
            workspace.detachShape(s, false);
        }
    }
}
