/*
 * Places a drag handle on the right or bottom edge of a text box and turns drags of it into a new
 * width or height for that box. The handle's page position is derived from the box's transform.
 * commit() turns it into screen coordinates for a button that getView() inflates lazily. A press
 * opens a ResizeAction drag session. Moves slide the button along the box's own axis and update
 * the page position, and release applies the resize, re-shows the box and hides the button.
 * Outside edit mode the button is faded and passes touches on, so a long press can show an inline
 * button that re-enables editing.
 */
package app.editor;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.alsatro.AppController;
import com.alsatro.MainAndroidActivity;
import com.alsatro.R;
import com.alsatro.Workspace;
import com.alsatro.ui.menu.EditorMenu;
import com.alsatro.ui.menu.SelectionMenu;

import app.events.EventManager;
import app.shape.Vec2;
import app.snap.DragAction;
import app.snap.DragTarget;

/**
 * One instance serves one edge of one TextShape. It is both the touch and long-click listener of
 * its own button and the DragTarget handed to the selection menu.
 */
public class ResizeHandle implements DragTarget, View.OnTouchListener, Handle, View.OnLongClickListener {

    public ResizeHandle(AppController app,
                        TextShape textBox,
                        BorderSide side,
                        MainAndroidActivity activity) {
        host = app;
        this.textBox = textBox;
        this.border = side;
        this.canvas = app.getEditor();
        inflater = (LayoutInflater) activity.getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);
        this.overlays = app.getTaskQueue();
        this.menu = app.getMenu();
        this.toolbar = app.getMenu().getDrawController();
        // The drag direction is first taken here from the box's transform. It is taken again at
        // each touch-down, so a later rotation of the box is followed.
        dragDirection = computeDragDirection();
        updateHandlePosition();
        // The button's size is taken as fixed multiples of the display density; at density 2 it
        // counts as 252 by 208 pixels when the button is centred on the edge point.
        handleWidth = app.getDocument().getViewMetrics().getDensity() * 126;
        handleHeight = app.getDocument().getViewMetrics().getDensity() * 104;
    }

    /**
     * Transforms the local origin and a unit step along local y (bottom edge) or local x (right
     * edge), so the difference is that axis in page space with the box's rotation and scale. For
     * example, if the origin maps to (10,20) and (1,0) to (10,21), a right handle drags along
     * (0,1).
     */
    private Vec2 computeDragDirection() {
        Vec2 p0, p1;
        if (border == BorderSide.BottomBorder) {
            Vec2[] ps = textBox.transformPoints(new Vec2(0, 0), new Vec2(0, 1));
            p0 = ps[0];
            p1 = ps[1];
        } else {
            Vec2[] ps = textBox.transformPoints(new Vec2(0, 0), new Vec2(1, 0));
            p0 = ps[0];
            p1 = ps[1];
        }
        return p1.minus(p0);
    }

    /**
     * RightBorder changes the width and BottomBorder changes the height.
     */
    public enum BorderSide {RightBorder, BottomBorder}

    /**
     * Page position of the handle at touch-down; each move offset is added to it, not to the
     * running position.
     */
    private float anchorX, anchorY;
    private BorderSide border;
    /**
     * Page coordinates of the handle's edge point, shared by commit(), applyResize() and the touch
     * handler.
     */
    private Vec2 position                 = new Vec2();
    /**
     * Screen X/Y of the button at touch-down, the base for placing it while dragging.
     */
    private Vec2 touchOffset              = new Vec2();
    /**
     * Raw screen coordinates of the finger at touch-down.
     */
    private Vec2 touchDown                = new Vec2();
    /**
     * Cleared on each press and set once the release has been handled, so the resize runs once per
     * gesture even if both an up and a cancel arrive.
     */
    private boolean moved                 = false;
    private boolean inEditMode = true;
    private Workspace canvas;
    private LayoutInflater inflater;
    private ImageButton handleButton;
    private EventManager overlays;
    private EditorMenu menu;
    private SelectionMenu toolbar;
    private AppController host;
    private Vec2 dragDirection;
    private Button enableButton;
    private TextShape textBox;
    private float handleWidth, handleHeight;

    /**
     * Inflates the inline button once and reuses it, placing it at the handle's current screen
     * position each time.
     */
    private void showEnableButton() {
        if (enableButton == null) {
            enableButton = (Button) inflater.inflate(R.layout.text_inline_enable, null);
            enableButton.setText("Enable it here");
            enableButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Must come before applyResize(), which does nothing while inEditMode is
                    // false.
                    inEditMode = true;
                    applyResize();
                    textBox.show(false);
                    textBox.requestRelayout();
                    textBox.getEditText().refreshHandle(ResizeHandle.this);
                    handleButton.setVisibility(View.INVISIBLE);
                    toolbar.removeOverlay(enableButton);
                }
            });
        }
        enableButton.setX(canvas.toScreenX(position.x));
        enableButton.setY(canvas.toScreenY(position.y));
        toolbar.addOverlay(enableButton);
    }

    /**
     * Reads the new size from where the handle now sits. The page position is taken into the box's
     * local frame, whose units are screen-scaled as in updateHandlePosition(), and scaleToPage()
     * brings it back to box size units.
     */
    private void applyResize() {
        if (!inEditMode) {
            return;
        }
        if (border == BorderSide.BottomBorder) {
            Vec2 localPos = textBox.toLocalPoints(position)[0];
            int heightPx = Math.round(canvas.scaleToPage(localPos.y));
            // centered text grows on both sides
            if (textBox.getVerticalAlign() == Gravity.CENTER_VERTICAL) {
                // The handle sits half the new height from the fixed centre. With height 100 and
                // the handle at local y 140, the new height is (140 - 50) * 2 = 180, keeping the
                // centre at 50.
                heightPx = (heightPx - textBox.getHeight2()/2)*2;
            }
            textBox.resizeTo(textBox.getWidth(), heightPx);
        } else {
            Vec2 localPos = textBox.toLocalPoints(position)[0];
            int px = Math.round(canvas.scaleToPage(localPos.x));
            if (textBox.getHorizontalAlign() == Gravity.CENTER_HORIZONTAL) {
                px = (px - textBox.getWidth()/2)*2;
            }
            textBox.resizeTo(px, textBox.getHeight2());
        }
    }

    /**
     * In edit mode the handle sits at the middle of its edge, (w/2, h) or (w, h/2). Otherwise it
     * sits 60 density units past the measured text extent from measureLines(). The local point is
     * then mapped to page space through the box's transform.
     */
    private void updateHandlePosition() {
        float[] tw = textBox.measureLines();
        float tx = tw[0];
        float ty = tw[1];
        float w = canvas.scaleToScreen(textBox.getWidth());
        float h = canvas.scaleToScreen(textBox.getHeight2());
        Vec2 imagePos;
        if (border == BorderSide.BottomBorder) {
            imagePos = inEditMode ? new Vec2(w / 2, h) :
                    new Vec2(w / 2, ty + host.getDocument().getViewMetrics().getDensity() * 60);
            position = textBox.transformPoints(imagePos)[0];
        } else {
            imagePos = inEditMode ? new Vec2(w, h / 2) :
                    new Vec2(tx + host.getDocument().getViewMetrics().getDensity() * 60, h / 2);
            position = textBox.transformPoints(imagePos)[0];
        }
    }

    /**
     * With no text layout yet there is nothing to place the button against, so it asks for a
     * relayout and a handle refresh and returns instead.
     */
    @Override
    public boolean commit() {
        if (textBox.getEditText().getLayout() == null) {
            textBox.show(false);
            textBox.requestRelayout();
            textBox.getEditText().refreshHandle(this);
            return true;
        }
        updateHandlePosition();
        handleButton.setAlpha(inEditMode ? 1 : 0.2f);
        // The button turns with the edit text so it stays aligned with a rotated box.
        handleButton.setRotation(textBox.getEditText().getRotation());

        if (border == BorderSide.BottomBorder) {
            // A bottom handle is centred horizontally on the edge point and hangs below it; a
            // right handle is centred vertically and sits to its right.
            handleButton.setX(canvas.toScreenX(position.x) - handleWidth / 2);
            handleButton.setY(canvas.toScreenY(position.y));
        } else {
            handleButton.setX(canvas.toScreenX(position.x));
            handleButton.setY(canvas.toScreenY(position.y) - handleHeight / 2);
        }
        return true;
    }

    @Override
    public Vec2 getPosition() {
        return position;
    }

    @Override
    public void onDetach() {}

    /**
     * The button starts GONE and only commit() places it; making it visible is left to other code.
     */
    @Override
    public View getView(boolean isClip) {
        if (handleButton == null) {
            handleButton = (ImageButton) (border == BorderSide.BottomBorder ?
                    inflater.inflate(R.layout.move_resize_handle, null) :
                    inflater.inflate(R.layout.resize_width_handle, null));
            handleButton.setVisibility(View.GONE);
            handleButton.setOnTouchListener(this);
            handleButton.setOnLongClickListener(this);
            commit();
        }
        return handleButton;
    }

    /**
     * Each session snapshots the box's width and height at the moment it is created.
     */
    @Override
    public DragAction createDragSession() {
        return new ResizeAction();
    }

    /**
     * Two handles are equal when they serve the same box object and the same edge, so a fresh
     * handle matches one already registered for that edge.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ResizeHandle) {
            ResizeHandle other = (ResizeHandle) obj;
            return other.textBox == textBox && other.border == border;
        }
        return super.equals(obj);
    }

    /**
     * Rebuilds the box outline and bounds after a size change, then redraws the active tool and
     * the canvas.
     */
    @Override
    public void commit2() {
        textBox.layoutOutline();
        textBox.recomputeBounds();
        menu.refreshActiveTool();
        canvas.refresh();
    }

    @Override
    public void onAttach() {}

    /**
     * Consumes the long press; outside edit mode it shows the inline enable button.
     */
    @Override
    public boolean onLongClick(View view) {
        Log.d(getClass().getSimpleName(), "long clicked");
        if (!inEditMode) {
            showEnableButton();
        }
        return true;
    }

    /**
     * Returning false outside edit mode passes events on to the button itself, which is what
     * detects the long press. In edit mode every event is consumed, so onLongClick is not reached.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (!inEditMode) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDown.x = event.getRawX();
                touchDown.y = event.getRawY();
                touchOffset.x = view.getX();
                touchOffset.y = view.getY();
                anchorX = position.x;
                anchorY = position.y;
                dragDirection = computeDragDirection();
                menu.dismissPanels();
                // Selects a new ResizeAction, so the draw controller holds the box's size as it
                // was at this press.
                menu.getDrawController().select(createDragSession(), false, this);
                menu.getDrawController().refresh();
                moved = false;
                break;
            case MotionEvent.ACTION_UP:
                // intentional fall-through

            case MotionEvent.ACTION_CANCEL:
                // The resize is applied on release rather than on each move; moves only shift the
                // button and the page position.
                if (!moved) {
                    applyResize();
                    textBox.show(false);
                    textBox.requestRelayout();
                    textBox.getEditText().refreshHandle(this);
                    handleButton.setVisibility(View.INVISIBLE);
                    moved = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!inEditMode) {
                    return true;
                }
                Vec2 touchMove = new Vec2(event.getRawX(), event.getRawY());
                // Keeps only the part of the finger's movement along the box's axis; with
                // dragDirection (1,0), a move of (30,12) becomes (30,0) under a projection.
                Vec2 moveDirection = touchMove.minus(touchDown).project
                        (dragDirection);
                view.setX(touchOffset.x + moveDirection.x);
                view.setY(touchOffset.y + moveDirection.y);
                // The screen offset is scaled to page units before being added to the page anchor.
                position.x = anchorX + canvas.scaleToPage(moveDirection.x);
                position.y = anchorY + canvas.scaleToPage(moveDirection.y);
                break;
        }
        return true;
    }

    /**
     * Size snapshot taken when the session is created; finish() puts the box back to it if the
     * size has changed, then shows the box and refreshes its handles.
     */
    class ResizeAction implements DragAction {
        int initialWidth = textBox.getWidth();
        int initialHeight = textBox.getHeight2();

        @Override
        public void start() {}

        @Override
        public void finish() {
            if (isUnchanged()) {
                return;
            }
            textBox.resizeTo(initialWidth, initialHeight);
            textBox.show(false);
            textBox.getEditText().refreshHandle(ResizeHandle.this);
            handleButton.setVisibility(View.INVISIBLE);
        }

        @Override
        public DragTarget getTarget() {
            return ResizeHandle.this;
        }

        @Override
        public boolean isUnchanged() {
            return initialWidth == textBox.getWidth() && initialHeight == textBox.getHeight2();
        }
    }
}
