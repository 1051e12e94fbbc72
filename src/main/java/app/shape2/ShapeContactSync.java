/*
 * Keeps the links between graph shapes in step after a group changes. onGroupEvent passes each
 * GroupEvent to applyChange. applyChange compares the shapes now under the group with the sets
 * recorded on the event, unlinking shapes that left, relinking those that stay and linking new
 * indexed ones against the rest. All changes are gathered into one ShapeLinker and applied to the
 * canvas together at the end. attach must run before notifyContact or any event, since it sets the
 * event bus, scheduler and linker this class reads.
 */
package app.shape2;

import android.util.Log;

import app.events.EventManager;
import app.events.GroupEvent;
import app.handlers.ContactBase;
import app.handlers.EventHandler;
import app.shape.BaseShape;
import app.shape.GraphShape;
import app.shape.ShapeContainer;
import app.shape.ShapeGroup;
import app.shape.ShapeManager;

import com.alsatro.Workspace;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

public class ShapeContactSync extends ContactBase implements EventHandler {
    private static boolean debugEnabled;
    private HashMap cache = new HashMap();
    private EventManager eventBus;
    private ShapeLinker2 shapeEditor;
    private ShapeManager model;

    public ShapeContactSync(Workspace p) {
        super(p);
    }

    private HashSet diffShapes(Collection a, Set b, ShapeLinker linker) {
        // Endpoints of a are mapped before the shapes in b call syncGraphLoc, and unlinking from
        // that map adds each affected shape to touched. A second pass then unlinks a against b.
        // Both results merge into the caller's linker, and touched is returned.
        HashMap map = this.shapeEditor.mapEndpoints(a);
        HashSet touched = new HashSet();
        linker.mergeFrom(this.shapeEditor.unlinkMap(map, touched));
        for (GraphShape graphShape : (Set<GraphShape>) b) {
            graphShape.syncGraphLoc();
        }
        linker.mergeFrom(this.shapeEditor.unlinkEach(a, b, touched));
        return touched;
    }

    @Override // app.handlers.EventHandler
    public void onGroupEvent(GroupEvent groupEvent) {
        // Events from the bus are applied with z set to false, which is passed on to
        // applyToCanvasAnimated.
        applyChange(groupEvent, false);
    }

    public void attach(Workspace workspace, EventManager eventManager) {
        this.eventBus = eventManager;
        this.workspace = workspace;
        // workspace is the inherited field, and the linker comes from the workspace's scheduler.
        this.model = this.workspace.getScheduler();
        this.shapeEditor = this.model.getLinker();
    }

