/*
 * Runs the text tool. It picks or creates the text box to edit at the centre of the visible page,
 * gives it focus, and draws small edge marks for the selected box into a path shown on the cover
 * view. It owns the TextMenu and supplies the exponential mapping between seek bar progress and
 * font size that the menu uses. attachOverlay() must run before createOverlay(), since it sets the
 * event queue; it also hands the path and paint to the cover view.
 */
package app.editor;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Layout;
import android.view.View;

import java.util.Collection;

import app.events.EventManager;
import app.events.ShapeMaskEvent;
import app.shape.BaseShape;
import geometry.TransformMatrix;
import com.alsatro.AppController;
import com.alsatro.Workspace;

public class TextTool {
    private EventManager      overlay;
    private TextShape         selected    = null;
    /**
     * The most recent box made by getOrCreateAt(), reused while its text is still empty.
     */
    private TextShape         lastCreated = null;
    private AppController app;
    private Workspace     canvas;

    /**
     * The path is shared with the cover view, so it is rewound in place rather than replaced.
     */
    private Path              path        = new Path();
    private Paint             paint       = new Paint();
    private TextMenu menu;

    public TextTool(AppController app) {
        this.app = app;
        this.canvas = app.getEditor();
        menu = new TextMenu(app, canvas, app.getActivity());
    }

