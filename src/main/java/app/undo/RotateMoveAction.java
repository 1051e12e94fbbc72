/*
 * Moves a list of shapes by a stored transform and back. The constructor keeps the given matrix as
 * fromTransform and derives toTransform from it with invertInto. undo applies fromTransform and
 * redo applies toTransform, each under the shape's write lock. The canvas is notified for each
 * shape after its lock is released.
 */
package app.undo;

import app.events.EventManager;
import app.shape.BaseShape;
import com.alsatro.Workspace;
import geometry.TransformMatrix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class RotateMoveAction extends UndoableAction {
    private List shapes;

    private TransformMatrix fromTransform;
    private TransformMatrix toTransform;

    // Switches the display name of the action to "auto-align"
    public boolean autoAlign = false;

    @Override
    public String getName() {
        return autoAlign?"auto-align":"rotating and moving";
    }

    @Override
    public String getDescription() {
        return getClass().getSimpleName()+(shapes !=null? " "+shapes.toString():" ");
    }

    public RotateMoveAction(BaseShape shape, TransformMatrix mat) {
        // The delegated constructor copies the empty list into a new ArrayList, so the shape is
        // added to that copy, which is the list undo and redo use.
        this(new LinkedList(), mat);
        this.shapes.add(shape);
    }

    public RotateMoveAction(Collection shapes, TransformMatrix mat) {
        this.shapes = new ArrayList((shapes));
        this.fromTransform = new TransformMatrix(mat);
        this.toTransform = new TransformMatrix();
        this.fromTransform.invertInto(toTransform);
    }

    @Override
    public void undo(Workspace canvas, EventManager context) {
        for (Iterator i = shapes.iterator(); i.hasNext(); ) {
            BaseShape shape = (BaseShape) i.next();
            shape.lockWrite();
            shape.applyTransform(fromTransform);
            shape.unlockWrite();

            canvas.updateShapeNotify(shape, false, false);
        }
    }

    @Override
    public void redo(Workspace canvas, EventManager context) {
        for (Iterator i = shapes.iterator(); i.hasNext(); ) {
            BaseShape shape = (BaseShape) i.next();
            shape.lockWrite();
            shape.applyTransform(toTransform);
            shape.unlockWrite();

            canvas.updateShapeNotify(shape, false, false);
        }
    }
}
