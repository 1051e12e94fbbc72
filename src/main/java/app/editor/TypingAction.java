/*
 * Undoable edit that replaces a text shape's content. redo saves the current text, sets the new
 * text, and records shape changes in a fresh ShapeLinker. Text that is empty or a single space
 * removes and ungroups the shape; otherwise an unindexed shape is added. The changes are then
 * applied to the canvas. undo restores the saved text and reverts the recorded changes. redo must
 * run before undo, because only redo creates savedText and both state objects.
 */
package app.editor;

import app.undo.UndoableAction;
import app.events.EventManager;
import app.shape2.ShapeLinker;
import app.shape2.ShapeTracker;
import com.alsatro.Workspace;
import geometry.ShapeGroupUtil;

import java.util.LinkedList;
import java.util.List;

public class TypingAction extends UndoableAction {

    private List targets = new LinkedList();
    private TextShape target;
    private ShapeTracker selectionState;
    private ShapeLinker transformState;

    private CharSequence savedText;
    private CharSequence newText;

    public TypingAction(TextShape shape, CharSequence replacement) {
        targets.add(shape);
        this.target = shape;
        // The replacement is stored as a String.
        this.newText = replacement.toString();
    }

    @Override
    public String getName() {
        return "typing";
    }

    @Override
    public void undo(Workspace document, EventManager events) {

        // resizing is set before setText in both undo and redo.
        target.resizing = true;
        target.getEditText().setText(savedText);
        transformState.drawRemovals(document, events);
        selectionState.restore(null, null, events);
        document.refresh();
    }

    @Override
    public void redo(Workspace document, EventManager events) {

        // The old text is captured on every redo, so a redo after an undo records the current
        // content again.
        savedText = target.getEditText().getText().toString();
        target.resizing = true;
        target.getEditText().setText(newText);

        // Fresh state objects on each redo mean undo reverts only the latest redo's changes.
        selectionState = new ShapeTracker();
        transformState = new ShapeLinker();

        // Only an exactly empty string or a single space counts as clearing; two spaces keep the
        // shape.
        if (newText.length() == 0 || newText.toString().equals(" ")) {
            transformState.removeShape(target);
            ShapeGroupUtil.ungroupWithUndo(target, selectionState, transformState, events);
        } else {
            if (!target.isIndexed()) {
                transformState.addShape(target);
            }
        }

        transformState.applyToCanvas(document, events);
        document.refresh();
    }
}
