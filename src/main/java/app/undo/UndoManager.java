/*
 * Runs undo and redo on recorded actions against the workspace and task queue set by bindDocument.
 * Moving an action between stacks does not remove its old entry. Instead, pushing sets the
 * action's state to the stack it joined, and peekUndo and peekRedo drop top entries whose state no
 * longer matches. undo takes the top of the redo stack, runs its undo method and pushes it onto
 * the undo stack; redo does the opposite. addAction pushes a new action, clears the redo stack and
 * tracks the latest DrawShapeAction for findUndoTarget.
 */
package app.undo;

import app.events.EventManager;
import app.shape.BaseShape;
import app.snap3.LineAdjustment;
import com.alsatro.AppController;
import com.alsatro.Workspace;
import geometry.CrashLog;

import java.util.Iterator;
import java.util.LinkedList;

// Keeps the undo and redo stacks of actions; the undo stack holds at most 200 entries.
public class UndoManager {
    private AppController app;
    private EventManager context;
    private Workspace canvas;
    private DrawShapeAction lastDraw;
    private LinkedList redoStack;

    private LinkedList undoStack;

    public UndoManager(AppController app) {
        this.app = app;
        this.undoStack = new LinkedList();
        this.redoStack = new LinkedList();
    }

    /**
     * The action's state becomes UndoStack, so peekRedo later discards its stale redo-stack entry.
     */
    private void performUndo(UndoableAction item) {
        item.undo(canvas, context);
        canvas.refresh();
        pushUndo(item);
    }

    private void performRedo(UndoableAction undo) {
        undo.redo(canvas, context);
        canvas.refresh();
        pushRedo(undo);
    }

    private void pushRedo(UndoableAction action) {
        redoStack.add(action);
        action.state = UndoableAction.UndoState.RedoStack;
    }

    private void pushUndo(UndoableAction action) {
        undoStack.add(action);

        if (undoStack.size() > 200) {
            // The oldest action is dropped when the 201st is pushed.
            undoStack.pollFirst();
        }

        action.state = UndoableAction.UndoState.UndoStack;
    }

    public void onShapeAdded(BaseShape s) {
    }

    public void onShapeRemoved(BaseShape s) {
    }

    public synchronized void undo() {
        UndoableAction action = peekRedo();

        if (action != null) {
            performUndo(action);
        }
    }

    public synchronized void redo() {

        // redo refuses while the settings report a selection: it logs a stack trace and changes
        // nothing.
        if (app.getSettings().hasSelection()) {
            CrashLog.logStack(getClass().getSimpleName(), "perform undo while processing");
            return;
        }

        UndoableAction action = peekUndo();

        if (action != null) {
            performRedo(action);
        }
    }

    public synchronized UndoableAction peekRedo() {
        if (redoStack ==null || redoStack.isEmpty()) {
            return null;
        }

        // Stale entries are popped until the top entry's state is RedoStack; returns null if none
        // remain.
        while (((UndoableAction) redoStack.peekLast()).state != UndoableAction.UndoState.RedoStack) {
            redoStack.pollLast();

            // If we emptied the redostack, then quit trying.
            if (redoStack.isEmpty()) {
                return null;
            }
        }
        return ((UndoableAction) redoStack.peekLast());
    }

    public synchronized UndoableAction peekUndo() {
        if (undoStack ==null || undoStack.isEmpty()) {
            return null;
        }

        // Example: after redo moves A to the redo stack, A is still the last undo-stack entry, but
        // its state is RedoStack. This loop pops it and looks at the entry below.
        while (((UndoableAction) undoStack.peekLast()).state != UndoableAction.UndoState.UndoStack) {
            undoStack.pollLast();

            // If we emptied the undo stack, then quit trying.
            if (undoStack.isEmpty()) {
                return null;
            }
        }
        return ((UndoableAction) undoStack.peekLast());
    }


    /**
     * Looks back through live undo entries for lastDraw, which must exist and still hold a
     * transformer. Stale entries met on the way are removed and not counted. The limit is origMax,
     * plus one when the entry being checked is a LineAdjustment. Example with origMax 2: after a
     * plain action and then a LineAdjustment comes lastDraw, and lastDraw is returned. With two
     * plain actions first, it returns null.
     */
    public DrawShapeAction findUndoTarget(int origMax) {
        if (lastDraw == null || lastDraw.transformer == null) {
            return null;
        }

        Iterator it = undoStack.descendingIterator();
        int count = 0;

        while (it.hasNext()) {
            UndoableAction ua = (UndoableAction)it.next();
            if (ua.state != UndoableAction.UndoState.UndoStack) {
                it.remove();
                continue;
            }
            if (ua == lastDraw) {
                return lastDraw;
            }

            int maxDepth = origMax;
            if (ua instanceof LineAdjustment) {
                maxDepth++;
            }

            count++;
            if (count >= maxDepth) {
                return null;
            }
        }

        return null;
    }

    public synchronized void addAction(UndoableAction action) {
        pushUndo(action);

        CrashLog.logInfo("a"+action.getDescription());

        if (action instanceof DrawShapeAction) {
            // Only the newest DrawShapeAction keeps its transformer, so findUndoTarget can return
            // only that one.
            if (lastDraw != null) {
                lastDraw.transformer = null;
            }
            lastDraw = (DrawShapeAction)action;
        }

        // A new action removes every redoable entry.
        redoStack.clear();
    }

    /**
     * Both stacks are cleared.
     */
    public void clearHistory() {
         // Also forgets the tracked drawing, so findUndoTarget returns null until the next
         // DrawShapeAction.
         undoStack.clear();
        redoStack.clear();
        lastDraw = null;
    }

    /**
     * Must run before undo or redo, because the perform methods use canvas and context, which are
     * null until this sets them.
     */
    public void bindDocument() {
        this.canvas = app.getEditor();
        this.context = app.getTaskQueue();
    }
}
