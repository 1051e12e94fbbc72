/*
 * Routes each editor touch event to one stroke handler. onTouch maps the event through the
 * document matrix; dispatchDown then classifies it as down, second-finger down, up or move and
 * updates strokeState. dispatchStroke passes the same event to the handler for that state, and
 * dispatchUp cleans up when the event released the touch. init must run before the first event,
 * since it sets the document, menu and handlers. maxMovement, lastPoints, tapHandled, cancelled
 * and allowTapSelect are per-press state reset in handleDown.
 */
package app.strokes;

import app.editor.TextTool;
import app.events.EventManager;
import app.shape.BaseShape;
import app.shape.Vec2;
import com.alsatro.AppController;
import com.alsatro.Workspace;
import com.alsatro.ui.menu.EditorMenu;
import com.alsatro.ui.menu.HintController;
import geometry.CrashLog;
import geometry.ShapeGroupUtil;
import selection.History;
import finder.ShapeFinder;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

public class TouchManager {
    /**
     * Largest Manhattan distance any pointer has moved from its first sample since the last down.
     */
    public float maxMovement;
    private AppController app;
    private Workspace document;
    private EventManager eventManager;
    private EditorMenu menu;
    private TextTool toolbar;
    private PaperResizer panHandler;
    private PenTool selectionHandler;
    private ShapePicker fillHandler;
    private EraserTool eraseHandler;
    private ShapeAlignHandler alignHandler;
    private LassoSelector multiSelectHandler;
    private StrokeState strokeState;
    /**
     * Set to 20 at construction; each down sets it to twice the scaled base size.
     */
    private float tapSlop;
    private final float longPressTimeout;
    private final float doubleTapTimeout;
    /**
     * True from an up until the next down; onTouch runs dispatchUp while it is true.
     */
    private boolean released;
    /**
     * Set by markMultiTouch and cleared on down. It stops the quick-tap action, the selection
     * clear at up and the reset of strokeState.
     */
    private boolean cancelled;
    /**
     * First sample of each pointer id since the last down, used as the origin for maxMovement.
     */
    private HashMap<Integer, Vec2> lastPoints;
    /**
     * Cleared when a hold selects a shape, so the following up keeps that selection.
     */
    private boolean allowTapSelect;
    /**
     * Set by the first hold of a press, so a press yields at most one hold.
     */
    private boolean tapHandled;
    final float tapTimeout;
    long downTime;
    long lastDownTime;
    private Vec2 lastPoint;

    public TouchManager(AppController controller) {
        this.longPressTimeout = 500.0F;
        this.tapTimeout = 900.0F;
        this.doubleTapTimeout = 700.0F;
        this.tapSlop = 20.0F;
        this.strokeState = StrokeState.UNDEFINED;
        this.released = true;
        this.cancelled = false;
        this.maxMovement = 0.0F;
        this.lastPoints = new HashMap();
        this.allowTapSelect = true;
        this.tapHandled = false;
        this.app = controller;
        this.lastPoint = new Vec2();
    }

    /**
     * Down, second-finger down and up are dispatched by TouchEvent's named checks. Any other type
     * counts as a move, and a still pointer held over 700 ms becomes a hold.
     */
    private void dispatchDown(TouchEvent e) {
        if (e.isDown()) {
            this.handleDown(e);
        } else if (e.isPointerDown()) {
            this.handleTap(e);
        } else if (e.isUp()) {
            this.handleShortTap(e);
        } else {
            this.trackPoints(e);
            // For example, with a slop of 40, a finger that drifted 10 units and is still down 750
            // ms after the down becomes a hold.
            if (!this.tapHandled && this.maxMovement < this.tapSlop && e.time() - this.lastDownTime > 700.0F) {
                this.handleHold(e);
            }

        }
    }

    private BaseShape findTappedShape(TouchEvent e) {
        Vec2 pt = new Vec2(e.x(), e.y());
        return (new ShapeFinder(pt, this.document)).find();
    }

