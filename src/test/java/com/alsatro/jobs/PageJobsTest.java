package com.alsatro.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.shape.BaseShape;
import app.undo.SizeChangeAction;
import app.undo.UndoManager;
import com.alsatro.AppDriver;
import com.alsatro.R;
import com.alsatro.Workspace;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The page jobs run in the started app: the page pop-up (select shapes, paper colour, page size),
 * undo and redo, pan, zoom, paper extension and fling, and clearing the paper.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageJobsTest {

    /**
     * (1 << SECOND) puts pointer index 1 into the action's index bits. For example,
     * ACTION_POINTER_DOWN (5) becomes 0x105.
     */
    private static final int SECOND = MotionEvent.ACTION_POINTER_INDEX_SHIFT;

    /** A new start: an earlier test's auto-save would otherwise come back as this test's drawing. */
    @Before
    public void noLastSession() throws java.io.IOException {
        AppDriver.noLastSession();
    }

    // A long press on the page and the finger lifted: the page pop-up when no shape is there.
    private static View popup(AppDriver app, float x, float y, String label) throws InterruptedException {
        // Holding for 900 ms passes the long-press delay before the finger lifts 20 ms later.
        app.hold(x, y, 900);
        app.touch(MotionEvent.ACTION_UP, x, y, 20);
        app.settle();
        // The pop-up's buttons are found by their label text inside the main layout.
        return AppDriver.labelled(app.activity.findViewById(R.id.main_layout), label);
    }

    // Two fingers down at (x0,y0) and (x1,y1), moved together by (dx,dy) and spread apart by spread in steps dt ms
    // apart, then lifted.
    private static void pinch(AppDriver app, float x0, float y0, float x1, float y1, float dx, float dy,
                              float spread, int steps, long dt) {
        app.touch(MotionEvent.ACTION_DOWN, x0, y0, 500);
        app.touch2(MotionEvent.ACTION_POINTER_DOWN | (1 << SECOND), x0, y0, x1, y1, 20);
        float ax = x0, bx = x1, ay = y0, by = y1;
        for (int i = 1; i <= steps; i++) {
            // Both fingers move by the same dx share per step, and each moves outward by half the
            // spread. For example, 110 and 210 with spread 100 in 5 steps end at 60 and 260.
            ax = x0 + dx * i / steps - spread * i / steps / 2;
            bx = x1 + dx * i / steps + spread * i / steps / 2;
            ay = y0 + dy * i / steps;
            by = y1 + dy * i / steps;
            app.touch2(MotionEvent.ACTION_MOVE, ax, ay, bx, by, dt);
        }
        // A slow gesture stops before the fingers lift, so it does not fling.
        if (dt >= 100) app.touch2(MotionEvent.ACTION_MOVE, ax, ay, bx, by, 200);
        app.touch2(MotionEvent.ACTION_POINTER_UP | (1 << SECOND), ax, ay, bx, by, dt);
        app.touch(MotionEvent.ACTION_UP, ax, ay, dt);
    }

    private static int pixel(AppDriver app, int x, int y) {
        View window = app.activity.getWindow().getDecorView();
        // The whole window is drawn at its own size, so the pixel read covers the paper view under
        // the pad as well.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    // The frames a device would draw: each draw of the pad moves a fling one step.
    private static void frames(AppDriver app, int count) {
        // The target bitmap's size does not matter; only the draw calls move the fling.
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < count; i++) {
            // 16 ms per frame is roughly 60 frames a second, the pace the fling steps at.
            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(16));
            app.activity.getPadView().draw(new Canvas(bitmap));
        }
    }

    @Test
    public void longPressOnEmptyPaperOpensThePopupThatColoursAndSizesThePage() throws Exception {
        AppDriver app = new AppDriver();
        Workspace editor = app.editor();
        UndoManager history = app.activity.getController().getUndoManager();

        // Paper colour: a touch in the picker's square near its top right corner (hue 0) gives a red.
        popup(app, 150, 300, "Paper\ncolor").performClick();
        app.idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // This is the ambilwarna picker's saturation and brightness square.
        View square = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
        float x = square.getWidth() * 0.9f, y = square.getHeight() * 0.1f;
        square.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        square.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.settle();
        int red = editor.getPage().getPaintStyle().getFillColor();
        assertTrue(Color.red(red) > 200 && Color.green(red) < 50 && Color.blue(red) < 50);
        // The paper view under the pad paints the page in its colour.
        assertEquals(red, pixel(app, 160, 400));

        // Page size, fit to the content and a margin, centred on the content.
        app.stroke(100, 200, 130, 210, 160, 220, 190, 230, 220, 240);
        BaseShape first = app.awaitShape();
        app.stroke(80, 380, 120, 380, 160, 380, 200, 380);
        app.settle();
        // The bounds are copied, so a change to the shape's own rect would show in the comparison
        // below.
        Rect firstBounds = new Rect(first.getBounds());
        Rect content = editor.getBounds();
        RectF page = editor.getPage().getBounds();
        popup(app, 250, 300, "Page\nsize").performClick();
        app.settle();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        TextView width = dialog.findViewById(R.id.width_input);
        TextView height = dialog.findViewById(R.id.height_input);
        // The field starts at the current page width, 320 for a new page.
        assertEquals("320", width.getText().toString());
        ((TextView) dialog.findViewById(R.id.margin_input)).setText("40");
        dialog.findViewById(R.id.btn_apply).performClick();
        // The margin is added once to each size, so a 140-wide content becomes 180.
        assertEquals("" + (content.width() + 40), width.getText().toString());
        assertEquals("" + (content.height() + 40), height.getText().toString());
        // Reading the content's extent leaves each shape's own bounds as they were.
        assertEquals(firstBounds, first.getBounds());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.settle();
        // The page is centred on the content: half of the width plus margin on each side of
        // centerX, and the same for the height.
        assertEquals(new RectF(content.centerX() - (content.width() + 40) / 2f, content.centerY() - (content.height() + 40) / 2f,
                content.centerX() + (content.width() + 40) / 2f, content.centerY() + (content.height() + 40) / 2f),
                editor.getPage().getBounds());
        assertTrue(history.peekUndo() instanceof SizeChangeAction);
        // Outside the new page the paper view leaves the window's own background.
        assertEquals(0xFFFAFAFA, pixel(app, 5, 460));

        // The size change undoes and redoes from the bar.
        app.click(R.id.toolExtraButton);
        assertEquals(page, editor.getPage().getBounds());
        app.click(R.id.redo);
        assertEquals(content.width() + 40, editor.getPage().getWidth(), 0f);

        // Select shapes: a lasso around both shapes selects them and leaves the lasso mode.
        popup(app, 270, 120, "Select\nshapes").performClick();
        assertTrue(editor.isMode(Workspace.EditMode.SelectMulti));
        // The lasso runs 20 px outside the content in screen coordinates. Its last point ends 5 px
        // below the start so that it closes.
        float l = editor.toScreenX(content.left) - 20, t = editor.toScreenY(content.top) - 20;
        float r = editor.toScreenX(content.right) + 20, b = editor.toScreenY(content.bottom) + 20;
        app.stroke(l, t, r, t, r, b, l, b, l, t + 5);
        app.settle();
        assertEquals(2, editor.getOverlay().getSelection().size());
        assertTrue(editor.isMode(Workspace.EditMode.Normal));
    }

    @Test
    public void theBarUndoesAndRedoesEachDrawnShapeNewestFirst() throws Exception {
        AppDriver app = new AppDriver();
        Workspace editor = app.editor();
        View bar = app.activity.findViewById(R.id.undo_redo_bar);
        View undo = app.activity.findViewById(R.id.undo);
        View redo = app.activity.findViewById(R.id.redo);
        app.click(R.id.toolExtraButton);
        // With nothing to undo or redo, the bar stays hidden.
        assertFalse(bar.isShown());

        app.stroke(40, 200, 100, 200, 160, 200, 220, 200);
        BaseShape first = app.awaitShape();
        app.settle();
        app.stroke(40, 350, 100, 350, 160, 350, 220, 350);
        app.settle();
        assertEquals(2, editor.getShapes().size());

        // Each press undoes the newest shape and brings the bar up.
        app.click(R.id.toolExtraButton);
        assertEquals(1, editor.getShapes().size());
        assertTrue(editor.getShapes().contains(first));
        assertTrue(undo.isShown() && redo.isShown());
        assertEquals("undo drawing", ((TextView) app.activity.findViewById(R.id.undo_label)).getText().toString());
        assertEquals("redo drawing", ((TextView) app.activity.findViewById(R.id.redo_label)).getText().toString());
        app.click(R.id.undo);
        assertTrue(editor.getShapes().isEmpty());
        assertFalse(undo.isShown());
        app.click(R.id.redo);
        app.click(R.id.redo);
        assertEquals(2, editor.getShapes().size());
        // Once everything is redone, redo hides, while undo stays.
        assertFalse(redo.isShown());
        assertTrue(undo.isShown());
    }

    @Test
    public void inPointEditingTheBarUndoesEachHandleDragAndHasNoRedo() throws Exception {
        AppDriver app = new AppDriver();
        app.stroke(100, 300, 150, 300, 200, 300, 250, 300, 300, 300);
        BaseShape line = app.awaitShape();
        app.settle();
        app.hold(200, 300, 900);
        app.touch(MotionEvent.ACTION_UP, 200, 300, 20);
        app.settle();
        app.clickLabel("Edit");
        float endX = line.getControlPoints()[1].x;
        // The handle is dragged through the window in five moves of 10 px, from y 300 to y 250.
        app.touchWindow(MotionEvent.ACTION_DOWN, endX, 300, 500);
        for (int i = 1; i <= 5; i++) app.touchWindow(MotionEvent.ACTION_MOVE, endX, 300 - 10 * i, 20);
        app.touchWindow(MotionEvent.ACTION_UP, endX, 250, 20);
        app.settle();
        assertEquals(250, line.getControlPoints()[1].y, 1);

        app.click(R.id.toolExtraButton);
        assertEquals(300, line.getControlPoints()[1].y, 1);
        // Undoing a handle drag keeps point editing on.
        assertTrue(app.editor().isMode(Workspace.EditMode.EditPoint));
        assertFalse(app.activity.findViewById(R.id.redo).isShown());
    }

    @Test
    public void undoTappedWhileTheRecognisersRunWaitsForThemThenRevertsTheStroke() throws Exception {
        AppDriver app = new AppDriver();
        UndoManager history = app.activity.getController().getUndoManager();
        // Holding the history's lock keeps the recognisers from finishing the stroke.
        synchronized (history) {
            app.stroke(40, 200, 100, 220, 160, 240, 220, 260);
            // The pause gives the recognisers time to start and block on the lock, while the
            // stroke is still selected.
            Thread.sleep(400);
            assertTrue(app.activity.getController().getSettings().hasSelection());
            app.click(R.id.toolExtraButton);
        }
        // This polls for up to 5 s until the recognisers release the selection.
        for (int i = 0; i < 100 && app.activity.getController().getSettings().hasSelection(); i++) Thread.sleep(50);
        app.settle();
        assertTrue(app.editor().getShapes().isEmpty());
        assertTrue(app.activity.findViewById(R.id.redo).isShown());
        assertFalse(app.activity.findViewById(R.id.undo).isShown());
    }

    @Test
    public void twoFingersExtendThePaperPanZoomAndFlingIt() throws Exception {
        AppDriver app = new AppDriver();
        Workspace editor = app.editor();
        UndoManager history = app.activity.getController().getUndoManager();

        // Dragged right past the left edge by more than half the page, then released: the page
        // grows to the left by half the view.
        pinch(app, 50, 200, 50, 300, 200, 0, 0, 10, 100);
        // The view is 320 wide, so the page grows by 160 to the left: 0 - 160.
        assertEquals(-160f, editor.getPage().getLeft(), 0f);
        assertEquals("Paper extended", app.hint());
        assertTrue(history.peekUndo() instanceof SizeChangeAction);
        // Settled: the wider page's left edge at the view's.
        assertEquals(0f, editor.toScreenX(-160), 0.5f);

        // A pan moves the page with the fingers.
        float x0 = editor.toScreenX(0), y0 = editor.toScreenY(0);
        pinch(app, 200, 200, 200, 300, -60, 0, 0, 6, 100);
        assertEquals(x0 - 60, editor.toScreenX(0), 0.5f);
        assertEquals(y0, editor.toScreenY(0), 0.5f);

        // Spreading the fingers zooms one step, about the point between them.
        float px = editor.toPageX(160), py = editor.toPageY(235);
        pinch(app, 110, 235, 210, 235, 0, 0, 100, 5, 100);
        // A spread of 100 over five steps is one zoom step, to 1.4.
        assertEquals(1.4f, editor.scale, 0f);
        assertEquals(160f, editor.toScreenX(px), 2f);
        assertEquals(235f, editor.toScreenY(py), 2f);

        // Lifted while moving fast, the page flings on in the frames after.
        float before = editor.toScreenX(0);
        // Moves only 10 ms apart with no pause before lifting make a fast release.
        pinch(app, 200, 200, 200, 300, -60, 0, 0, 6, 10);
        float lifted = editor.toScreenX(0);
        assertEquals(before - 60, lifted, 1f);
        frames(app, 30);
        // The page keeps moving left in the frames after the lift, by more than 20 px.
        assertTrue(editor.toScreenX(0) < lifted - 20);
    }

    @Test
    public void clearPaperEmptiesThePageAndResetsViewSizeAndHistory() throws Exception {
        AppDriver app = new AppDriver();
        Workspace editor = app.editor();
        app.stroke(40, 200, 100, 220, 160, 240, 220, 260);
        assertNotNull(app.awaitShape());
        app.settle();
        pinch(app, 110, 235, 210, 235, 0, 0, 100, 5, 100);
        assertEquals(1.4f, editor.scale, 0f);
        // A second stroke, taken back: the bar could redo it.
        app.stroke(40, 350, 100, 350, 160, 350, 220, 350);
        app.settle();
        app.click(R.id.toolExtraButton);

        app.click(R.id.toolMenuButton);
        assertTrue(app.activity.findViewById(R.id.mainPop).isShown());
        app.click(R.id.deleteButton);
        app.settle();
        assertFalse(app.activity.findViewById(R.id.mainPop).isShown());
        assertTrue(editor.getShapes().isEmpty());
        // 320 by 470 is a new page, at the view's size.
        assertEquals(new RectF(0, 0, 320, 470), editor.getPage().getBounds());
        assertEquals(1f, editor.scale, 0f);
        // Not undoable: the bar has nothing to undo or redo.
        assertNull(app.activity.getController().getUndoManager().peekUndo());
        app.click(R.id.toolExtraButton);
        app.click(R.id.redo);
        assertTrue(editor.getShapes().isEmpty());
    }

    @Test
    public void thePopupOpensAtTheFingerAndPageSizesStayBetweenOneAndSixViews() throws Exception {
        AppDriver app = new AppDriver();
        Workspace editor = app.editor();
        pinch(app, 110, 235, 210, 235, 30, 20, 100, 5, 100);
        assertEquals(1.4f, editor.scale, 0f);

        // Zoomed and panned, the pop-up still centres its top button above the finger.
        View select = popup(app, 100, 300, "Select\nshapes");
        View button = ((ViewGroup) select.getParent()).findViewWithTag("button_image");
        RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) ((View) select.getParent()).getLayoutParams();
        // The top button's centre sits on the finger's x, within 1 px.
        assertEquals(100, place.leftMargin + button.getLayoutParams().width / 2, 1);
        assertTrue(place.topMargin + button.getLayoutParams().height / 2 < 300);
        // A quick tap elsewhere closes it.
        app.stroke(200, 400, 201, 400);
        assertFalse(select.isShown());

        popup(app, 100, 300, "Page\nsize").performClick();
        app.settle();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        TextView width = dialog.findViewById(R.id.width_input);
        TextView height = dialog.findViewById(R.id.height_input);
        width.setText("99999");
        width.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        // An oversized width is clamped, not rejected, when Next is pressed.
        assertEquals("2820", width.getText().toString());
        height.setText("tall");
        height.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        // Text that is not a number becomes 1, the lower bound.
        assertEquals("1", height.getText().toString());
        height.setText("12.5");
        height.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        // A fractional size is kept as typed.
        assertEquals("12.5", height.getText().toString());
        // Typed last, with no Next or Done: Set size takes what the field shows.
        width.setText("250");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.settle();
        // An empty page is centred on the content's fallback, 0,0 to 100,100.
        assertEquals(new RectF(50 - 125, 50 - 6.25f, 50 + 125, 50 + 6.25f), editor.getPage().getBounds());
    }

    @Test
    public void shortDragsPanOnlyZoomStopsAtItsLimitsAndOnlyAPanFlings() throws Exception {
        AppDriver app = new AppDriver();
        Workspace editor = app.editor();
        RectF page = editor.getPage().getBounds();

        // Past the edge by less than half the page: a hint, and the release changes nothing.
        pinch(app, 50, 200, 50, 300, 60, 0, 0, 3, 100);
        assertEquals("Pan further to expand paper", app.hint());
        assertEquals(page, editor.getPage().getBounds());
        assertNull(app.activity.getController().getUndoManager().peekUndo());

        // A fast pen stroke does not move the page.
        float x0 = editor.toScreenX(0);
        app.touch(MotionEvent.ACTION_DOWN, 250, 300, 500);
        for (int i = 1; i <= 5; i++) app.touch(MotionEvent.ACTION_MOVE, 250 - 30 * i, 300, 10);
        // A single fast finger draws; it does not pan, so the frames below leave the page still.
        app.touch(MotionEvent.ACTION_UP, 100, 300, 10);
        frames(app, 10);
        assertEquals(x0, editor.toScreenX(0), 0f);

        // zoomIn() returns false at the limit, so this loop ends at maximum zoom.
        while (editor.getToolManager().zoomIn()) { }
        pinch(app, 110, 235, 210, 235, 0, 0, 100, 5, 100);
        assertEquals("At maximum zoom level", app.hint());
        assertEquals(4f, editor.scale, 0f);
        while (editor.getToolManager().zoomOut()) { }
        // A negative spread brings the fingers together to zoom out.
        pinch(app, 60, 235, 260, 235, 0, 0, -120, 5, 100);
        assertEquals("At minimum zoom level", app.hint());
        assertEquals(0.25f, editor.scale, 0f);
    }

    @Test
    public void aFlingEndsWithThePageSettledInView() throws Exception {
        AppDriver app = new AppDriver();
        Workspace editor = app.editor();
        // A fast pan with no pause before lifting starts a fling that the 40 frames play out.
        pinch(app, 250, 200, 250, 300, -60, 0, 0, 6, 10);
        frames(app, 40);
        // As a pan's release leaves it: the page, as wide as the view, back over it.
        assertEquals(0f, editor.toScreenX(0), 0.5f);
    }
}
