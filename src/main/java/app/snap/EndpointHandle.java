/*
 * Provides a touch-draggable on-screen handle for one end of a ControlLine2, with isStartEnd
 * choosing the end. The end's position is the anchor point's position plus an offset vector stored
 * on the line, and dragging rewrites only that offset. On touch-down the handle records the raw
 * touch, view and endpoint positions and selects a drag session made before any move. Each move
 * shifts the view by the raw pixel delta and the endpoint by the same delta in page units, and up
 * or cancel removes the line's middle points. getView creates the view lazily and commit
 * re-centres it.
 */
package app.snap;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.alsatro.AppController;
import com.alsatro.MainAndroidActivity;
import com.alsatro.R;
import com.alsatro.Workspace;
import com.alsatro.ui.menu.EditorMenu;
import com.alsatro.ui.menu.SelectionMenu;

import app.events.EventManager;
import app.shape.GraphShape;
import app.shape.Vec2;
import app.snap3.ControlLine2;
import app.snap3.ControlPoint;
import app.snap3.SnapManager;

import java.util.Set;

public class EndpointHandle implements DragTarget, View.OnTouchListener {
    private static Paint outlinePaint = new Paint();
    private static Paint fillPaint = new Paint();

    static {
        outlinePaint.setARGB(255, 0, 140, 255);
        outlinePaint.setStyle(Paint.Style.STROKE);

        fillPaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    private boolean isStartEnd;
    private float startPointX;
    private float startPointY;
    private ControlLine2 point;
    private AppController editor;
    private float startViewY;
    private float startViewX;
    private float downRawY;
    private float downRawX;
    private Workspace canvas;
    private EventManager pointStyle;
    private ImageView view;
    private LayoutInflater inflater;
    private SnapManager pointRenderer;
    /**
     * The constructor replaces this with 68 converted to pixels through the view metrics, and half
     * of it centres the view on the endpoint.
     */
    private float handleSize = 68;
    private EditorMenu toolMenu;
    private SelectionMenu toolbar;
    private long downEventTime;
    /**
     * Cleared on every touch-down and set only after the up or cancel block runs, so that block
     * runs at most once per touch.
     */
    private boolean moved = false;

    public EndpointHandle(AppController editor, ControlLine2 point, boolean isStartEnd, MainAndroidActivity activity) {
        this.editor = editor;
        this.point = point;
        this.isStartEnd = isStartEnd;
        this.canvas = editor.getEditor();
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        pointStyle = editor.getTaskQueue();
        toolMenu = editor.getMenu();
        pointRenderer = canvas.getCache();
        this.toolbar = editor.getMenu().getDrawController();
        this.handleSize = editor.getDocument().getViewMetrics().toPixels(68);
    }

    private void disconnectAll() {
        Set<ControlPoint> containing = point.getMiddlePoints();
        // Walks an array copy, so removing middle points does not alter the set being iterated.
        for (ControlPoint touchableLine : containing.toArray(new ControlPoint[0])) {
            point.removeMiddlePoint(touchableLine);
        }
    }

    /**
     * Stores the target as an offset from the chosen end's anchor: for an anchor at (10, 20) and a
     * target of (15, 27), the stored offset becomes (5, 7).
     */
    private void moveEndpoint(float x, float y) {
        Vec2 move = new Vec2(x, y);
        Vec2 destination;
        if (isStartEnd) {
            move.subtractInPlace(point.start.position);
            destination = point.startPosition;
        } else {
            move.subtractInPlace(point.end.position);
            destination = point.endPosition;
        }
        destination.setFrom(move);
    }

    private void updateViewPosition() {
        // Subtracts half the handle size so the view's centre, not its top-left corner, sits on
        // the endpoint; with a 68-pixel handle the corner lands 34 pixels up and left.
        view.setX(canvas.toScreenX(endpointPosition().x) - handleSize / 2);
        view.setY(canvas.toScreenY(endpointPosition().y) - handleSize / 2);
    }

    private Vec2 endpointPosition() {
        Vec2 end;
        Vec2 movable;
        if (isStartEnd) {
            end = point.start.position;
            movable = point.startPosition;
        } else {
            end = point.end.position;
            movable = point.endPosition;
        }
        return end.add(movable);
    }

    @Override
    public boolean commit() {
        this.point.resetToDefault();
        if (view == null) return false;
        updateViewPosition();
        toolbar.removeButton(view);
        return true;
    }

    @Override
    public Vec2 getPosition() {
        return endpointPosition().clone();
    }

    @Override
    public void onAttach() {
    }

    @Override
    public void onDetach() {
    }

    @Override
    public View getView(boolean hide) {
        // A new view starts GONE and centred on the endpoint, and this handle receives its
        // touches.
        if (view == null && !hide) {
            this.view = (ImageView) inflater.inflate(R.layout.point_handle, null);
            updateViewPosition();
            view.setVisibility(View.GONE);
            view.setOnTouchListener(this);
            view.setBackgroundResource(0);
        }
        return view;
    }

    @Override
    public DragAction createDragSession() {
        return new DragSession();
    }

    /* Restores the endpoint to the position it had when the session was created */
    class DragSession implements DragAction {

        public DragSession() {
            // Copies the endpoint position at creation, so finish can move the end back to where
            // it was before the drag.
            startPosition = new Vec2(endpointPosition());
        }

        private Vec2 startPosition;

        @Override
        public void start() {
            point.resetToDefault();
        }

        @Override
        public void finish() {
            if (isUnchanged()) return;
            // moveEndpoint turns the absolute position back into an offset from the current anchor
            // before the line is laid out again.
            moveEndpoint(startPosition.x, startPosition.y);
            point.updateLayout();
        }

        @Override
        public DragTarget getTarget() {
            return EndpointHandle.this;
        }

        @Override
        public boolean isUnchanged() {
            // Allows a tolerance of 0.1 between the captured and the current position.
            return startPosition.isWithin(endpointPosition(), 0.1);
        }

    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof EndpointHandle) {
            EndpointHandle target = (EndpointHandle) other;
            // Handles for the same line and the same end are equal; anything else falls back to
            // identity.
            if (target.point == point && target.isStartEnd == isStartEnd) return true;
        }
        return super.equals(other);
    }

