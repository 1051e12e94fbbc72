/*
 * An EditText that edits the text of a TextShape on top of the drawing. Typing marks the shape for
 * relayout, records undo steps and pans the viewport to keep the cursor on screen. onTextChanged
 * sets state.needsLayout and dirty; the next onLayout then shrinks the text to fit, creates an
 * overlay, commits handles queued by refreshHandle and finishes a pending hide. A hide is
 * requested by setting the public hiding flag. On the next layout, hideWhenReady resets the
 * listeners added through addListener, makes the view GONE and clears dirty.
 */
package app.editor;

import app.events.ShapeMaskEvent;
import app.shape.Vec2;
import app.undo.UndoManager;
import com.alsatro.AppController;
import com.alsatro.R;
import com.alsatro.Workspace;
import geometry.ShapeGroupUtil;

import android.graphics.Rect;
import android.os.SystemClock;
import android.text.Layout;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.util.HashSet;
import java.util.Iterator;

public class EditorView extends EditText {
    private AppController host;
    public TextShape state;
    private RelativeLayout container;
    private TextTool renderer;
    private Workspace mapper;
    private UndoManager dispatcher;
    private ShapeMaskEvent layer;
    /**
     * Counts layout passes in which one-line text still overflowed, and goes back to -1 after a
     * shrink. Starting from -1, it takes seven increments to pass 5, so the eighth overflowing
     * pass shrinks the text.
     */
    private int resizeAttempts = -1;
    /**
     * Holds Resettable objects; each is reset once and the set is emptied when a hide completes.
     */
    private HashSet listeners = new HashSet();
    /**
     * Handles waiting for this view's next layout. Because this is a set, a handle queued twice is
     * committed once.
     */
    private HashSet<Handle> handles = new HashSet<Handle>();
    private long lastChangeTime = -1;
    /**
     * A negative value means no undo step has been recorded yet, so the first text change records
     * an empty-text baseline.
     */
    private int lastLength = -50;
    public boolean keepHidden = false;
    public boolean shown = false;
    public boolean dirty = false;
    public boolean hiding = false;
    int pendingCount = 0;

    /**
     * Every collaborator is taken from the controller, and the activity must contain a
     * RelativeLayout with id editor_container, which scrollToCursor uses for the visible area.
     */
    public EditorView(AppController appController, TextShape textShape) {
        super(appController.getActivity());
        host = appController;
        state = textShape;
        container = (RelativeLayout) appController.getActivity().findViewById(R.id.editor_container);
        renderer = appController.getFileOps();
        mapper = appController.getEditor();
        dispatcher = appController.getUndoManager();
        setDrawingCacheEnabled(true);
    }

    // Hides the view once a layout exists, retrying after the next layout pass otherwise.
    private void hideWhenReady() {
        if (hiding) {
            // Without a layout the hide is retried by posting to the view's queue. The flags stay
            // set until a layout exists.
            if (getLayout() == null) {
                post(new Runnable() {
                    public void run() {
                        hideWhenReady();
                    }
                });
                return;
            }
            // Listeners are reset before the view is hidden, and the set is cleared afterwards so
            // each registration fires only once.
            Iterator it = listeners.iterator();
            while (it.hasNext()) {
                ((Resettable) it.next()).reset();
            }
            setVisibility(View.GONE);
            hiding = false;
            dirty = false;
            listeners.clear();
        }
    }

    /**
     * Pushes a TypingAction holding the shape and this text, then moves the throttle baseline used
     * by onTextChanged to this time and length.
     */
    private void recordTextChange(CharSequence text, long time) {
        dispatcher.addAction(new TypingAction(state, text));
        lastChangeTime = time;
        lastLength = text.length();
    }

    // Shrinks the text size when the laid out text is taller than the view.
    private void shrinkToFit() {
        Layout layout = getLayout();
        // dirty is set only when a change altered the text length, so layouts without edits never
        // resize.
        if (layout != null && state != null && dirty) {
            int height = layout.getHeight();
            float measuredHeight = (float) getMeasuredHeight();
            // A measured height of 1 or less means the view has not been measured yet, so no ratio
            // is taken.
            if (((float) height) > measuredHeight && measuredHeight > 1.0f) {
                // Multi-line overflow shrinks at once. One-line overflow first asks for more
                // layouts, giving the width a chance to settle.
                if (layout.getLineCount() > 1 || resizeAttempts > 5) {
                    // The size is scaled by the height ratio: size 40, view height 300 and text
                    // height 400 give 30. The renderer converts this before it is stored as the
                    // shape's maximum size.
                    float textSize = state.getTextSize() * (measuredHeight / ((float) height));
                    float sizeFromScale = renderer.sizeFromScale(textSize);
                    state.setMaxTextSize(sizeFromScale);
                    resizeAttempts = -1;
                    return;
                }
                resizeAttempts++;
                requestLayout();
            }
        }
    }

