/*
 * Keeps undo entries in a list used as a stack: pushDrag wraps a drag session in AutoSnapUndo, and
 * push appends any entry. undo removes the newest entry and calls its redo, which for a drag entry
 * puts the target back in its captured state, then refreshes the selection menu. peek returns the
 * newest entry without removing it.
 */
package app.snap;

import app.events.EventManager;
import app.undo.UndoableAction;

import com.alsatro.Workspace;
import com.alsatro.ui.menu.SelectionMenu;

import java.util.LinkedList;

public class UndoStack {
    private LinkedList entries;
    private SelectionMenu toolbar;
    private Workspace canvas;
    private EventManager document;

    public UndoStack(Workspace canvas, EventManager doc, SelectionMenu selection) {
        entries = new LinkedList();
        this.canvas = canvas;
        this.document = doc;
        this.toolbar = selection;
    }

    public void pushDrag(DragAction action, boolean automatic, DragTarget target) {
        entries.add(new AutoSnapUndo(automatic, action, target));
    }

    public void push(UndoableAction action) {
        entries.add(action);
    }

    public void reset() {

    }

    public void undo() {
        // pollLast returns null on an empty list, so undo then does nothing.
        UndoableAction action = (UndoableAction) entries.pollLast();
        if (action != null) {
            action.redo(canvas, document);
            toolbar.redrawItems();
            toolbar.refresh();
            toolbar.updateVisibility();
        }
    }

    public UndoableAction peekNothing() {
        return null;
    }

    public UndoableAction peek() {
        return (UndoableAction) entries.peekLast();
    }

    public void clear() {
        entries.clear();
    }
}