    public ControlLine2 getPoint() {
        return point;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Raw screen coordinates are used so the delta stays correct while the view itself
                // moves under the finger.
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                startViewX = view.getX();
                startViewY = view.getY();
                startPointX = endpointPosition().x;
                startPointY = endpointPosition().y;
                moved = false;
                toolMenu.dismissPanels();
                // The session is created here, before any move, so it holds the pre-drag position.
                toolbar.select(createDragSession(), false, this);
                toolMenu.getDrawController().requestRedraw();
                downEventTime = event.getEventTime();
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                toolbar.removeButton(view);
                if (!moved) {
                    // moved is not set by ACTION_MOVE, so this block runs on the first up or
                    // cancel after every down.
                    disconnectAll();
                    toolMenu.refreshActiveTool();
                    moved = true;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // The view follows the raw pixel delta, while the endpoint gets the same delta
                // scaled to page units and added to its touch-down position; if scaleToPage maps
                // 34 pixels to 17 units, the end moves 17 units.
                float viewDx = event.getRawX() - downRawX;
                float viewDy = event.getRawY() - downRawY;
                view.setX(startViewX + viewDx);
                view.setY(startViewY + viewDy);
                float viewToPageDx = canvas.scaleToPage(event.getRawX() - downRawX);
                float viewToPageDy = canvas.scaleToPage(event.getRawY() - downRawY);
                moveEndpoint(startPointX + viewToPageDx, startPointY + viewToPageDy);
                point.updateLayout();
                GraphShape shape = point.getShape();
                if (shape != null)canvas.updateShapeNotify(shape, false, true);
                break;
            }
        }
        // Returning true consumes every event, including the down, so Android keeps sending this
        // view the later moves and the up.
        return true;
    }
}
