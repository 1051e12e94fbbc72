/*
 * Base for every reversible step. state names the UndoManager stack that currently holds the
 * action; it starts at Discard until a push method sets it. getDescription falls back to getName.
 */
package app.undo;

import app.events.EventManager;
import com.alsatro.Workspace;

public abstract class UndoableAction {
    UndoState state = UndoState.Discard;


    int undoDepth = 0;
    int redoDepth = 0;

    enum UndoState {
        UndoStack,
        RedoStack,
        Discard
    }

    public abstract String getName();

    public String getDescription() {
        return getName();
    }

    public abstract void undo(Workspace canvas, EventManager context);
    public abstract void redo(Workspace canvas, EventManager context);
}
