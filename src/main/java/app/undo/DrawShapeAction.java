/*
 * Detaches and restores drawn shapes, like the added-shapes step, with two differences. Once
 * addShape has set firstShape, undo and redo act on that one shape instead of the constructor
 * list. The action also carries a RawLine that UndoManager uses to find the most recent drawing.
 * redo builds new ShapeTracker and ShapeLinker recorders, detaches and ungroups the shapes into
 * them, then applies the linker. undo reverses the linker, re-adds the shapes with
 * ShapeUpdateEvents and restores the tracker, so it needs a prior redo.
 */
package app.undo;

import app.events.EventManager;
import app.events.ShapeUpdateEvent;
import app.shape.BaseShape;
import app.shape.RawLine;
import app.shape2.ShapeLinker;
import app.shape2.ShapeTracker;
import com.alsatro.Workspace;
import geometry.ShapeGroupUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class DrawShapeAction extends UndoableAction {
    private ShapeTracker drawGroup;
    private ShapeLinker drawLines;
    private List allShapes;
    private ArrayList shapes;
    private BaseShape firstShape;
    /**
     * Package-visible so UndoManager.addAction can set it to null when a newer DrawShapeAction
     * arrives; after that, findUndoTarget no longer returns this action.
     */
    RawLine transformer;
    private HashSet selectedShapes;

    public DrawShapeAction(BaseShape shape, RawLine transformer) {
        this(Collections.singletonList(shape), transformer);
    }

    public DrawShapeAction(List shapes, RawLine transformer) {
        this.allShapes = new ArrayList(shapes);
        this.shapes = new ArrayList(shapes);
        this.transformer = transformer;
    }

    @Override
    public String getName() {
        return "drawing";
    }

    @Override
    public String getDescription() {
        return getClass().getSimpleName()+(shapes !=null? " "+shapes.toString():" ");
    }

    @Override
    public void undo(Workspace canvas, EventManager context) {
        drawLines.drawRemovals(canvas, context);

        // Example: built with [a, b], then addShape(c): undo re-adds only c, and redo detaches
        // only c.
        if (firstShape != null) {
            canvas.addShape(firstShape, true, false);
            context.post(new ShapeUpdateEvent(firstShape));
        } else {
            for (Iterator i = shapes.iterator(); i.hasNext(); ) {
                BaseShape shape = (BaseShape) i.next();
                canvas.addShape(shape, true, false);
                context.post(new ShapeUpdateEvent(shape));
            }
        }

        drawGroup.restore(null, null, context);

    }

    @Override
    public void redo(Workspace canvas, EventManager context) {
        drawGroup = new ShapeTracker();
        drawLines = new ShapeLinker();

        if (firstShape != null) {
            canvas.detachShape(firstShape, true);
            ShapeGroupUtil.ungroupWithUndo(firstShape, drawGroup, drawLines, context);
        } else {
            for (Iterator i = shapes.iterator(); i.hasNext(); ) {
                BaseShape shape = (BaseShape) i.next();

                canvas.detachShape(shape, true);
                ShapeGroupUtil.ungroupWithUndo(shape, drawGroup, drawLines, context);
            }
        }

        drawLines.applyToCanvas(canvas, context);
    }

    /**
     * A null shape is ignored. The shape also joins allShapes, but shapes is left as is, so
     * getShapes, getFirstShape and getDescription still report the constructor list.
     */
    public void addShape(BaseShape shape) {
        if (shape == null) {
            return;
        }


        firstShape = shape;
        allShapes.add(shape);
    }

    /**
     * Reads the constructor list, not the firstShape field, and returns null when that list is
     * empty.
     */
    public BaseShape getFirstShape() {
        if (shapes != null && !shapes.isEmpty()) {
            return (BaseShape) shapes.get(0);
        }

        return null;
    }

    /**
     * Returns a copy, so callers cannot change the list that undo and redo iterate.
     */
    public Collection getShapes() {
        return new ArrayList(shapes);
    }


    public RawLine getTransformer() {
        return transformer;
    }

    public HashSet getSelectedShapes() {
        return selectedShapes;
    }

    public void setSelectedShapes(HashSet selectedShapes) {
        this.selectedShapes = selectedShapes;
    }
}
