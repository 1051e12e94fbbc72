package app.shape2;

import android.util.Log;

import app.events.EventManager;
import app.shape.BaseShape;
import app.shape.SegmentPath;
import app.shape.ShapeContainer;
import app.snap3.ControlPoint;
import app.undo.UndoableAction;
import com.alsatro.Workspace;
import curves.BezierCurve;
import geometry.ShapeGroupUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Splits the lines around a target shape.
 */
public class SplitCommand extends UndoableAction {

    /**
     * This action modifies the following shapes
     */
    private BaseShape target; // target of the split
    /**
     * Starts with the target; computeSplit adds the added and removed shapes and every container
     * it saves.
     */
    private HashSet touched = new HashSet(); // shapes affected by the split

    private ShapeTracker beforeState = new ShapeTracker(); // container states before the split
    private ShapeTracker afterState = new ShapeTracker(); // container states after the split

    private List savedStates;
    private List lines;

    private ShapeContainer parentShape; // may be null
    private HashSet endpoints; // lines meeting at the intersections

    private ShapeLinker result;

    SplitCommand(BaseShape target) {
        this.target = target;
        touched.add(target);
    }

    @Override
    public String getName() {return "split";}

    @Override
    public void undo(Workspace board, EventManager actions) {
        // Restores the control points saved by redo, then the shapes, then the containers.
        for (ControlPoint.Snapshot state:(List<ControlPoint.Snapshot>) savedStates) {
            state.restore(false);
        }

        result.applyToCanvas(board, actions);
        afterState.restore(null, null, actions);
    }

    @Override
    public void redo(Workspace board, EventManager actions) {
        savedStates = new ArrayList();
        for (ControlPoint.Snapshot jShape:(List<ControlPoint.Snapshot>) lines) {
            savedStates.add(jShape.getOwner().snapshot());
            jShape.restore(false);
        }

        result.drawRemovals(board, actions);
        // The cleared tracker collects the states as they were before beforeState is restored, so
        // a later undo can use them.
        afterState.clear(); // clear any states added by result.drawRemovals
        beforeState.restore(afterState, null, actions);
    }

    /**
     * Computes the split of the lines around the target, records the
     * states of the affected containers and applies the result to the board.
     */
    void computeSplit(Workspace board, EventManager history) {
        // compute whether the target shape is part of a
        // composite shape (sub-segment)
        SimpleComposite container = target. findContainerSegment();
        if (container != null) {
            BaseShape hi2 = (BaseShape) target.getRoot();
            parentShape = (ShapeContainer) hi2;
        }
        result = new ShapeLinker();

        ShapeLinker2 tools = board.getScheduler().getLinker();
        ArrayList intersections = new ArrayList();
        // Fills intersections, records container states in beforeState, and collects the link
        // changes in result.
        tools.linkAround(target, intersections, result, beforeState);

        lines = board.getCache().collectSnapsFor(target, null);

        if (target instanceof BezierCurve) {
            BezierCurve originalCurve = (BezierCurve) target;

            SegmentPath curveLine = originalCurve.parentGroup;


            if (curveLine != null) {
                ShapeLinker lax = curveLine.splitSegments(originalCurve, beforeState);

                // if curveLine is empty, delete it now
                if (curveLine.isEmpty()) {
                    ShapeGroupUtil.dissolveEmptyGroup(curveLine, beforeState, lax);
                    lax.removeShape(curveLine);
                }

                // append curveLine changes to result
                result.mergeFrom(lax);
            }
            else {
                Log.d (getClass().getSimpleName(), "no curve line" );
            }

        }

        // collect endpoints to track
        endpoints = new HashSet<>();
        // Both lines at each intersection are kept as endpoints; the set removes duplicates.
        for (LineIntersection intersection: (ArrayList<LineIntersection>) intersections) {
            endpoints.add(intersection.lineA);
            endpoints.add(intersection.lineB);
        }

        ShapeGroupUtil.dissolveEmptyGroup(target, beforeState, result);
        if (container != null) {
            // handle container branch separately
            ShapeLinker result3 = tools.linkLines(container, new LinkedList(endpoints), beforeState);
            // A container left with no children after relinking is dissolved and removed.
            if (container.childCount() == 0) {
                ShapeGroupUtil.dissolveEmptyGroup(container, beforeState, result3);
                result3.removeShape(container);
            }

            result.mergeFrom(result3);
        }


        // compute objects to track
        touched.addAll(result.addedShapes);
        touched.addAll(result.removedShapes);

        for (ShapeContainer obj2: (Set<ShapeContainer>) beforeState.states.keySet()) {
            touched.add((BaseShape) obj2);
        }

        result.applyToCanvas(board, history);
    }

}
