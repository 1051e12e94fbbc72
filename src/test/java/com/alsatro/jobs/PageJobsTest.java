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
import android.widget.TextView;

import app.shape.BaseShape;
import app.undo.SizeChangeAction;
import app.undo.UndoManager;
import com.alsatro.AppDriver;
import com.alsatro.R;
import com.alsatro.Workspace;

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

    private static final int SECOND = MotionEvent.ACTION_POINTER_INDEX_SHIFT;

    // The view under root showing exactly this text, or null.
    private static View labelled(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = labelled(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    // A long press on the page and the finger lifted: the page pop-up when no shape is there.
    private static View popup(AppDriver app, float x, float y, String label) throws InterruptedException {
        app.hold(x, y, 900);
        app.touch(MotionEvent.ACTION_UP, x, y, 20);
        app.settle();
        return labelled(app.activity.findViewById(R.id.main_layout), label);
    }

    // Two fingers down at (x0,y0) and (x1,y1), moved together by (dx,dy) in steps, spread apart by spread, lifted.
    private static void pinch(AppDriver app, float x0, float y0, float x1, float y1, float dx, float dy,
                              float spread, int steps, long dt) {
        app.touch(MotionEvent.ACTION_DOWN, x0, y0, 500);
        app.touch2(MotionEvent.ACTION_POINTER_DOWN | (1 << SECOND), x0, y0, x1, y1, 20);
        float ax = x0, bx = x1, ay = y0, by = y1;
        for (int i = 1; i <= steps; i++) {
            ax = x0 + dx * i / steps - spread * i / steps / 2;
            bx = x1 + dx * i / steps + spread * i / steps / 2;
            ay = y0 + dy * i / steps;
            by = y1 + dy * i / steps;
            app.touch2(MotionEvent.ACTION_MOVE, ax, ay, bx, by, dt);
        }
        app.touch2(MotionEvent.ACTION_POINTER_UP | (1 << SECOND), ax, ay, bx, by, dt);
        app.touch(MotionEvent.ACTION_UP, ax, ay, dt);
    }

    private static String hint(AppDriver app) {
        return ((TextView) app.activity.findViewById(R.id.hint_text)).getText().toString();
    }

    private static int pixel(AppDriver app, int x, int y) {
        View window = app.activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    // The frames a device would draw: each draw of the pad moves a fling one step.
    private static void frames(AppDriver app, int count) {
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < count; i++) {
            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(16));
            app.activity.getPadView().draw(new Canvas(bitmap));
        }
    }

    @Test
    public void longPressOnEmptyPaperOpensThePopupThatColoursAndSizesThePage() throws Exception {
        AppDriver app = new AppDriver();
        Workspace editor = app.editor();
        UndoManager history = app.activity.getController().getUndoManager();

        // Paper colour: the picker's square at full saturation and value, hue 0, gives red.
        popup(app, 150, 300, "Paper\ncolor").performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        View square = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
        square.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, square.getWidth() - 1, 0, 0));
        square.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, square.getWidth() - 1, 0, 0));
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.settle();
        assertEquals(Color.RED, editor.getPage().getPaintStyle().getFillColor());
        // The paper view under the pad paints the page in its colour.
        assertEquals(Color.RED, pixel(app, 160, 400));

        // Page size, fit to the content and a margin, centred on the content.
        app.stroke(100, 200, 130, 210, 160, 220, 190, 230, 220, 240);
        BaseShape first = app.awaitShape();
        app.stroke(80, 380, 120, 380, 160, 380, 200, 380);
        app.settle();
        Rect firstBounds = new Rect(first.getBounds());
        Rect content = editor.getBounds();
        RectF page = editor.getPage().getBounds();
        popup(app, 250, 300, "Page\nsize").performClick();
        app.settle();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        TextView width = dialog.findViewById(R.id.width_input);
        TextView height = dialog.findViewById(R.id.height_input);
        assertEquals("320", width.getText().toString());
        ((TextView) dialog.findViewById(R.id.margin_input)).setText("40");
        dialog.findViewById(R.id.btn_apply).performClick();
        assertEquals("" + (content.width() + 40), width.getText().toString());
        assertEquals("" + (content.height() + 40), height.getText().toString());
        // Reading the content's extent leaves each shape's own bounds as they were.
        assertEquals(firstBounds, first.getBounds());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.settle();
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
        app.stroke(60, 180, 250, 180, 250, 420, 60, 420, 60, 185);
        app.settle();
        assertEquals(2, editor.getOverlay().getSelection().size());
        assertTrue(editor.isMode(Workspace.EditMode.Normal));
    }
}