    /**
     * Expands the selection through ShapeGroupUtil.collectNodes, then requires the first sample of
     * every pointer to touch one of those shapes within twice the scaled base size. An empty
     * expansion, or any pointer off the selection, gives false.
     */
    private boolean allInSelection(TouchEvent event, Collection<BaseShape> selection) {
        HashSet<BaseShape> hydrated = new HashSet();
        ShapeGroupUtil.collectNodes(hydrated, false, selection.toArray(new BaseShape[0]));
        if (hydrated.isEmpty()) {
            return false;
        } else {
            Pointer[] pointers = event.pointers;
            int count = pointers.length;

            for(int i = 0; i < count; ++i) {
                Pointer ptr = pointers[i];
                if (!this.document.getSelector().intersectsAny(hydrated, ptr.points[0], this.document.getScaledBaseSize() * 2.0F)) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * A second finger re-plans the stroke unless the selection is already being transformed:
     * drawing is cancelled, the current stroke's handler is finished and a new state is chosen.
     */
    private void handleTap(TouchEvent event) {
        if (this.strokeState != StrokeState.STROKE_TRANSFORM) {
            if (this.strokeState == StrokeState.STROKE_DRAW) {
                this.cancelDrawing(event.time());
            }

            this.endCurrentStroke();
            this.chooseStrokeState(event);
            HintController.setHintsVisible(false);
        }
    }

    /**
     * In point-edit mode two fingers pan, and the mode is left first when nothing is selected. If
     * every finger is on the selection it is transformed; otherwise the selection is dropped,
     * multi-select is left and the stroke pans.
     */
    private void chooseStrokeState(TouchEvent event) {
        if (this.document.isMode(Workspace.EditMode.EditPoint)) {
            if (this.document.getOverlay().getSelection().isEmpty()) {
                this.document.toggleMode(Workspace.EditMode.EditPoint);
                this.document.getOverlay().clear();
            }

            this.strokeState = StrokeState.STROKE_PAN;
        } else if (this.allInSelection(event, this.document.getOverlay().getSelection())) {
            this.strokeState = StrokeState.STROKE_TRANSFORM;
        } else {
            this.document.getOverlay().clear();
            if (this.cancelled) {
                this.menu.getSelectTool().consumeBack();
            }

            if (this.document.isMode(Workspace.EditMode.SelectMulti)) {
                this.document.toggleMode(Workspace.EditMode.SelectMulti);
            }

            this.strokeState = StrokeState.STROKE_PAN;
        }

    }

    /**
     * States with no case, such as UNDEFINED and STROKE_EDIT_POINT, drop the event.
     */
    private void dispatchStroke(TouchEvent event) {
        switch (this.strokeState) {
            case STROKE_DRAW:
                // a second finger ends the drawing
                if (event.pointers.length > 1) {
                    this.cancelDrawing(event.time());
                    break;
                }
                this.selectionHandler.onTouch(event);
                break;
            case STROKE_TRANSFORM:
                this.alignHandler.onStroke(event);
                break;
            case STROKE_PAN:
                this.panHandler.onTouch(event);
                break;
            case STROKE_ERASE:
                this.eraseHandler.onTouch(event);
                break;
            case STROKE_SELECTMULTI:
                this.multiSelectHandler.onTouch(event);
                break;
            case STROKE_FILLCOLOR:
                this.fillHandler.onTouch(event);
                break;
            default:
                break;
        }
    }

    private void dispatchUp(TouchEvent event) {
        if (this.strokeState == StrokeState.STROKE_DRAW) {
            // For a pen stroke, the lift time is kept in downTime.
            this.downTime = event.time();
        }

        // Fill and point-edit strokes return here, keeping strokeState and the selection;
        // handleDown sets a fresh state on the next down.
        if (this.strokeState == StrokeState.STROKE_FILLCOLOR) {
            return;
        }

        if (this.strokeState == StrokeState.STROKE_EDIT_POINT) {
            return;
        }

        // After a hold during a transform stroke, the menu selection is reset at lift.
        if (this.strokeState == StrokeState.STROKE_TRANSFORM && this.tapHandled) {
            this.menu.resetSelection();
        }

        this.fillHandler.finish();
        // endStroke is called here, after onStroke has already handled the lift and cleared the
        // segments, so in that case it does nothing.
        this.alignHandler.endStroke();
        // A cancelled press returns before clearing the selection, so strokeState also stays as it
        // is until the next down.
        if (this.cancelled) {
            return;
        }

        // Other strokes clear the selection at lift, unless they were selection or transform
        // strokes, point-edit mode is on, or a hold has just selected a shape.
        if (this.strokeState != StrokeState.STROKE_SELECTMULTI && this.strokeState != StrokeState.STROKE_TRANSFORM && !this.document.isMode(Workspace.EditMode.EditPoint) && this.allowTapSelect) {
            this.document.getOverlay().clear();
        }

        this.strokeState = StrokeState.UNDEFINED;
    }

    /**
     * Finishes the handler of the current state where one needs it; drawing is ended separately
     * through cancelDrawing.
     */
    private void endCurrentStroke() {
        if (this.strokeState == StrokeState.STROKE_SELECTMULTI) {
            this.multiSelectHandler.clearLasso();
        }

        if (this.strokeState == StrokeState.STROKE_FILLCOLOR) {
            this.fillHandler.finish();
        }

        if (this.strokeState == StrokeState.STROKE_TRANSFORM) {
            this.alignHandler.endStroke();
        }

    }

    /**
     * Unless the press was cancelled, clears the selection outside point-edit mode and closes the
     * panels.
     */
    private void handleLongPress() {
        if (!this.cancelled) {
            if (!this.document.isMode(Workspace.EditMode.EditPoint)) {
                this.document.getOverlay().clear();
            }

            this.menu.dismissPanels();
        }
    }

    /**
     * Runs on an up event. A tap that moved less than the slop and lifted within 500 ms runs
     * handleLongPress. Setting released makes onTouch run dispatchUp after the same event has
     * reached the stroke handler.
     */
    private void handleShortTap(TouchEvent event) {
        this.lastPoint.x = event.x();
        this.lastPoint.y = event.y();
        if (this.maxMovement < this.tapSlop && event.time() - this.lastDownTime < 500.0F) {
            this.handleLongPress();
        }

        this.released = true;
    }

    private void handleDown(TouchEvent e) {
        this.tapHandled = false;
        this.allowTapSelect = true;
        this.lastDownTime = e.time();
        // A second down without an up in between is logged with a stack trace, and the state is
        // reset anyway.
        if (!this.released) {
            CrashLog.logStack("TouchManager", "Multiple down messages");
        }

        this.cancelled = false;
        this.released = false;
        this.tapSlop = this.document.getScaledBaseSize() * 2.0F;
        this.maxMovement = 0.0F;
        this.lastPoints.clear();
        this.trackPoints(e);
        Workspace.EditMode editMode = this.document.getMode();
        // Normal mode falls through to drawing when no finger is on the selection and neither the
        // eraser nor the bucket tool is active; modes other than the three listed also draw.
        switch (editMode) {
            case SelectMulti:
                this.strokeState = StrokeState.STROKE_SELECTMULTI;
                break;
            case EditPoint:
                this.strokeState = StrokeState.STROKE_EDIT_POINT;
                break;
            case Normal:
                if (this.allInSelection(e, this.document.getOverlay().getSelection())) {
                    this.strokeState = StrokeState.STROKE_TRANSFORM;
                    break;
                } else if (this.document.isTool(Workspace.Tool.Eraser)) {
                    this.strokeState = StrokeState.STROKE_ERASE;
                    break;
                } else if (this.document.isTool(Workspace.Tool.Bucket)) {
                    this.strokeState = StrokeState.STROKE_FILLCOLOR;
                    break;
                }
            default:
                this.strokeState = StrokeState.STROKE_DRAW;
        }

        this.menu.hidePanels(this.strokeState != StrokeState.STROKE_DRAW);
    }

    // tracks the largest distance any pointer moved from where it first went down
    private void trackPoints(TouchEvent e) {
        Pointer[] pointers = e.pointers;
        int count = pointers.length;

        for(int i = 0; i < count; ++i) {
            Pointer ptr = pointers[i];
            // The first event for a pointer only stores a clone of its first sample, and later
            // events measure every sample against it. A pointer with no samples is not recorded.
            if (!this.lastPoints.containsKey(ptr.pointerId)) {
                if (ptr.points.length > 0) {
                    this.lastPoints.put(ptr.pointerId, ptr.points[0].clone());
                }
            } else {
                Vec2 last = this.lastPoints.get(ptr.pointerId);
                TimedPoint[] points = ptr.points;
                int pointCount = points.length;

                for(int j = 0; j < pointCount; ++j) {
                    TimedPoint tp = points[j];
                    this.maxMovement = Math.max(tp.manhattanDistance(last), this.maxMovement);
                }
            }
        }

    }

    /**
     * Must run before onTouch. It creates one handler per stroke kind and passes this manager to
     * the PenTool.
     */
    public void init() {
        this.document = this.app.getEditor();
        this.eventManager = this.app.getTaskQueue();
        this.menu = this.app.getMenu();
        this.toolbar = this.app.getFileOps();
        this.panHandler = new PaperResizer(this.app);
        this.multiSelectHandler = new LassoSelector(this.app);
        this.fillHandler = new ShapePicker(this.app);
        this.eraseHandler = new EraserTool(this.eventManager, this.document);
        this.alignHandler = new ShapeAlignHandler(this.app);
        this.selectionHandler = new PenTool(this.eventManager, this.document, this);
    }

    /**
     * The text tool took the touch at this time, so a stroke the pen began for it ends there.
     */
    public void recordTouch(long time) {
        this.cancelDrawing(time);
    }

    /**
     * Marks the current press as cancelled until the next down; dispatchUp and handleLongPress
     * check the flag.
     */
    public void markMultiTouch() {
        this.cancelled = true;
    }

    /**
     * Ends whatever stroke is in progress, so the next touch starts from no state.
     */
    public void reset() {
        this.endCurrentStroke();
        this.strokeState = StrokeState.UNDEFINED;
    }

    public StrokeState getStrokeState() {
        return this.strokeState;
    }

    /**
     * Always tells the pen its timeout at this time, but resets strokeState only when drawing.
     */
    public void cancelDrawing(long time) {
        this.selectionHandler.onTimeout(time);
        if (this.strokeState == StrokeState.STROKE_DRAW) {
            this.strokeState = StrokeState.UNDEFINED;
        }

    }

    /**
     * A single-finger hold that is not transforming, erasing or editing points ends the current
     * stroke and hit-tests the shapes. On empty space the menu pointer moves there. On a shape,
     * that shape alone becomes the selection and the stroke switches to transform, so later moves
     * drag it.
     */
    public void handleHold(TouchEvent e) {
        if (!this.tapHandled) {
            this.tapHandled = true;
            if (e.pointers.length <= 1) {
                if (this.strokeState != StrokeState.STROKE_TRANSFORM && !this.document.isTool(Workspace.Tool.Eraser) && this.strokeState != StrokeState.STROKE_EDIT_POINT) {
                    if (this.strokeState == StrokeState.STROKE_DRAW) {
                        this.cancelDrawing(e.time());
                    }

                    this.endCurrentStroke();
                    BaseShape target = this.findTappedShape(e);
                    if (target == null) {
                        this.menu.dismissPanels();
                        this.menu.movePointer(e.x(), e.y());
                    } else {
                        // Drops any segments the align handler still holds, so the drag begins
                        // with a fresh startStroke.
                        this.alignHandler.endStroke();
                        this.strokeState = StrokeState.STROKE_TRANSFORM;
                        this.document.getOverlay().startAction(History.HistoryAction.NewSet, null);
                        this.document.getOverlay().select(target);
                        this.allowTapSelect = false;
                        this.menu.dismissPanels();
                        this.menu.resetSelection();
                        if (HintController.isBeginnerMsgEnabled()) {
                            HintController.showStaticMessageFor("Drag to move, or select an option", 8000L);
                        }

                        this.document.refresh();
                    }
                }
            }
        }
    }

    /**
     * The order matters here. dispatchDown may change strokeState before dispatchStroke routes the
     * same event, and an up reaches its handler before dispatchUp cleans up.
     */
    public void onTouch(TouchEvent event) {
        event.applyTo(this.document.getMatrix());
        this.dispatchDown(event);
        this.dispatchStroke(event);
        if (this.released) {
            this.dispatchUp(event);
        }

    }

    public static enum StrokeState {
        UNDEFINED,
        STROKE_DRAW,
        STROKE_EDIT_POINT,
        STROKE_TRANSFORM,
        STROKE_PAN,
        STROKE_ERASE,
        STROKE_PICKSHAPE,
        STROKE_SELECTMULTI,
        STROKE_FILLCOLOR,
        STROKE_RELEASE;
    }
}
