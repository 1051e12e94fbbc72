/*
 * Holds a list of shapes that undo detaches from the canvas and redo adds back. redo posts a
 * ShapeUpdateEvent for each re-added shape; undo posts no events.
 */
package app.undo;

import app.events.EventManager;
import app.events.ShapeUpdateEvent;
import app.shape.BaseShape;
import com.alsatro.Workspace;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

public class RemoveShapeAction extends UndoableAction {
    private LinkedList removedShapes;

    public RemoveShapeAction(Collection shapes) {
        // The list is filled from the argument, so later changes to the caller's collection do not
        // reach it.
        this.removedShapes = new LinkedList();
        this.removedShapes.addAll(shapes);
    }

    @Override
    public String getName() {
        return "removing shape";
    }

    @Override
    public String getDescription() {
        return getClass().getSimpleName()+(removedShapes !=null? " "+removedShapes.toString():" ");
    }

    @Override
    public void undo(Workspace canvas, EventManager context) {
        for (Iterator i = removedShapes.iterator(); i.hasNext(); ) {
            canvas.detachShape((BaseShape)i.next(), false);
        }
    }

    @Override
    public void redo(Workspace canvas, EventManager context) {
        for (Iterator i = removedShapes.iterator(); i.hasNext(); ) {
            BaseShape s = (BaseShape)i.next();
            // Shapes come back in the order given to the constructor.
            canvas.addShape(s, false, false);
            context.post(new ShapeUpdateEvent(s));
        }
    }
}
