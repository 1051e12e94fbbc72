/*
 * Tracks group state around a split so the split can be reversed and replayed. redo empties
 * resultGroup and hands it to splitGroup.restore before adding the split shape. undo restores
 * resultGroup first, then detaches the split shape.
 */
package app.undo;

import app.events.EventManager;
import app.shape.GroupShape;
import app.shape2.ShapeTracker;
import com.alsatro.Workspace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

/**
 * splitGroup is the tracker passed to the constructor. The split shape is detached on undo and
 * added back on redo.
 */
public class SplitShapesAction extends UndoableAction {
    private GroupShape splitShape;
    private ShapeTracker splitGroup;
    private ShapeTracker resultGroup;
    private ArrayList shapes;
    private Collection splitSet;

    public SplitShapesAction(Collection resultShapes, GroupShape splitShape, ShapeTracker splitGroup) {
        this.splitGroup = splitGroup;
        this.resultGroup = new ShapeTracker();

        this.splitSet = new HashSet(resultShapes);
        this.shapes = new ArrayList();
        this.shapes.addAll(resultShapes);
        // shapes lists the results followed by the split shape; splitSet holds only the results,
        // without duplicates.
        this.shapes.add(splitShape);
        this.splitShape = splitShape;
    }

    @Override
    public String getName() {
        return "splitting shapes";
    }

    @Override
    public String getDescription() {
        return getClass().getSimpleName()+splitShape !=null? " "+splitShape.toString():" "+ splitSet !=null?","+ splitSet.toString():" ";
    }

    @Override
    public void undo(Workspace canvas,  EventManager context) {
        resultGroup.restore(null, null, context);

        canvas.detachShape(splitShape, false);
    }

    @Override
    public void redo(Workspace canvas,  EventManager context) {
        resultGroup.clear();
        splitGroup.restore(resultGroup, null, context);

        canvas.addShape(splitShape, false, false);
    }
}
