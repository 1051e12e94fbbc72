/*
 * Provides a touch-draggable handle for a ControlPoint joined by lines, slices and other
 * constraints. Touch-down records start positions, selects a drag session, splits off constraints
 * and, if several connections remain, arms a remove button. Each move shifts the view and the
 * point by the touch delta and relays out the connected constraints. The first up or cancel snaps
 * the point to nearby shapes or edges and records any change this causes as a separate session.
 * menuCallback, run from that button, splits the nearest line off into a new point with its own
 * handle.
 */
package app.snap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.alsatro.AppController;
import com.alsatro.MainAndroidActivity;
import com.alsatro.R;
import com.alsatro.Workspace;
import com.alsatro.ui.menu.EditorMenu;
import com.alsatro.ui.menu.HintController;
import com.alsatro.ui.menu.SelectionMenu;

import app.events.EventManager;
import app.shape.BaseShape;
import app.shape.Vec2;
import app.slice.SliceOps;
import app.slice.SliceState;
import app.snap3.BaseLine;
import app.snap3.Connectable;
import app.snap3.ControlLine;
import app.snap3.ControlLine2;
import app.snap3.ControlPoint;
import app.snap3.SnapManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class PointHandle implements DragTarget, View.OnTouchListener {
    public ControlPoint point;
    private ImageView view;
    private AppController editor;
    private Workspace canvas;
    /**
     * These hold the point's page position and the view's and touch's screen positions at
     * touch-down. Every move is computed from them, and the callback moves the point back to the
     * stored page position.
     */
    private float startPointY;
    private float startPointX;
    private float startViewY;
    private float startViewX;
    private float downRawY;
    private float downRawX;
    private EventManager pointStyle;
    private LayoutInflater inflater;
    private SnapManager pointRenderer;
    private float handleSize = 68;
    private EditorMenu toolMenu;
    private SelectionMenu toolbar;
    private boolean moved = false;
    /**
     * Set on touch-down after cleanup and read on the next up to decide whether the disconnect
     * hint is shown.
     */
    private boolean hasSecondary = false;

    MainAndroidActivity activity;

    public PointHandle(AppController editor, ControlPoint point, MainAndroidActivity activity) {
        this.editor = editor;
        this.activity = activity;
        this.point = point;
        this.canvas = editor.getEditor();
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        pointStyle = editor.getTaskQueue();
        toolMenu = editor.getMenu();
        pointRenderer = canvas.getCache();
        toolbar = editor.getMenu().getDrawController();
        handleSize = editor.getDocument().getViewMetrics().toPixels(68);
    }

    private void snapToPoint(List tempLines) {
        // Shape snapping is tried first, with the scaled base size as its reach; edges and line
        // bodies are tried only when it finds nothing.
        BaseShape snapTo = pointRenderer.lookForAndApplySnapShapes(point, canvas.getScaledBaseSize(), false);
        HashSet neighbours = new HashSet();
        if (snapTo != null) {
            toolbar.hideInactivePointHandles();
        } else {
            // Math.PI / 8 is a tolerance of 22.5 degrees in radians.
            snapAlongEdges(Math.PI / 8);
            if (tempLines.isEmpty()) return;

            for (Object element : tempLines) {
                BaseLine h = (ControlLine) element;
                // Body snapping stops at the first line whose shape snaps.
                if (pointRenderer.lookForBodySnap(h.getShape(), canvas.getScaledBaseSize(), canvas.getScaledBaseSize(), null))
                    break;
            }

            HashSet friends = new HashSet();
            // Neighbours are gathered from the first temporary line only, and their links are
            // cleared again after the snaps are computed.
            pointRenderer.collectNeighbours((ControlLine) tempLines.get(0), neighbours, friends);
            pointRenderer.computeSnaps(neighbours, friends, canvas.getScaledBaseSize());
            pointRenderer.clearLinks(neighbours);
        }
    }

    private void snapAlongEdges(double angleTolerance) {
        List matched = new LinkedList();
        for (Connectable connectable : (HashSet<Connectable>) point.copyConstraints()) {
            if (!(connectable instanceof SliceState)) continue;
            SliceState inter = (SliceState) connectable;
            // A slice whose origin is another point returns from the whole method, so candidates
            // gathered so far are never applied.
            if (inter.origin != point) return;
            SliceOps.collect(inter, angleTolerance, inter.start, matched);
            SliceOps.collect(inter, angleTolerance, inter.end, matched);
        }
        // Sorting by the natural order of SliceOps decides which candidate is tried first.
        Collections.sort(matched);
        // Apply the sorted candidates until one succeeds
        for (Iterator iterator = matched.iterator(); iterator.hasNext(); ) {
            SliceOps accept = (SliceOps) iterator.next();
            if (accept.apply()) {
                break;
            }
        }
    }

    private void cleanUpPoints() {
        final HashSet toDelete = new HashSet();
        // Constraints that only pin the point mid-way are detached. Those ending at the point are
        // marked for splitting off when their shape is outside the selection.
        Connectable[] merges = (Connectable[]) point.copyConstraints().toArray(new Connectable[0]);
        for (Connectable constraint : merges) {
            if (!constraint.isEndpoint(point))
                constraint.detach(point);
            else {
                BaseShape s = constraint.getShape();
                if (s != null && !toolbar.overlapsSelection(s))
                    toDelete.add(constraint);
            }
        }

        // When isAllowed holds and more than one unmarked constraint would stay, one more is
        // marked; with three constraints and none marked, one is marked and two stay. Which one is
        // marked depends on HashSet iteration order.
        if (toolbar.isAllowed(point))
        {
            HashSet t = point.copyConstraints();
            t.removeAll(toDelete);
            if (t.size() > 1)
                toDelete.add((Connectable) t.iterator().next());
        }

        // The marked constraints go to splitOff, which returns a separate point whose position is
        // then updated.
        ControlPoint t = point.splitOff(toDelete);
        t.updatePosition(false);
    }

    /**
     * Returns the line whose opposite end lies closest to the given position, skipping
     * ControlLine2 links not fixed at the point and lines without an opposite end. It returns null
     * when none qualify, and a tie keeps the line found first.
     */
    private BaseLine nearestPoint(Vec2 normal) {
        double minDistance = Double.MAX_VALUE;
        BaseLine result = null;
        for (Connectable line : (HashSet<Connectable>) point.copyConstraints()) {
            if (!(line instanceof BaseLine)) continue;
            BaseLine h = (BaseLine) line;
            if (h instanceof ControlLine2 && !((ControlLine2) h).isFixedAt(point)) continue;
            ControlPoint linePoint = h.getOppositeEnd(point);
            if (linePoint == null) continue;
            double distance = linePoint.position.distanceTo(normal);
            if (distance < minDistance) {
                minDistance = distance;
                result = h;
            }
        }

        return result;
    }

    private void commitMove() {
        // The adjuster is created once, but its maximum deviation is set to the current scaled
        // base size on every commit.
        this.point.reset(false, true);
        if (this.point.getAdjuster() == null) {
            this.point.createAdjuster(canvas, canvas.getScaledBaseSize());
        }

        this.point.getAdjuster().setMaxDeviation(canvas.getScaledBaseSize());
        ArrayList temporaryLines = collectPoints();

        // The session is created before snapping, so its snapshot holds the position where the
        // finger let go; isUnchanged then tells whether snapping moved anything.
        DragAction action = createDragSession();
        snapToPoint(temporaryLines);
        if (!action.isUnchanged()) {
            HintController.showStaticMessageFor("Snap to point. Top right button to undo", 3000);
            toolbar.select(action, true, this);
        }
        refreshPoints();
        // The temporary lines are locked only after the connected layouts are refreshed.
        pointRenderer.lockShapes(temporaryLines);
    }

    private ArrayList collectPoints() {
        ArrayList temporaryLines = new ArrayList();
        // Every line through the point loses its middle points; only ControlLines that end at the
        // point are reset and returned.
        for (Connectable element : (HashSet<Connectable>) point.copyConstraints()) {
            if (!(element instanceof BaseLine)) continue;
            BaseLine baseLine = (BaseLine) element;
            ControlPoint[] toUnpin = (ControlPoint[]) baseLine.getMiddlePoints().toArray(new ControlPoint[0]);
            for (ControlPoint toUnpinPoint : toUnpin) {
                baseLine.removeMiddlePoint(toUnpinPoint);
            }

            if (baseLine instanceof ControlLine && baseLine.isEndpoint(point)) {
                ControlLine controlLine = (ControlLine) baseLine;
                controlLine.reset(true);
                temporaryLines.add(controlLine);
            }
        }
        return temporaryLines;
    }

    private void recordStart(View view, MotionEvent event) {
        downRawX = event.getRawX();
        downRawY = event.getRawY();
        startViewX = view.getX();
        startViewY = view.getY();
        startPointX = point.getX();
        startPointY = point.getY();
    }

    class PointDragSession implements DragAction {
        ControlPoint.Snapshot startPosition;

        public PointDragSession() {
            // The snapshot is taken at creation; finish restores it unless nothing changed, then
            // refreshes everything connected to the point.
            startPosition = point.snapshot();

        }

        @Override
        public void start() {
            point.updatePosition(false);
        }

        @Override
        public void finish() {
            if (isUnchanged()) return;
            startPosition.restore(false);
            point.refreshAll();
        }

        @Override
        public DragTarget getTarget() {
            return PointHandle.this;
        }

        @Override
        public boolean isUnchanged() {
            return startPosition.isUnchanged();
        }
    }

    private EditorMenu.PendingAction menuCallback = new EditorMenu.PendingAction() {
        @Override
        public void run2() {
            HashSet secondaries = point.copyConstraints();

            // With no constraints there is nothing to split, so the callback does nothing.
            if (secondaries.isEmpty()) return;
            Vec2 position = point.position.clone();
            BaseLine h = nearestPoint(position);
            // Without a qualifying line, the pending action on slot 2 is cleared instead.
            if(h == null) { toolMenu.clearPendingAction(2); return; }
            // The session is selected before the split, so it captures the state with the line
            // still attached.
            toolbar.select(createDragSession(), false, PointHandle.this);
            ControlPoint newPoint = point.splitOff(Collections.singleton(h));
            // The original point goes back to its page position at touch-down, and the new point
            // gets its own handle below.
            point.setPosition(startPointX, startPointY);

            for (Connectable element : (HashSet<Connectable>) secondaries) {
                element.updateLayout();
                canvas.updateShapeNotify(element.getShape(), false, true);
            }

            toolbar.showIfVisible(new PointHandle(editor, newPoint, activity));
            // The early return above guarantees a first element here, and the root of its shape is
            // refreshed.
            BaseShape shape = ((Connectable) secondaries.iterator().next()).getShape();
            if (shape != null) shape = shape.getRoot();
            if (shape != null) canvas.updateShapeNotify(shape, false, false);
            toolMenu.refreshActiveTool();
            canvas.refresh();
        }
    };

    /**
     * Both hints register menuCallback on tool button 2; this one also shows a message and uses
     * the first blink animation.
     */
    private void showDisconnectHint() {
        HintController.showStaticMessageFor("Disconnect the point with button", 4000);
        toolMenu.setPendingAction(2, menuCallback, R.drawable.point_remove);
        toolMenu.animateToolButton(2, AnimationUtils.loadAnimation(activity, R.anim.blink));
    }

    private boolean hasMultipleConnections(ControlPoint point) {
        // Counts connections, skipping ControlLine2 links not fixed at the point; two fixed lines
        // plus one free link count 2, which gives true.
        int count = 0;
        for (Connectable element : (HashSet<Connectable>) point.copyConstraints()) {
            if (element instanceof ControlLine2 && !((ControlLine2) element).isFixedAt(point))
                continue;
            count += 1;
        }

        return count > 1;
    }

    private void showRemoveHint() {
        toolMenu.setPendingAction(2, menuCallback, R.drawable.point_remove);
        toolMenu.animateToolButton(2, AnimationUtils.loadAnimation(activity, R.anim.blink_again));
    }

    private void moveView(View view, MotionEvent event) {
        float viewDx = event.getRawX() - downRawX;
        float viewDy = event.getRawY() - downRawY;
        view.setX(startViewX + viewDx);
        view.setY(startViewY + viewDy);
        // Both raw positions are converted to page coordinates before subtracting, as in
        // toPageX(300) - toPageX(200), and the difference is added to the touch-down point.
        float viewToPageDx = canvas.toPageX(event.getRawX()) - canvas.toPageX(downRawX);
        float viewToPageDy = canvas.toPageY(event.getRawY()) - canvas.toPageY(downRawY);
        point.setPosition(startPointX + viewToPageDx, startPointY + viewToPageDy);
    }

    private void refreshPoints() {
        Collection points = point.copyConstraints();
        if (points == null || points.isEmpty()) return;
        for (Connectable element : (Collection<Connectable>) points) {
            // Frozen constraints keep their layout.
            if (element.isFrozen()) continue;
            element.updateLayout();
        }
        toolbar.redrawItems();
    }

    @Override
    public boolean commit() {
        // Cleanup and the position update run only when the point reports that it is not converged
        // or not settled.
        if (!point.isConverged())
            cleanUpPoints();
        if (!point.isSettled())
            point.updatePosition(false);
        if (view == null) return false;
        // A point with no constraints left gets no repositioned view and reports false.
        if (!hasPoints()) return false;
        view.setX(canvas.toScreenX(point.getX()) - handleSize / 2);
        view.setY(canvas.toScreenY(point.getY()) - handleSize / 2);
        // The group finds a touched handle by its place, so it is told of the move.
        toolbar.removeButton(view);
        return true;
    }

    public boolean hasPoints() {
        return !point.copyConstraints().isEmpty();
    }

    @Override
    public Vec2 getPosition() {
        return point.position.clone();
    }

    @Override
    public void onAttach() {
    }

    @Override
    public void onDetach() {
    }

    @Override
    public View getView(boolean hide) {
        // A new view starts GONE and centred on the point, and this handle takes its touches.
        if (view == null && !hide) {
            this.view = (ImageView) inflater.inflate(R.layout.circle_handle, null);
            view.setX(canvas.toScreenX(point.getX()) - handleSize / 2);
            view.setY(canvas.toScreenY(point.getY()) - handleSize / 2);
            view.setVisibility(View.GONE);
            view.setOnTouchListener(this);
            view.setBackgroundResource(0);
        }
        return view;
    }

    @Override
    public DragAction createDragSession() {
        return new PointDragSession();
    }

    @Override
    public boolean equals(Object other) {
        // Handles for the same point are equal; otherwise identity decides.
        if (other instanceof PointHandle) {
            PointHandle target = (PointHandle) other;
            if (target.point == point) return true;
        }
        return super.equals(other);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                recordStart(view, event);
                moved = false;
                toolMenu.dismissPanels();
                // The session is selected before cleanUpPoints, so its snapshot holds the point
                // with its constraints as they were at touch-down.
                toolbar.select(createDragSession(), false, this);
                toolMenu.getDrawController().requestRedraw();
                cleanUpPoints();
                // Checked after cleanup, so only the connections that stayed are counted.
                hasSecondary = hasMultipleConnections(point);
                if (hasSecondary) showRemoveHint();
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                toolbar.removeButton(view);
                // moved is not set by ACTION_MOVE, so this block runs on the first up or cancel
                // after each down, and commitMove snaps before the hint is shown.
                if (!moved) {
                    commitMove();
                    toolMenu.refreshActiveTool();
                    if (hasSecondary) showDisconnectHint();
                    moved = true;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                moveView(view, event);
                // Each constraint is relaid out on every move, so the lines follow the point as it
                // is dragged.
                for (Connectable element : (HashSet<Connectable>) point.copyConstraints()) {
                    element.updateLayout();
                }
                canvas.refresh();
                break;
            }
        }
        // Returning true keeps the later events of this gesture coming to this listener.
        return true;
    }
}
