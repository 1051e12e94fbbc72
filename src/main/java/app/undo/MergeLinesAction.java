/*
 * Keeps a merged group and the tracked group state around it, so the merge can be undone and
 * redone. redo empties mergeGroup, hands it to parentGroup.restore and detaches the target group
 * from the canvas. undo restores mergeGroup and adds the target back. Before any redo, mergeGroup
 * is a new, empty tracker.
 */
package app.undo;

import app.events.EventManager;
import app.shape.GroupShape;
import app.shape2.ShapeTracker;
import com.alsatro.Workspace;

import java.util.ArrayList;
import java.util.Collection;

public class MergeLinesAction extends UndoableAction {
    private ShapeTracker parentGroup;
    private ShapeTracker mergeGroup;
    private ArrayList mergedShapes;
    private GroupShape target;
    private Collection extraShapes;
    private String label;

    public MergeLinesAction(GroupShape target, ShapeTracker parentGroup) {
        this.mergeGroup = new ShapeTracker();
        this.label = "merge lines";

        this.target = target;
        this.parentGroup = parentGroup;

        mergedShapes = new ArrayList();
        // Holds the target followed by its children as they were at construction.
        mergedShapes.add(target);
        mergedShapes.addAll(target.getChildren2());
    }

    @Override
    public String getName() {
        return label;
    }

    @Override
    public String getDescription() {
        return getClass().getSimpleName()+target !=null? " "+target.toString():" "+ extraShapes !=null?","+ extraShapes.toString():" ";
    }

    @Override
    public void undo(Workspace canvas,  EventManager context) {
        mergeGroup.restore(null, null, context);
        canvas.addShape(target, false, false);

    }

    @Override
    public void redo(Workspace canvas,  EventManager context) {
        mergeGroup.clear();
        parentGroup.restore(mergeGroup, null, context);

        canvas.detachShape(target, false);
    }
}
