/*
 * Shows eight drag handles around the current selection and scales the selected shapes live while
 * one is dragged. The constructor only stores the host and activity, so attach() must run before
 * show() or layoutHandles(), which read the selection, the button group and the handle size it
 * fills in. layoutHandles() creates the handles on first need, places each one outside a corner or
 * edge midpoint of the selection bounds and links it to the handle across from it. A touch on a
 * handle records an undo step, and each move calls dragTo(). dragTo() builds a scaling about the
 * opposite handle's bound point, applies it to the shapes, adds it to pendingChange, then re-lays
 * out every handle from the new bounds.
 */
package com.alsatro.ui.menu;

import android.content.Context;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import geom.Bounds;
import com.alsatro.AppController;
import com.alsatro.MainAndroidActivity;
import com.alsatro.R;
import com.alsatro.Workspace;
import com.alsatro.ui.menu.SelectionMenu3.EdgeAnchor;
import config.Sizes;
import app.events.EventManager;
import geometry.GeometryUtil;
import geometry.TransformMatrix;
import app.shape.BaseShape;
import app.shape.PointList;
import app.shape.Vec2;
import app.editor.TextShape;
import app.undo.UndoableAction;
import app.pelvara.PelvaRa;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

/**
 * Shows the resize handles around the current selection.
 * <ul>
 * <li>As the items get resized, they are updated in real time.</li>
 * </ul>
 */
public class ResizeHandles {

    /** Handle images for the normal and the dragged state. */
    private static int normalHandleImage = R.drawable.handle_normal;
    /**
     * Shown from beginDrag until the finger lifts or the touch is cancelled.
     */
    private static int activeHandleImage = R.drawable.handle_active;

    /**
     * Minimum gap kept between a dragged handle's centre and its opposite's, on top of the handle
     * size; also the smallest width or height a selection needs to get handles.
     */
    private static float handleTolerance = Workspace.getBaseSize() * 2;
    private AppController host;
    private EditorMenu editor;
    private Workspace project;
    /**
     * Copied from selection.buttonSize in attach(); the width and height of every handle, and a
     * third of it is used as padding.
     */
    private int handleSize;
    private SelectionMenu selection;

    /**
     * Raw list of the eight ResizeHandle views; createHandles() fills it once, and callers cast it
     * to a typed list.
     */
    private ArrayList handles = new ArrayList();
    private EditButtonGroup buttonGroup;
    /**
     * Stores the current change.
     */
    private TransformMatrix pendingChange = null;
    /**
     * Set when a drag swaps a handle with its opposite; cleared at the start of each drag.
     */
    private boolean changed = false;
    private MainAndroidActivity activity;
    /**
     * Scales around the opposite handle.
     */
    protected class ResizeHandle extends ImageView {
        /**
         * Handle size in pixels; the centre getters and setters offset by half of it.
         */
        private int width, height;
        /**
         * Bound point in screen space that layoutHandles() derives the handle position from;
         * converted with toPageX/toPageY, it becomes the pivot when the opposite handle is
         * dragged.
         */
        private Vec2 pointOnShape;
        /**
         * Handle across the selection; every scale is computed as a ratio of distances to its
         * centre.
         */
        private ResizeHandle opposite;
        /**
         * Chooses the bound point, the outward offset and the dragTo branch; swapWithOpposite()
         * can exchange it.
         */
        private EdgeAnchor side = EdgeAnchor.FREE;
        /**
         * Two-point line from this centre to the opposite's; corner drags project the finger onto
         * it, so corners move along the diagonal.
         */
        private PointList curve = null;

        public Vec2 getPointOnShape() {
            return pointOnShape;
        }
        
        public void setCenter(Vec2 v){
            setCenterX(v.x);
            setCenterY(v.y);
        }
        
        /**
         * Updated on every layout, so it always matches the latest bounds.
         */
        public void setPointOnShape(Vec2 point) {
            this.pointOnShape = point;

        }

        /**
         * x and y are centre coordinates; width and height are assigned first because setCenterX
         * and setCenterY read them. curve stays empty until setOpposite().
         */
        public ResizeHandle(Context context, float x, float y, int width,
                int height, int imageResource, EdgeAnchor side) {
            super(context);
            this.width = width;
            this.height = height;
            this.side = side;
            this.setCenterX(x);
            this.setCenterY(y);
            setLayoutParams(new LinearLayout.LayoutParams(width, height));
            setPadding(handleSize / 3, handleSize / 3, handleSize / 3,
                    handleSize / 3);
            curve = new PointList();
            setImageResource(imageResource);
        }

