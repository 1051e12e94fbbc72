/*
 * Swaps a page's bounds between the value taken at construction and the value present at the
 * latest redo. redo records the current bounds as afterSize before restoring beforeSize. undo sets
 * afterSize, so it needs a prior redo. redo skips canvas.refresh, but UndoManager.performRedo
 * refreshes afterwards.
 */
package app.undo;

import geom.Bounds;
import app.events.EventManager;
import com.alsatro.Page;
import com.alsatro.Workspace;

public class SizeChangeAction extends UndoableAction {
    Page target;
    Bounds beforeSize;
    Bounds afterSize;

    public SizeChangeAction(Page shape) {
        this.target = shape;
        this.beforeSize = shape.getBoundsRect();
    }

    @Override
    public String getName() {
        return "size change";
    }

    @Override
    public void undo(Workspace canvas, EventManager context) {
        target.setBoundsRect(afterSize);

        canvas.refresh();

        canvas.getCursor().update();
    }

    @Override
    public void redo(Workspace canvas, EventManager context) {
        afterSize = target.getBoundsRect();

        target.setBoundsRect(beforeSize);

        canvas.getCursor().update();
    }
}