    public void addListener(Resettable resettable) {
        listeners.add(resettable);
    }

    /**
     * The handle is refreshed after the next layout of this view.
     */
    public void refreshHandle(Handle handle) {
        // Committed and removed in onLayout.
        handles.add(handle);
    }

    void applyMeasuredSize(int width, int height) {
        setMeasuredDimension(width, height);
    }

    /**
     * These three cursor helpers use the selection start and need a non-null layout;
     * scrollToCursor checks this before calling them.
     */
    private float getCursorBottomY() {
        return getLayout().getLineBottom(getLayout().getLineForOffset(getSelectionStart()));
    }

    private float getCursorTopY() {
        return getLayout().getLineTop(getLayout().getLineForOffset(getSelectionStart()));
    }

    private float getCursorX() {
        return getLayout().getPrimaryHorizontal(getSelectionStart());
    }

    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            // Gaining focus makes the tool menu show this shape's settings.
            renderer.getMenu().syncWith(state);
        }
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (state.needsLayout) {
            shrinkToFit();
            // A new overlay is made only when none exists or the last one is marked handled.
            if (state != null && (this.layer == null || this.layer.handled)) {
                this.layer = this.renderer.createOverlay(state);
            }
            // Cleared so later layouts without a text change skip the shrink and overlay step.
            state.needsLayout = false;
        }
        // Copied first, since a refreshed handle may wait for the next layout again.
        Handle[] pending = handles.toArray(new Handle[0]);
        handles.clear();
        for (Handle handle : pending) {
            handle.commit2();
        }
        if (hiding) {
            hideWhenReady();
        }
    }

    /**
     * The null checks on state and renderer cover calls made while TextView's constructor sets the
     * initial text, before this constructor has assigned its fields.
     */
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        if (state != null) {
            state.needsLayout = true;
        }
        Log.d(getClass().getSimpleName(), "c " + text);
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // A replacement with the same length neither scrolls nor marks the view dirty.
        if (lengthBefore != lengthAfter) {
            scrollToCursor(true);
            dirty = true;
        }
        if (renderer != null) {
            renderer.onSelectionChanged();
        }
        long elapsedRealtime = SystemClock.elapsedRealtime();
        if (state != null) {
            state.touch();
            if (lastLength < 0) {
                recordTextChange("", elapsedRealtime);
            } else if (elapsedRealtime > lastChangeTime + 5000 && Math.abs(text.length() - lastLength) > 8 && !state.resizing) {
                recordTextChange(text, elapsedRealtime);
            }
            // The resizing flag suppresses only the one change that follows it.
            state.resizing = false;
        }
    }

    // Pans the view so the cursor stays visible; returns true when no panning was needed.
    public boolean scrollToCursor(boolean apply) {
        // The cursor's top and bottom points are mapped through the shape's transform and the
        // workspace to screen coordinates, then compared with the container's size. With apply
        // false, the method only reports whether the cursor is visible.
        boolean moved = false;
        if (getLayout() == null) {
            return true;
        }
        float cursorBottomY = getCursorBottomY();
        float cursorTopY = getCursorTopY();
        float cursorX = getCursorX();
        float height = (float) container.getHeight();
        float width = (float) container.getWidth();
        Vec2 topPoint = new Vec2(cursorX, cursorTopY);
        Rect bounds = ShapeGroupUtil.expandRectToPoints(null, state.transformPoints(topPoint, new Vec2(cursorX, cursorBottomY)));
        float bottomY = mapper.toScreenY(bounds.bottom);
        float rightX = mapper.toScreenX(bounds.right);
        float topY = mapper.toScreenY(bounds.top);
        float leftX = mapper.toScreenX(bounds.left);
        float offsetX = 0.0f;
        float offsetY;
        // The cursor bottom is moved to the larger of half the height and three lines above the
        // bottom. For height 1000 and line height 50 that is max(500, 850) = 850, so a bottom at
        // 1100 gives an offset of -250.
        if (bottomY > height) {
            offsetY = Math.max(height / 2.0f, height - (getLineHeight() * 3)) - bottomY;
            moved = true;
        } else if (topY < 0.0f && bottomY - topY < ((double) height) * 0.5d) {
            offsetY = (height / 4.0f) - topY;
            moved = true;
        } else {
            offsetY = 0.0f;
        }
        if (rightX > width) {
            // Overflow on the right puts the cursor at three quarters of the width; overflow on
            // the left puts it at one quarter.
            offsetX = (width * 3.0f) / 4.0f - rightX;
            moved = true;
        } else if (leftX < 0.0f) {
            offsetX = (width / 4.0f) - leftX;
            moved = true;
        }
        if (moved && apply) {
            // The viewport and the shape move by the same offset, so the shape keeps its place
            // relative to the document view.
            host.getDocument().getViewport().scrollBy(offsetX, offsetY);
            state.moveBy(offsetX, offsetY);
        }
        // Same as !moved.
        return true ^ moved;
    }
}