        public void dragTo(float screenX, float screenY) {
            // Only the y of the projected point is used, and only by the four corner branches.
            Vec2 sPoint = GeometryUtil.projectOntoLine(
                    curve.pointArray()[0], curve.pointArray()[1], new Vec2(
                            screenX, screenY));
            // The unscaled axis uses these bounds as its pivot, which has no effect because that
            // axis scales by 1. If there are no bounds the step is dropped and nothing moves.
            Bounds bounds = selection.anchor;
            if (bounds == null) {
                return;
            }
            TransformMatrix tFirst = new TransformMatrix();
            // Stays 1 for an anchor outside the eight cases.
            float scale = 1;
            float extent;
            float newY;
            switch (side) {
            case TOP:
                // Pins the handle at least height plus tolerance above the opposite. Example:
                // opposite centre y 500, height 40, tolerance 20, finger at 470: |470 - 500| = 30
                // < 60, so screenY becomes 440.
                if (Math.abs(screenY - opposite.getCenterY()) < height
                        + handleTolerance) {
                    screenY = opposite.getCenterY() - height - handleTolerance;
                } else if (screenY > opposite.getCenterY()) {
                    // Swap sides.
                    swapWithOpposite();
                }
                // Signed distance before the move; the scale is new distance over old. Example:
                // handle at 300, opposite at 500, finger at 200: (200 - 500) / (300 - 500) = 1.5.
                // After crossing, the signs differ and the scale is negative, which mirrors the
                // shapes.
                extent = getCenterY() - opposite.getCenterY();
                setCenterY(screenY);
                scale = (screenY - opposite.getCenterY()) / extent;
                tFirst.setScalingAround(1, scale, bounds.getX(),
                        project.toPageY(opposite.getPointOnShape().y));
                break;
            case TOP_RIGHT:
                // Corners use the projected point and clamp into newY, leaving screenY untouched.
                if (Math.abs(sPoint.y - opposite.getCenterY()) < height
                        + handleTolerance) {
                    newY = opposite.getCenterY() - height - handleTolerance;
                } else {
                    newY = sPoint.y;
                    if (newY > opposite.getCenterY()) {
                        // Swap sides.
                        swapWithOpposite();
                    }
                }
                extent = getCenterY() - opposite.getCenterY();
                setCenterY(newY);
                scale = (newY - opposite.getCenterY()) / extent;

                // Scale uniformly around the opposite handle's point on the shape.
                tFirst.setScalingAround(scale, scale,
                        project.toPageX(opposite.getPointOnShape().x),
                        project.toPageY(opposite.getPointOnShape().y));
                break;
            case RIGHT:
                // Same clamp as the vertical edges, but along x with the handle width.
                if (Math.abs(screenX - opposite.getCenterX()) < width
                        + handleTolerance) {
                    screenX = opposite.getCenterX() + width + handleTolerance;
                } else if (screenX < opposite.getCenterX()) {
                    // Swap sides.
                    swapWithOpposite();
                }

                extent = getCenterX() - opposite.getCenterX();
                setCenterX(screenX);
                scale = (screenX - opposite.getCenterX()) / extent;
                tFirst.setScalingAround(scale, 1, project.toPageX(
                        opposite.getPointOnShape().x), bounds.getY());
                break;
            case RIGHT_BOTTOM:
                // Bottom corners clamp below the opposite, so their swap test is inverted compared
                // with the top corners.
                if (Math.abs(sPoint.y - opposite.getCenterY()) < height
                        + handleTolerance) {
                    newY = opposite.getCenterY() + height + handleTolerance;
                } else {
                    newY = sPoint.y;
                    if (newY < opposite.getCenterY()) {
                        // Swap sides.
                        swapWithOpposite();
                    }
                }
                extent = getCenterY() - opposite.getCenterY();
                setCenterY(newY);
                scale = (newY - opposite.getCenterY()) / extent;
                tFirst.setScalingAround(scale, scale,
                        project.toPageX(opposite.getPointOnShape().x),
                        project.toPageY(opposite.getPointOnShape().y));
                break;
            case BOTTOM:
                // Mirror of the TOP branch: the handle is kept below its opposite.
                if (Math.abs(screenY - opposite.getCenterY()) < height
                        + handleTolerance) {
                    screenY = opposite.getCenterY() + height + handleTolerance;
                } else if (screenY < opposite.getCenterY()) {
                    // Swap sides.
                    swapWithOpposite();
                }
                extent = getCenterY() - opposite.getCenterY();
                setCenterY(screenY);
                scale = (screenY - opposite.getCenterY()) / extent;
                tFirst.setScalingAround(1, scale, bounds.getX(),
                        project.toPageY(opposite.getPointOnShape().y));
                break;
            case LEFT_BOTTOM:
                if (Math.abs(sPoint.y - opposite.getCenterY()) < height
                        + handleTolerance) {
                    newY = opposite.getCenterY() + height + handleTolerance;
                } else {
                    newY = sPoint.y;
                    if (newY < opposite.getCenterY()) {
                        // Swap sides.
                        swapWithOpposite();
                    }
                }
                extent = getCenterY() - opposite.getCenterY();
                setCenterY(newY);
                scale = (newY - opposite.getCenterY()) / extent;
                tFirst.setScalingAround(scale, scale,
                        project.toPageX(opposite.getPointOnShape().x),
                        project.toPageY(opposite.getPointOnShape().y));
                break;
            case LEFT:
                // Mirror of RIGHT: the handle is kept left of its opposite.
                if (Math.abs(screenX - opposite.getCenterX()) < width
                        + handleTolerance) {
                    screenX = opposite.getCenterX() - width - handleTolerance;
                } else if (screenX > opposite.getCenterX()) {
                    // Swap sides.
                    swapWithOpposite();
                }
                extent = getCenterX() - opposite.getCenterX();
                setCenterX(screenX);
                scale = (screenX - opposite.getCenterX()) / extent;
                tFirst.setScalingAround(scale, 1, project.toPageX(
                        opposite.getPointOnShape().x), bounds.getY());
                break;
            case LEFT_TOP:
                // Same as TOP_RIGHT; the diagonal projection gives the y.
                if (Math.abs(sPoint.y - opposite.getCenterY()) < height
                        + handleTolerance) {
                    newY = opposite.getCenterY() - height - handleTolerance;
                } else {
                    newY = sPoint.y;
                    if (newY > opposite.getCenterY()) {
                        // Swap sides.
                        swapWithOpposite();
                    }
                }
                extent = getCenterY() - opposite.getCenterY();
                setCenterY(newY);
                scale = (newY - opposite.getCenterY()) / extent;
                tFirst.setScalingAround(scale, scale,
                        project.toPageX(opposite.getPointOnShape().x),
                        project.toPageY(opposite.getPointOnShape().y));

                break;
            default:
                break;
            }

            // A lone TextShape always gets a uniform scale about the opposite point, even from an
            // edge handle, replacing the one-axis transform built above.
            if (isSingleImageSelected()) {
                tFirst.setScalingAround(scale, scale,
                        project.toPageX(opposite.getPointOnShape().x),
                        project.toPageY(opposite.getPointOnShape().y));
            }

            // A lone PelvaRa takes the transform through applyTransform2, while every other
            // selection uses applyTransform on each item.
            if (isSingleCurveSelected()) {
                // isSingleCurveSelected() has just confirmed that exactly one item exists and that
                // it is a PelvaRa, so this cast holds.
                PelvaRa c = (PelvaRa) selection.getItems().iterator().next();
                c.applyTransform2(tFirst);
            } else {
                for (final BaseShape s : (Collection<BaseShape>) selection.getItems()) {
                    s.applyTransform(tFirst);
                }
            }
            // Created on the first step after it was cleared; postConcat then chains each step
            // after the earlier ones.
            if (pendingChange == null) {
                pendingChange = new TransformMatrix();
            }
            pendingChange.postConcat(tFirst);

            // Bounds are recomputed for every shape before the selection bounds, which the handle
            // layout reads next.
            for (final BaseShape s : (Collection<BaseShape>) selection.getItems()) {
                s.recomputeBounds();
            }

            selection.updateBounds();
            // Moves all handles, including this one, to the new bounds, replacing the positions
            // set in the switch; if the bounds are now smaller than the tolerance it returns false
            // and those positions stay.
            layoutHandles();

            // Invalidate pad
            activity.getPadView().postInvalidate();
        }