    void applyChange(GroupEvent groupEvent, boolean z) {
        HashSet hashSet;
        // When debugFlagK is set, cached data for every graph shape under the group is invalidated
        // first.
        if (groupEvent.debugFlagK) {
            HashSet hashSet2 = new HashSet();
            AreaUpdater.collectFromShape(groupEvent.group, hashSet2, null, false);
            this.workspace.getCache().invalidate(hashSet2);
        }
        ShapeContainer shapeContainer = groupEvent.group;
        // Only groups with no container are processed; nested groups pass through with no change.
        if (((BaseShape) shapeContainer).container == null) {
            HashSet hashSet3 = new HashSet();
            // hashSet3 holds the graph shapes now under the group. hashSet4 is a working copy of
            // setI, and hashSet is a copy of sharedSetJ, or empty when that is null.
            AreaUpdater.collectFromShape(shapeContainer, hashSet3, null, false);
            HashSet hashSet4 = new HashSet(groupEvent.setI);
            if (groupEvent.sharedSetJ != null) {
                hashSet = new HashSet(groupEvent.sharedSetJ);
            } else {
                hashSet = new HashSet();
            }
            LinkedList linkedList2 = new LinkedList();
            ShapeLinker linker = new ShapeLinker();
            Set<GraphShape> hashSet5 = new HashSet(groupEvent.setI);
            // Shapes in setI that are no longer under the group and not listed in sharedSetH are
            // treated as removed. Example: with setI {a,b,c}, the group now holding {a,b} and
            // sharedSetH {b}, the result is {c}.
            hashSet5.removeAll(hashSet3);
            if (groupEvent.sharedSetH != null) {
                hashSet5.removeAll(groupEvent.sharedSetH);
            }
            if (debugEnabled) {
                Log.d(getClass().getSimpleName(), "removedShapes " + hashSet5);
            }
            for (GraphShape graphShape : hashSet5) {
                // Linking with a null target detaches the shape, and any intersections found are
                // queued in linkedList2. The shape is then dropped from both working sets so later
                // steps skip it.
                linker.mergeFrom(this.shapeEditor.linkNode(graphShape, null, linkedList2, false));
                hashSet4.remove(graphShape);
                hashSet.remove(graphShape);
            }
            HashSet hashSet6 = new HashSet(hashSet);
            // Shapes both in sharedSetJ and still in the working set are diffed against it, and
            // the returned set later feeds linkLines.
            hashSet6.retainAll(hashSet4);
            HashSet diffShapes = diffShapes(hashSet6, hashSet4, linker);
            hashSet.removeAll(hashSet6);
            Iterator it = linkedList2.iterator();
            while (it.hasNext()) {
                LineIntersection lineIntersection = (LineIntersection) it.next();
                // Lines from queued intersections that lie inside the group join that set too.
                if (lineIntersection.lineA.isDescendantOf((BaseShape) shapeContainer)) {
                    diffShapes.add(lineIntersection.lineA);
                }
                if (lineIntersection.lineB.isDescendantOf((BaseShape) shapeContainer)) {
                    diffShapes.add(lineIntersection.lineB);
                }
            }
            HashSet hashSet7 = new HashSet();
            Iterator it2 = hashSet6.iterator();
            while (it2.hasNext()) {
                hashSet7.addAll(((GraphShape) it2.next()).getLinkedItems());
            }
            Iterator it3 = hashSet7.iterator();
            while (it3.hasNext()) {
                // Every item linked to a diffed shape is refreshed in the workspace.
                this.workspace.updateShapeNotify((ShapeGroup) it3.next(), false, false);
            }
            Set set = new HashSet(groupEvent.setG);
            // Containers in setG that are no longer direct children of the group have their graph
            // shapes resynced and relinked among themselves.
            set.removeAll(shapeContainer.getChildren2());
            Iterator it4 = set.iterator();
            while (it4.hasNext()) {
                BaseShape baseShape = (BaseShape) it4.next();
                if (baseShape instanceof ShapeContainer) {
                    HashSet hashSet8 = new HashSet();
                    AreaUpdater.collectFromShape((ShapeContainer) baseShape, hashSet8, null, false);
                    for (GraphShape graphShape3 : (Set<GraphShape>) hashSet8) {
                        graphShape3.syncGraphLoc();
                        linker.mergeFrom(this.shapeEditor.linkNode(graphShape3, hashSet8, linkedList2, false));
                    }
                }
            }
            HashSet hashSet9 = new HashSet(hashSet3);
            // Graph shapes under the group but not in setI are the added ones.
            hashSet9.removeAll(groupEvent.setI);
            if (debugEnabled) {
                Log.d(getClass().getSimpleName(), "addedLines " + hashSet9);
            }
            for (GraphShape graphShape4 : (Set<GraphShape>) hashSet9) {
                // Only indexed shapes are linked, and each is linked against the working set
                // before being added to it, so each pair is linked once. With working set {x} and
                // added a then b, a links against {x} and b against {x,a}. If the set starts
                // empty, the first shape is only added.
                if (graphShape4.isIndexed()) {
                    if (groupEvent.sharedSetH != null) {
                        groupEvent.sharedSetH.add(graphShape4);
                    }
                    if (!hashSet4.isEmpty()) {
                        if (groupEvent.sharedSetJ != null) {
                            groupEvent.sharedSetJ.remove(graphShape4);
                        }
                        graphShape4.syncGraphLoc();
                        linker.mergeFrom(this.shapeEditor.linkNode(graphShape4, hashSet4, null, false));
                    }
                    hashSet4.add(graphShape4);
                }
            }
            this.workspace.updateShapeNotify((BaseShape) shapeContainer, false, false);
            if (groupEvent.sharedSetD != null) {
                // With sharedSetD present, debugFlagE selects mapAll. Otherwise unmatched items
                // are mapped, the current shapes are marked dirty and each group in sharedSetD is
                // removed from its parent. Without sharedSetD the linker is cleaned up.
                if (groupEvent.debugFlagE) {
                    this.shapeEditor.mapAll(linker, groupEvent.sharedSetD);
                } else {
                    this.shapeEditor.mapUnmatched(linker, groupEvent.sharedSetD);
                    this.shapeEditor.markDirty(hashSet3);
                    Iterator it5 = groupEvent.sharedSetD.iterator();
                    while (it5.hasNext()) {
                        ShapeGroup shapeGroup = (ShapeGroup) it5.next();
                        BaseShape parent = shapeGroup.getParent();
                        if (parent != null) {
                            ((ShapeContainer) parent).removeShape(shapeGroup);
                        }
                    }
                }
            } else {
                this.shapeEditor.cleanup(linker);
            }
            // The gathered changes are applied in one pass. Containers are updated, the lines of a
            // SimpleComposite are linked, added polygons are placed and everything is shown on the
            // canvas, with setF passed to collectPolygons when present.
            linker.removeShapesFromContainers();
            if (shapeContainer instanceof SimpleComposite) {
                linker.mergeFrom(this.shapeEditor.linkLines((SimpleComposite) shapeContainer, diffShapes, null));
            }
            linker.placeAddedPolygons();
            linker.applyToCanvasAnimated(this.workspace, this.eventBus, z);
            if (groupEvent.setF != null) {
                linker.collectPolygons(groupEvent.setF);
            }
        }
    }

    public void notifyContact() {
        // Uses eventBus from attach to register this handler for ShapeContactEvent.
        this.eventBus.registerProcessor(this, "ShapeContactEvent");
    }
}
