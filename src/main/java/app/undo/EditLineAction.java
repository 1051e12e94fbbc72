/*
 * Reverses and reapplies a line edit that combines a geometric transform, style changes,
 * segment-group swaps, shape-linker changes and tracked group state. undo and redo run the same
 * sequence in opposite directions. First the linker is applied or its removals drawn, and
 * SegmentPath.swapSegmentGroups runs with false or true. Every shape in lines then gets
 * forwardTransform or backTransform, selection menus refresh and styles are swapped. Finally each
 * line is re-notified to the canvas, group state is restored and the canvas refreshes. redo saves
 * the styles it overwrites and fills endGroup, so undo has these to restore only after a redo.
 */
package app.undo;

import app.events.EventManager;
import app.shape.BaseShape;
import app.shape.SegmentPath;
import app.shape.ShapeContainer;
import app.shape.StrokeStyle;
import app.shape2.ShapeLinker;
import app.shape2.ShapeTracker;
import com.alsatro.Workspace;
import com.alsatro.ui.menu.SelectionMenu;
import geometry.TransformMatrix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class EditLineAction extends UndoableAction {
    private Collection menuItems;
    private Collection lines;
    private TransformMatrix forwardTransform;
    private TransformMatrix backTransform;
    private ShapeTracker startGroup;
    private ShapeTracker endGroup;
    private HashSet affectedShapes;
    private HashMap savedStyles;
    private HashMap stylesAfter;
    private HashMap styleMap;
    private ShapeContainer owner;
    private ShapeLinker lineTransformer;
    private Collection originalLines;


    public EditLineAction(Collection owners, Collection lines, ShapeTracker startGroup, HashSet affectedShapes,
                          TransformMatrix matrix, ShapeLinker transformer, HashMap styleMap, HashMap styleAfter, ShapeContainer owner) {
        // This tracker is replaced by the startGroup argument further down; only endGroup keeps a
        // new tracker.
        this.startGroup = new ShapeTracker();
        this.endGroup = new ShapeTracker();
        this.savedStyles = new HashMap();
        // A set, so a shape that is both in owners and a key of startGroup.states is transformed
        // once per call.
        this.lines = new HashSet(owners);
        this.originalLines = lines;
        this.menuItems = new ArrayList();
        // A null matrix gives a default-constructed TransformMatrix instead of failing.
        this.forwardTransform = matrix!=null?new TransformMatrix(matrix):new TransformMatrix();
        this.backTransform = new TransformMatrix();
        // backTransform is derived from forwardTransform here; redo applies backTransform and undo
        // applies forwardTransform.
        this.forwardTransform.invertInto(backTransform);
        this.startGroup = startGroup;
        this.affectedShapes = affectedShapes;
        this.owner = owner;
        this.stylesAfter = styleAfter;

        for (Iterator i = startGroup.states.keySet().iterator(); i.hasNext(); ) {
            this.lines.add((BaseShape)i.next());
        }

        this.lineTransformer = transformer;
        this.styleMap = styleMap;
    }

    @Override
    public String getName() {
        return "editing line";
    }

    @Override
    public String getDescription() {
        return getClass().getSimpleName()+(lines !=null? " "+ lines.toString():" ");
    }

    @Override
    public void undo(Workspace canvas, EventManager context) {
        lineTransformer.applyToCanvas(canvas, context);
        SegmentPath.swapSegmentGroups(styleMap, false);

        for (Iterator i = lines.iterator(); i.hasNext(); ) {
            BaseShape s = (BaseShape) i.next();
            s.applyTransform(forwardTransform);
        }
        SelectionMenu.refreshAll(menuItems, null);

        // Before any redo, savedStyles is empty, so undo changes no styles.
        for (Iterator i = savedStyles.keySet().iterator(); i.hasNext(); ) {
            BaseShape s = (BaseShape) i.next();
            s.setStyle((StrokeStyle) savedStyles.get(s));
        }

        for (Iterator i = lines.iterator(); i.hasNext(); ) {
            BaseShape s = (BaseShape) i.next();
            canvas.updateShapeNotify(s, true, false);
        }

        endGroup.restore(null, affectedShapes, context);

        canvas.refresh();
    }

    @Override
    public void redo(Workspace canvas, EventManager context) {
        lineTransformer.drawRemovals(canvas, context);
        SegmentPath.swapSegmentGroups(styleMap, true);

        for (Iterator i = lines.iterator(); i.hasNext(); ) {
            BaseShape s = (BaseShape)i.next();
            s.applyTransform(backTransform);
        }
        SelectionMenu.refreshAll(originalLines, menuItems);

        // Cleared first, so styles from an earlier redo are not restored. Each entry is a
        // StrokeStyle built from the style being replaced.
        savedStyles.clear();

        for (Iterator i = stylesAfter.keySet().iterator(); i.hasNext(); ) {
            BaseShape s = (BaseShape) i.next();
            savedStyles.put(s, new StrokeStyle(s.getStyle()));
            s.setStyle((StrokeStyle) stylesAfter.get(s));
        }

        for (Iterator i = lines.iterator(); i.hasNext(); ) {
            BaseShape s = (BaseShape) i.next();
            canvas.updateShapeNotify(s, true, false);
        }

        // endGroup is emptied and handed to startGroup.restore. undo later calls endGroup.restore,
        // so it depends on what this call leaves there.
        endGroup.clear();
        startGroup.restore(endGroup, affectedShapes, context);

        canvas.refresh();

    }
}