        /**
         * Only the anchors are exchanged; the next layout moves each handle to the spot for its
         * new side.
         */
        void swapWithOpposite() {
            EdgeAnchor ts = this.side;
            this.side = opposite.side;
            opposite.side = ts;
            changed = true;
        }

        public float getCenterX() {
            // width is an int, so width / 2 rounds down: a 41-pixel handle uses 20.
            return this.getX() + width / 2;
        }

        public float getCenterY() {
            return this.getY() + height / 2;
        }

        public void setCenterX(float x) {
            this.setX(x - width / 2);
        }

        public void setCenterY(float y) {
            this.setY(y - height / 2);
        }

        /**
         * In createHandles() every centre is still at the origin, so both points match until
         * beginDrag relinks after layout.
         */
        public void setOpposite(ResizeHandle handle) {
            this.opposite = handle;
            this.curve = new PointList();
            this.curve.addPoint(new Vec2(getCenterX(), getCenterY()));
            this.curve.addPoint(new Vec2(handle.getCenterX(), handle
                    .getCenterY()));
        }
    }

    private boolean isSingleImageSelected() {
        // The size test comes first, so next() is never called on an empty selection.
        return selection.getItems().size() != 1 ? false
                : (selection.getItems().iterator().next() instanceof TextShape);
    }

