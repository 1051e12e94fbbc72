package app.shape2;

import app.events.EventManager;
import app.shape.GraphShape;
import app.undo.UndoableAction;
import com.alsatro.Workspace;

/**
 * Splits a line into two shapes or deletes it.
 *
 */

public class EraseLineCommand extends UndoableAction {
    private GraphShape line;
    private SplitCommand splitter;
    public EraseLineCommand(GraphShape line) {
        this.line = line;
        splitter = new SplitCommand(line);
    }

    @Override
    public String getName() {
        return "Erase line";
    }

    @Override
    public void undo(Workspace board, EventManager actions) {
        // Undoes the split first and then removes the line, the reverse of the order used in redo.
        splitter.undo(board, actions);
        board.detachShape(line, true);
    }

    @Override
    public void redo(Workspace board, EventManager actions) {
        board.addShape(line, true, true);
        splitter.redo(board, actions);
    }

    /**
     *
     * @param board
     * @param actions
     * @param deletePath
     * if false, the line is detached from the board after the split
     */
    public void undoPartial(Workspace board, EventManager actions, boolean deletePath) {
        // first perform the split.
        splitter.computeSplit(board, actions);
        // When deletePath is false, the line is detached without the final flag being true, unlike
        // in undo.
        if (!deletePath) {
            board.detachShape(line, false);
        }
    }
}
