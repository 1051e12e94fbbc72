/*
 * Wraps a drag session as an undo entry. Its redo resets the dragged target, restores the state
 * the session captured, refreshes the workspace and commits the target so its handle view moves to
 * the restored place.
 */
package app.snap;

import app.events.EventManager;
import app.undo.UndoableAction;

import com.alsatro.Workspace;

class AutoSnapUndo extends UndoableAction {
    private boolean autoSnap;
    private DragAction dragAction;
    private DragTarget target;

    public AutoSnapUndo(boolean autoSnap, DragAction dragAction, DragTarget target) {
        this.autoSnap = autoSnap;
        this.dragAction = dragAction;
        this.target = target;
    }

    @Override
    public String getName() {
        // The flag only picks the label shown for the entry.
        if (autoSnap)
           return "auto snap";
        else
            return "last edit";
    }

    @Override
    public void undo(Workspace canvas, EventManager doc) {

    }

    @Override
    public void redo(Workspace canvas, EventManager doc) {
        dragAction.start();
        dragAction.finish();
        canvas.refresh();
        target.commit();
    }
}