    /**
     * Same test as above, but for a lone PelvaRa.
     */
    private boolean isSingleCurveSelected() {
        return selection.getItems().size() != 1 ? false
                : (selection.getItems().iterator().next() instanceof PelvaRa);
    }

    /**
     * Drags a resize handle.
     */
    class HandleTouchListener implements View.OnTouchListener {
        /**
         * The raw screen position of the finger and the handle centre, both taken when the drag
         * started; startRawX is NaN after reset().
         */
        ResizeHandle handle;
        float startRawX;
        float startRawY, startCenterX, startCenterY;

        public HandleTouchListener(ResizeHandle handle) {
            this.handle = handle;
        }

        void reset() {
            startRawX = Float.NaN;
            startRawY = Float.NaN;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The full action value is compared, so pointer-down and pointer-up events from extra
            // fingers match no case and are ignored.
            int action = event.getAction();
            switch (action) {
            case MotionEvent.ACTION_DOWN:
                beginDrag(event);
                // Panels are hidden for the drag and brought back by resetPanels() on up or
                // cancel.
                editor.dismissPanels();
                break;
            case MotionEvent.ACTION_MOVE:
                // A move that arrives after reset() starts the drag here and consumes the event
                // without scaling.
                if (Float.isNaN(startRawX)) {
                    beginDrag(event);
                    return true;
                }
                // The new centre is the start centre plus the finger's raw offset, so the handle
                // does not jump to the touch point. Example: start centre (100, 200), raw start
                // (400, 900), raw now (430, 880): dragTo(130, 180).
                float offsetX = event.getRawX() - startRawX;
                float offsetY = event.getRawY() - startRawY;
                float newCenterX = offsetX + startCenterX;
                float newCenterY = offsetY + startCenterY;
                handle.dragTo(newCenterX, newCenterY);
                break;
            case MotionEvent.ACTION_UP:
            // Ends the drag either way: clears the start point, restores the normal image, and
            // lets the selection refresh.
            case MotionEvent.ACTION_CANCEL:
                reset();
                handle.setImageResource(normalHandleImage);
                editor.resetPanels();
                selection.refresh();
                break;
            default:

            }
            // Every event is consumed, including ignored ones, so the views underneath never see
            // touches that start on a handle.
            return true;
        }

        /**
         * Runs before any movement, so the pushed ScaleCommand holds the centre and line from
         * before the drag.
         */
        void beginDrag(MotionEvent event) {
            handle.setImageResource(activeHandleImage);
            startRawX = event.getRawX();
            startRawY = event.getRawY();
            startCenterX = handle.getCenterX();
            startCenterY = handle.getCenterY();
            // Relink so the projection line runs through the laid-out centres.
            handle.setOpposite(handle.opposite);

            // Record the start position so the drag can be replayed.
            selection.getSelector().push(new ScaleCommand(handle, startCenterX, startCenterY));
            // Runs after the undo step is pushed.
            selection.hideVisible();
            
            changed = false;
        }
    }

