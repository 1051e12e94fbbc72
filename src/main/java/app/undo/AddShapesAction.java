/*
 * Takes a group of shapes off the workspace and puts them back as a reversible step. redo starts a
 * new ShapeTracker and ShapeLinker, detaches each shape and lets ShapeGroupUtil.ungroupWithUndo
 * record its group changes into both, then applies the linker. undo uses those same two objects:
 * it reverses the linker, re-adds each shape with a ShapeUpdateEvent and restores the tracked
 * groups. undo needs an earlier redo, because both fields start null.
 */
package app.undo;

import app.events.EventManager;
import app.events.ShapeUpdateEvent;
import app.shape.BaseShape;
import app.shape2.ShapeLinker;
import app.shape2.ShapeTracker;
import com.alsatro.Workspace;
import geometry.ShapeGroupUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class AddShapesAction extends UndoableAction {
    private ShapeTracker addGroup;
    private ShapeLinker addLines;
    private final List originals;
    private final ArrayList shapes;

    public AddShapesAction(Collection shapes) {
        // Both lists are copied from the argument, so later changes to the caller's collection do
        // not reach this action.
        this.originals = new ArrayList<>(shapes);
        this.shapes = new ArrayList<>(shapes);
    }
    public AddShapesAction(BaseShape shape) {
        this(Collections.singletonList(shape));
    }

    @Override
    public String getName() {
        return "adding";
    }

    @Override
    public String getDescription() {
        return getClass().getSimpleName()+(shapes!=null?" "+shapes.toString():" ");
    }

    @Override
    public void undo(Workspace canvas,  EventManager context) {
        addLines.drawRemovals(canvas, context);

        for (Iterator i = shapes.iterator(); i.hasNext(); ) {
            BaseShape shape = (BaseShape) i.next();
            canvas.addShape(shape, true, false);
            context.post(new ShapeUpdateEvent(shape));
        }

        addGroup.restore(null, null, context);

    }

    @Override
    public void redo(Workspace canvas, EventManager context) {
        // New recorders on each redo keep changes from an earlier redo out of the next undo.
        addGroup = new ShapeTracker();
        addLines = new ShapeLinker();
        for (Iterator i = shapes.iterator(); i.hasNext(); ) {
            BaseShape shape = (BaseShape) i.next();

            canvas.detachShape(shape, true);

            ShapeGroupUtil.ungroupWithUndo(shape, addGroup, addLines, context);
        }

        // Applied once, after every shape's ungrouping has been recorded.
        addLines.applyToCanvas(canvas, context);

    }

}