    /**
     * Adds segments only to an empty path, so repeated calls do not stack marks until clearPath()
     * runs. Each mark is a short bar centred on the right or bottom edge plus an outward tick one
     * base size long. A bar is a quarter of the height or a third of the width, capped at 16 base
     * sizes.
     */
    private void drawSelection() {
        if (!path.isEmpty()) { return; }
        TextShape text = selected;
        if (text == null) { return; }
        float h = canvas.scaleToScreen(text.getHeight2());
        float w = canvas.scaleToScreen(text.getWidth());
        paint.setColor(text.getStyle().getStrokeColor());
        paint.setAlpha(text.getStyle().getStrokeAlpha() / 2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        float sizeH = h / 4;
        float sizeW = w / 3;
        sizeH = Math.min(sizeH, Workspace.getBaseSize() * 16);
        sizeW = Math.min(sizeW, Workspace.getBaseSize() * 16);
        path.moveTo(w, h / 2 - sizeH / 2);
        path.lineTo(w, h / 2 + sizeH / 2);
        path.moveTo(w, h / 2);
        path.lineTo(w + Workspace.getBaseSize(), h / 2);
        path.moveTo(w / 2 - sizeW / 2, h);
        path.lineTo(w / 2 + sizeW / 2, h);
        path.moveTo(w / 2, h);
        path.lineTo(w / 2, h + Workspace.getBaseSize());
        TransformMatrix m = new TransformMatrix();
        m.setTranslation(text.getDocX(), text.getDocY());
        m.transformPath(path);
        app.getActivity().getCoverView().postInvalidate();
    }

    /**
     * Returns the text shape with the highest index within five scaled base sizes of the point; on
     * equal indexes the first one met is kept.
     */
    private TextShape findTextAt(float x, float y) {
        // Starting below every index lets a shape with any index, including 0, be picked.
        float z = Float.NEGATIVE_INFINITY;
        TextShape match = null;
        Collection<BaseShape> hits = canvas.getSelector().queryCircle(x, y, canvas
                .getScaledBaseSize() * 5);
        for (BaseShape shape : hits) {
            if (shape instanceof TextShape) {
                if (shape.getIndex() > z) {
                    match = (TextShape) shape;
                    z = shape.getIndex();
                }
            }
        }
        return match;
    }

    public void attachOverlay() {
        overlay = app.getTaskQueue();
        app.getActivity().getCoverView().addPath(path, paint);
    }

    /**
     * Marks are cleared unless the text tool is active outside point editing. With the menu
     * showing they are drawn. Otherwise they are drawn only when the text nearly fills the box:
     * with a box height of 100, a layout of 50 plus a text size of 50 gives 100 > 95, so they are
     * drawn.
     */
    public void onSelectionChanged() {
        if (!canvas.isTool(Workspace.Tool.Text)) {
            clearPath();
            return;
        }
        if (canvas.isMode(Workspace.EditMode.EditPoint)) {
            clearPath();
            return;
        }
        if (menu.isShowing()) {
            drawSelection();
            return;
        }
        TextShape text = selected;
        if (text == null) {
            clearPath();
            return;
        }
        float h = canvas.scaleToScreen(text.getHeight2());
        Layout tl = text.getEditText().getLayout();
        if (tl != null) {
            if (tl.getHeight() > h * 0.6) {
                drawSelection();
                return;
            }
            if (tl.getHeight() + text.getEditText().getTextSize() > h * 0.95) {
                drawSelection();
                return;
            }
        }
        clearPath();
    }

    /**
     * Reuses lastCreated while it still has an edit text and no text. It moves the box's top-left
     * corner to (x, y), resets its rotation and re-adds it if it is not indexed. Otherwise it
     * makes a new box at the point, adds it and records it as recent.
     */
    TextShape getOrCreateAt(float x, float y) {
        boolean modified = false;
        if (lastCreated == null || lastCreated.getEditText() == null ||
                !lastCreated.isEmptyText()) {
            lastCreated = new TextShape(this.app, x, y);
            canvas.addShape(lastCreated, modified, false);
            lastCreated.refreshPosition();
            canvas.addRecent(lastCreated);
        } else {
            lastCreated.translate(x - lastCreated.getLeftBound(), y - lastCreated.getTopBound());
            lastCreated.resetRotation();
            if (!lastCreated.isIndexed()) {
                canvas.addShape(lastCreated, modified, false);
            }
        }
        return lastCreated;
    }

    /**
     * A rectangle eight text sizes wide and five high centred on the point. With text size 10,
     * scaled density 2 and a page scale that leaves 20 unchanged, it is 160 by 100.
     */
    RectF boundsFor(float cratePosx, float cratePosy, TextShape text) {

        float sizePx = toPixels(text.getTextSize());
        sizePx = canvas.scaleToPage(sizePx);
        float onPageWidth = 8 * sizePx;
        float onPageHeight = 5 * sizePx;

        return new RectF(cratePosx - onPageWidth / 2,
                cratePosy - onPageHeight / 2,
                cratePosx + onPageWidth / 2,
                cratePosy + onPageHeight / 2);
    }

    /**
     * postInvalidate() asks the cover view to redraw and can be called off the UI thread.
     */
    public void clearPath() {
        path.rewind();
        app.getActivity().getCoverView().postInvalidate();
    }

    public float scaledFontSize() {
        return toPixels(canvas.getPainter().getSpacing());
    }

    /**
     * Focuses the edit text only if it is not already focused, then rebuilds the marks for the new
     * selection.
     */
    public void select(TextShape shape) {
        if (!shape.getEditText().isFocused()) {
            shape.getEditText().setVisibility(View.VISIBLE);
            shape.getEditText().requestFocus();
        }
        clearPath();
        shape.refreshPosition();
        selected = shape;
        onSelectionChanged();
    }

    public TextShape getSelected() {
        return selected;
    }

    int progressToSize(int progress) {
        return (int) Math.pow(2, (progress + 15) / 5f);
    }

    /**
     * Re-centres the selection on layout changes only in normal mode with the text tool active.
     */
    public void onLayoutChanged(int left, int top, int right, int bottom) {
        if (canvas.isMode(Workspace.EditMode.Normal) &&
                canvas.isTool(Workspace.Tool.Text)) {
            tapAtCenter();
            if (selected != null) {selected.refreshPosition();}
        }
    }

    /**
     * Keeps the current box when it is on the page and its cursor can be scrolled into view,
     * restyling it from the painter if empty. Otherwise it hides that box and takes the topmost
     * text at the page centre. Failing that, it reuses or creates a box there with default gravity
     * and 8-by-5 bounds.
     */
    public void tapAtCenter() {
        if (!canvas.getOverlay().isVisible()) { return; }
        float x = canvas.toPageX(canvas.getPageWidth() / 2f);
        float y = canvas.toPageY(canvas.getPageHeight() / 2f);
        if (selected != null && selected.isIndexed()) {
            // The second scrollToCursor branch runs only if the first call fails, so the same call is
            // made twice.
            if (selected.getEditText().scrollToCursor(false)) {
                if (selected.isEmptyText()) {
                    selected.setStyle(canvas.getPainter());
                }
                select(selected);
                return;
            } else if (selected.getEditText().scrollToCursor(false)) {
                select(selected);
                return;
            }
        }
        if (selected != null && selected.isIndexed()) {
            selected.hide();
        }
        selected = findTextAt(x, y);
        if (selected == null) {
            selected = getOrCreateAt(x, y);
            selected.resetGravity();
            selected.setBoundsRect(boundsFor(x, y, selected));
        }
        select(selected);
    }

    /**
     * Posts to the queue set in attachOverlay().
     */
    public ShapeMaskEvent createOverlay(TextShape shape) {
        ShapeMaskEvent e = new ShapeMaskEvent(shape);
        overlay.post(e);
        return e;
    }

    /**
     * Rounds a size to the nearest slider step: 20 becomes progress 7, then 2^(22/5), so 21.
     */
    float sizeFromScale(float scale) {
        return progressToSize(scaleToProgress(scale));
    }

    /**
     * Inverse of progressToSize(), rounded and clamped to 0..20; size 256 gives 40 - 15 = 25,
     * which is clamped to 20.
     */
    int scaleToProgress(float scale) {
        double max = 20;
        double min = 0;
        int value = (int) Math.round(Math.log(scale) / Math.log(2) * 5 - 15);
        return (int) Math.max(min, Math.min(value, max));
    }

    RectF rectAround(float x, float y, float w, float h) {
        return new RectF(x - w / 2, y - h / 2, x + w / 2, y + h / 2);
    }

    public TextMenu getMenu() {
        return menu;
    }

    /**
     * Converts document units to pixels with the display's scaled density.
     */
    float toPixels(float documentUnits) {
        return documentUnits * app.getDocument().getViewMetrics().getScaledDensity();
    }


}
