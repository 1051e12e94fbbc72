/*
 * Removes one shape together with the group and snap changes that its removal causes. prepare must
 * run first: it records group dissolving into setupGroup and removeLines, applies the linker right
 * away and collects the shape's snap snapshots from the canvas cache. redo saves each snapped
 * owner's current snapshot, restores the collected ones and replays the group and linker removals.
 * undo puts back the saved snapshots, restores the recorded group state and reapplies the linker.
 */
package app.undo;

import app.events.EventManager;
import app.shape.BaseShape;
import app.shape.ShapeContainer;
import app.shape2.ShapeLinker;
import app.shape2.ShapeTracker;
import app.snap3.ControlPoint;
import com.alsatro.Workspace;
import geometry.ShapeGroupUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RemoveShapesAction extends UndoableAction {
    private ShapeTracker removeGroup;
    private ShapeTracker setupGroup;
    private ShapeLinker removeLines;
    private List selection;
    private List savedStates;
    private String label;
    private ArrayList touchedShapes;
    private BaseShape shape;

    @Override
    public String getName() {
        return label;
    }

    @Override
    public String getDescription() {
        return getClass().getSimpleName()+(shape !=null? " "+shape.toString():" ");
    }

    public RemoveShapesAction(BaseShape shape) {
        this.removeGroup = new ShapeTracker();
        this.label = "removing shapes";
        this.touchedShapes = new ArrayList<>();
        this.shape = shape;
    }

    @Override
    public void undo(Workspace canvas, EventManager context) {
        for (Iterator i = savedStates.iterator(); i.hasNext(); ) {
            ControlPoint.Snapshot s = (ControlPoint.Snapshot)i.next();
            s.restore(false);
        }

        removeGroup.restore(null, null, context);
        removeLines.applyToCanvas(canvas, context);
    }

    @Override
    public void redo(Workspace canvas, EventManager context) {
        // Rebuilt on each redo, so undo restores only the snapshots taken by the latest redo; an
        // undo before any redo would meet a null list.
        savedStates = new ArrayList();
        for (Iterator i = selection.iterator(); i.hasNext(); ) {
            ControlPoint.Snapshot s = (ControlPoint.Snapshot)i.next();
            savedStates.add(s.getOwner().snapshot());
            s.restore(false);
        }

        // Emptied and passed to setupGroup.restore; undo later calls removeGroup.restore.
        removeGroup.clear();
        setupGroup.restore(removeGroup, null, context);
        removeLines.drawRemovals(canvas, context);
    }

    /**
     * Returns this so it can be chained onto the constructor.
     */
    public RemoveShapesAction prepare(Workspace canvas, EventManager context) {
        this.setupGroup = new ShapeTracker();
        this.removeLines = new ShapeLinker();

        ShapeGroupUtil.dissolveEmptyGroup(shape, setupGroup, removeLines);
        // The linker's changes reach the canvas here, before the shape itself is registered for
        // removal in the next step.
        removeLines.applyToCanvas(canvas, context);

        removeLines.removeShape(shape);

        selection = canvas.getCache().collectSnapsFor(shape, null);

        // Every key of setupGroup.states is cast to ShapeContainer, so the tracker must hold only
        // containers.
        for (Iterator iterator = setupGroup.states.keySet().iterator(); iterator.hasNext(); ) {
            ShapeContainer s2 = (ShapeContainer)iterator.next();
            touchedShapes.add(s2);
            touchedShapes.addAll(s2.getChildren2());
        }

        touchedShapes.addAll(removeLines.addedShapes);
        touchedShapes.addAll(removeLines.removedShapes);

        return this;
    }
}
