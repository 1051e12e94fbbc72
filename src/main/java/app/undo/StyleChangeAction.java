/*
 * Applies a map from shapes to target StrokeStyles and reverses it. redo saves, for each shape, a
 * StrokeStyle built from its current style, then sets the target; undo sets the saved styles back.
 * Each change notifies the canvas, and both methods end with a refresh.
 */
package app.undo;

import app.events.EventManager;
import app.shape.BaseShape;
import app.shape.StrokeStyle;
import com.alsatro.Workspace;

import java.util.HashMap;
import java.util.Iterator;

public class StyleChangeAction extends UndoableAction {
    private HashMap targetStyles;
    private HashMap savedStyles;

    public StyleChangeAction(HashMap styles) {
        this.savedStyles = new HashMap();
        // The map is copied, so entries the caller adds or removes later do not change the
        // targets.
        this.targetStyles = new HashMap(styles);
    }

    @Override
    public String getName() {
        return "style change";
    }

    @Override
    public String getDescription() {
        return getClass().getSimpleName()+(targetStyles !=null? " "+targetStyles.keySet().toString():" ");
    }

    @Override
    public void undo(Workspace canvas,  EventManager context) {
        for (Iterator i = savedStyles.keySet().iterator(); i.hasNext(); ) {
            BaseShape s = (BaseShape) i.next();
            s.setStyle((StrokeStyle) savedStyles.get(s));

            canvas.updateShapeNotify(s, false, true);
        }

        canvas.refresh();
    }

    @Override
    public void redo(Workspace canvas,  EventManager context) {
        // Cleared so that only the styles replaced by this redo are restored. Before any redo,
        // undo changes no styles and only refreshes.
        savedStyles.clear();

        for (Iterator i = targetStyles.keySet().iterator(); i.hasNext(); ) {
            BaseShape s = (BaseShape) i.next();
            savedStyles.put(s, new StrokeStyle(s.getStyle()));
            s.setStyle((StrokeStyle) targetStyles.get(s));

            canvas.updateShapeNotify(s, false, true);
        }

        canvas.refresh();
    }
}
