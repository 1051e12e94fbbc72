package selection;

import app.shape.BaseShape;
import com.alsatro.ui.menu.SelectionMenu3;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The current shape selection, drawn by the workspace as an overlay. A pending action decides what
 * the next pick does: a new set replaces the selection, AddShapes and RemoveShapes change it, and
 * SPLIT and STYLE hand the picked shapes to a listener. While candidates are set, the overlay shows
 * them in place of the selection.
 */
public class History {
    public enum HistoryAction { NewSet, AddShapes, RemoveShapes, SPLIT, STYLE }

    /**
     * Keeps insertion order, so the primary shape is the one added first; adding a shape twice
     * keeps one entry.
     */
    private final Set<BaseShape> shapes = new LinkedHashSet<BaseShape>();
    private Set<BaseShape> candidates;
    private HistoryAction action = HistoryAction.NewSet;
    private MultiSelectListener listener;
    private boolean visible;
    private SelectionMenu3 menu;

    public synchronized void setMenu(SelectionMenu3 menu) {
        this.menu = menu;
    }

    /**
     * A copy, so callers may change the selection while they walk it.
     */
    public synchronized Set<BaseShape> getSelection() {
        return new LinkedHashSet<BaseShape>(shapes);
    }

    /**
     * The shapes the overlay shows as selected: the candidates while some are set, else the
     * selection.
     */
    public synchronized Set<BaseShape> getSelectedShapes() {
        return new LinkedHashSet<BaseShape>(candidates != null ? candidates : shapes);
    }

    public synchronized boolean hasSelection() {
        // Hidden means no selection even when shapes are held; isEmpty looks at neither visibility
        // nor candidates.
        return visible && !(candidates != null ? candidates : shapes).isEmpty();
    }

    public synchronized boolean isEmpty() {
        return shapes.isEmpty();
    }

    /**
     * The first shape selected, or null when nothing is.
     */
    public synchronized BaseShape getPrimaryShape() {
        return shapes.isEmpty() ? null : shapes.iterator().next();
    }

    /**
     * Sets what the next pick does; the listener gets the picks of SPLIT and STYLE and may be null.
     */
    public synchronized void startAction(HistoryAction action, MultiSelectListener listener) {
        this.action = action;
        this.listener = listener;
    }

    public synchronized HistoryAction getLastAction() {
        return action;
    }

    /**
     * Empties the selection and goes back to picking a new set.
     */
    public synchronized void clear() {
        shapes.clear();
        reset();
    }

    /**
     * Drops the pending action, its listener and the candidates; the selection stays.
     */
    public synchronized void reset() {
        action = HistoryAction.NewSet;
        listener = null;
        candidates = null;
    }

    /**
     * Applies the pending action to the picked shapes. A pick finds the part under the finger; a
     * new set, an addition and a removal take the whole shape that part belongs to, while SPLIT
     * and STYLE hand the parts themselves to their listener.
     */
    public void select(BaseShape... picked) {
        MultiSelectListener target;
        synchronized (this) {
            switch (action) {
            // Every change to the selection drops the candidates, so the overlay shows the
            // selection again.
            case NewSet:
                shapes.clear();
                shapes.addAll(roots(picked));
                candidates = null;
                return;
            case AddShapes:
                shapes.addAll(roots(picked));
                candidates = null;
                return;
            case RemoveShapes:
                shapes.removeAll(roots(picked));
                candidates = null;
                return;
            // The action and listener stay set, so further picks keep going to the listener until
            // reset or clear.
            default:
                target = listener;
            }
        }
        // Called outside the lock: the listener selects again.
        if (target != null) {
            target.onShapesSelected(picked);
        }
    }

    /**
     * Parts of the same shape give one root, so several parts picked together add or remove it
     * once.
     */
    private static Set<BaseShape> roots(BaseShape... picked) {
        Set<BaseShape> roots = new LinkedHashSet<BaseShape>();
        for (BaseShape shape : picked) {
            roots.add(shape.getRoot());
        }
        return roots;
    }

    /**
     * Puts a shape in the place of one that left the document, or only drops it when the new one
     * is null.
     */
    public synchronized void replaceShape(BaseShape old, BaseShape shape) {
        // The replacement goes in at the end, so replacing the first shape changes the primary
        // shape. Nothing is added when old was not held.
        if (shapes.remove(old) && shape != null) {
            shapes.add(shape);
        }
        if (candidates != null && candidates.remove(old) && shape != null) {
            candidates.add(shape);
        }
    }

    public synchronized void setCandidates(Collection<BaseShape> shown) {
        // Copied, so later changes to the caller's collection do not reach the overlay.
        candidates = new LinkedHashSet<BaseShape>(shown);
    }

    public synchronized void setVisible(boolean visible) {
        this.visible = visible;
    }

    public synchronized boolean isVisible() {
        return visible;
    }
}
