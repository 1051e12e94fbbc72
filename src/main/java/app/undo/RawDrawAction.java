/*
 * Removes or re-adds a single drawn BlockVector. The constructor puts the curve and its ancestors
 * into a set. undo and redo act only when that set has exactly one element, meaning getAncestors
 * added nothing besides the curve itself; otherwise both log a stack trace and return. The set is
 * not changed after construction, so the check gives the same answer on every call.
 */
package app.undo;

import app.events.EventManager;
import app.events.ShapeUpdateEvent;
import app.layout.BlockVector;
import com.alsatro.Workspace;
import geometry.CrashLog;

import java.util.HashSet;

public class RawDrawAction extends UndoableAction {
    private BlockVector curve;
    private HashSet shapes;

    public RawDrawAction(BlockVector curve) {
        this.curve = curve;
        this.shapes = new HashSet<>();
        shapes.add(curve);
        shapes.addAll(curve.getAncestors());
    }

    @Override
    public String getName() {
        return "raw drawing";

    }

    @Override
    public String getDescription() {
        return getClass().getSimpleName()+(curve !=null? " "+curve.toString():" ");
    }

    @Override
    public void undo(Workspace canvas, EventManager context) {
        if (shapes.size()!= 1) {
            CrashLog.logStack("CurveUndo", "Have wrong number of shapes");
            return;
        }

        canvas.addShape(curve, true, false);
        context.post(new ShapeUpdateEvent(curve));
    }

    @Override
    public void redo(Workspace canvas, EventManager context) {
        if (shapes.size()!= 1) {
            CrashLog.logStack("CurveUndo", "Have wrong number of shapes");
            return;
        }

        canvas.detachShape(curve, true);
    }
}