    /**
     * Scaling step; redo drags the handle to its start position.
     */
    class ScaleCommand extends UndoableAction {
        /**
         * Handle to drag on redo, its start centre, and the projection line that was current at
         * that time.
         */
        ResizeHandle handle;
        float startX, startY;
        PointList curve;

        public ScaleCommand(ResizeHandle handle, float startX, float startY) {
            this.handle = handle;
            this.startX = startX;
            this.startY = startY;
            // Keeps the PointList itself; setOpposite() later assigns a new list, so this one
            // stays the line from the drag start.
            this.curve = handle.curve;
        }

        @Override
        public void undo(Workspace p, EventManager uiInvoker) {
        }

        @Override
        public void redo(Workspace p, EventManager uiInvoker) {
            // Restores the recorded line before the drag, because corner branches project onto it.
            handle.curve = curve;
            // Runs as a normal drag step: it scales relative to the current handle positions and
            // adds to pendingChange.
            handle.dragTo(startX, startY);
        }

        @Override
        public String getName() {
            return "scaling";
        }

    }

    /**
     * Reads the selection bounds in screen space: edge anchors give the edge midpoint, corners
     * give the corner, and any other anchor gives the centre.
     */
    private Vec2 pointOnBounds(EdgeAnchor side) {
        RectF b = selection.selectionBounds;
        switch (side) {
        case TOP:
            return new Vec2(b.centerX(), b.top);
        case TOP_RIGHT:
            return new Vec2(b.right, b.top);
        case RIGHT:
            return new Vec2(b.right, b.centerY());
        case RIGHT_BOTTOM:
            return new Vec2(b.right, b.bottom);
        case BOTTOM:
            return new Vec2(b.centerX(), b.bottom);
        case LEFT_BOTTOM:
            return new Vec2(b.left, b.bottom);
        case LEFT:
            return new Vec2(b.left, b.centerY());
        case LEFT_TOP:
            return new Vec2(b.left, b.top);
        default:
            return new Vec2(b.centerX(), b.centerY());

        }
    }

    /** Offset of a handle from its point on the selection bounds. */
    private Vec2 offsetFor(EdgeAnchor side) {
        // Every handle is pushed outward by the same amount on each axis it faces. Example: with
        // largeExtent 30, the TOP_RIGHT handle is centred at (right + 30, top - 30).
        float largeExtent = Workspace.getBaseSize() * Sizes.handleOffset;
        switch (side) {
        case TOP:
            return new Vec2(0, -largeExtent);
        case TOP_RIGHT:
            return new Vec2(largeExtent, -largeExtent);
        case RIGHT:
            return new Vec2(largeExtent, 0);
        case RIGHT_BOTTOM:
            return new Vec2(largeExtent, largeExtent);
        case BOTTOM:
            return new Vec2(0, largeExtent);
        case LEFT_BOTTOM:
            return new Vec2(-largeExtent, largeExtent);
        case LEFT:
            return new Vec2(-largeExtent, 0);
        case LEFT_TOP:
            return new Vec2(-largeExtent, -largeExtent);
        default:
            return new Vec2(0, 0);
        }
    }

    /**
     * All handles start at the origin; layoutHandles() places them afterwards.
     */
    private void createHandles() {
        ResizeHandle[] h = new ResizeHandle[8];
        h[0] = new ResizeHandle(activity, 0, 0, handleSize,
                handleSize, normalHandleImage, EdgeAnchor.TOP);
        h[1] = new ResizeHandle(activity, 0, 0, handleSize,
                handleSize, normalHandleImage, EdgeAnchor.TOP_RIGHT);
        h[2] = new ResizeHandle(activity, 0, 0, handleSize,
                handleSize, normalHandleImage, EdgeAnchor.RIGHT);
        h[3] = new ResizeHandle(activity, 0, 0, handleSize,
                handleSize, normalHandleImage, EdgeAnchor.RIGHT_BOTTOM);
        h[4] = new ResizeHandle(activity, 0, 0, handleSize,
                handleSize, normalHandleImage, EdgeAnchor.BOTTOM);
        h[5] = new ResizeHandle(activity, 0, 0, handleSize,
                handleSize, normalHandleImage, EdgeAnchor.LEFT_BOTTOM);
        h[6] = new ResizeHandle(activity, 0, 0, handleSize,
                handleSize, normalHandleImage, EdgeAnchor.LEFT);
        h[7] = new ResizeHandle(activity, 0, 0, handleSize,
                handleSize, normalHandleImage, EdgeAnchor.LEFT_TOP);

        // Link opposite handles.
        h[0].setOpposite(h[4]);
        h[4].setOpposite(h[0]);
        h[1].setOpposite(h[5]);
        h[5].setOpposite(h[1]);
        h[2].setOpposite(h[6]);
        h[6].setOpposite(h[2]);
        h[3].setOpposite(h[7]);
        h[7].setOpposite(h[3]);

        handles.add(h[0]);
        handles.add(h[1]);
        handles.add(h[2]);
        handles.add(h[3]);
        handles.add(h[4]);
        handles.add(h[5]);
        handles.add(h[6]);
        handles.add(h[7]);

        // Each handle gets its own listener, which holds that handle's drag start state.
        for (ResizeHandle handle : (ArrayList<ResizeHandle>) handles) {
            handle.setOnTouchListener(new HandleTouchListener(handle));
        }
    }

    /**
     * Must run before show(), hide() or layoutHandles(); handleSize must be set before
     * createHandles() builds the views.
     */
    void attach() {
        this.project = host.getEditor();
        this.editor = host.getMenu();
        this.selection = editor.getDrawController();

        buttonGroup = (EditButtonGroup) activity.findViewById(R.id.editButtonGroup);
        // The float button size is truncated to whole pixels.
        handleSize = (int) selection.buttonSize;
    }

    /** Returns the pending underlying change */
    TransformMatrix getPendingChange() {
        return pendingChange;
    }

    /**
     * removePending true also drops the accumulated transform; false keeps it for
     * getPendingChange().
     */
    void hide(boolean removePending) {

        for (ResizeHandle v : (ArrayList<ResizeHandle>) handles) {
            buttonGroup.removeView(v);
            v.setVisibility(View.GONE);
        }
        // Make overlay invisible.
        project.getOverlay().setVisible(false);
        if (removePending) {
            pendingChange = null;
        }
    }

    /**
     * Displays resize handles if they fit the selection.
     */
    void show(boolean initAnchor) {
        // If layout fails, no views are added and the overlay's visibility is not changed.
        if (!layoutHandles()) {
            return;
        }
        project.getOverlay().setVisible(true);
        for (ImageView v : (ArrayList<ImageView>) handles) {
            buttonGroup.addView(v);
            v.setVisibility(View.VISIBLE);
        }

        // true starts a new accumulation of pendingChange.
        if (initAnchor) {
            pendingChange = null;
        }
    }

    /**
     * Positions the handles around the selection bounds.
     * 
     * @return false if there are no selection bounds or they are too small.
     */
    boolean layoutHandles() {
        // Without bounds there is nothing to place the handles around.
        if (selection.selectionBounds == null) {

            return false;
        }
        // Example: if getBaseSize() were 10, the tolerance would be 20, so a selection 15 pixels
        // wide would get no handles.
        if (selection.selectionBounds.width() < handleTolerance
                || selection.selectionBounds.height() < handleTolerance) {
            return false;
        }
        LinkedList<ResizeHandle> newHandles = new LinkedList<ResizeHandle>();
        // Handles are created here the first time the bounds are valid.
        if (handles == null || handles.isEmpty()) {
            createHandles();
        }
        for (ResizeHandle handle : (ArrayList<ResizeHandle>) handles) {
            EdgeAnchor side = handle.side;
            Vec2 pBounds = pointOnBounds(side);
            if (pBounds == null) {
                continue;
            }
            // The handle sits outside the bound point, while pointOnShape keeps the point itself
            // as the pivot for the opposite handle.
            handle.setCenter(pBounds.add(offsetFor(side)));
            handle.setPointOnShape(pBounds);
            // Position the view
            buttonGroup.updateView(handle);
        }

        return true;
    }

    /**
     * Only stores the two references; attach() does the rest of the setup.
     */
    public ResizeHandles(AppController host, MainAndroidActivity a) {
        this.host = host;
        this.activity = a;
    }
}
