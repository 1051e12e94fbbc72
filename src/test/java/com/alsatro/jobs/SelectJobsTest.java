package com.alsatro.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import app.shape.BaseShape;
import app.shape.Vec2;
import app.undo.RotateMoveAction;
import app.undo.UndoManager;

import com.alsatro.AppDriver;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Select, move, rotate and scale; point editing; the single-shape and the multi-shape menus: each driven in the
 * started app as a user drives it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectJobsTest {

    private static final int POINTER2_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    private static final int POINTER2_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    private final AppDriver app = new AppDriver();

    /** Draws a straight stroke from (x0,y0) to (x1,y1) and returns the shape the recognisers make of it. */
    private BaseShape line(float x0, float y0, float x1, float y1) throws InterruptedException {
        int before = app.editor().getShapes().size();
        float[] xy = new float[12];
        for (int i = 0; i < 6; i++) {
            xy[2 * i] = x0 + (x1 - x0) * i / 5;
            xy[2 * i + 1] = y0 + (y1 - y0) * i / 5;
        }
        app.stroke(xy);
        for (int i = 0; i < 100 && app.editor().getShapes().size() == before; i++) Thread.sleep(50);
        app.settle();
        return (BaseShape) app.editor().getShapes().peekLast();
    }

    /** A long press at x,y, then the finger is lifted. */
    private void longPress(float x, float y) throws InterruptedException {
        app.hold(x, y, 900);
        app.touch(MotionEvent.ACTION_UP, x, y, 20);
        app.settle();
    }

    private void drag(float x0, float y0, float x1, float y1) throws InterruptedException {
        app.touch(MotionEvent.ACTION_DOWN, x0, y0, 500);
        for (int i = 1; i <= 10; i++) app.touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 20);
        app.touch(MotionEvent.ACTION_UP, x1, y1, 20);
        app.settle();
    }

    private UndoManager undo() {
        return app.activity.getController().getUndoManager();
    }

    /** Whether a view with this word is on the screen. */
    private boolean shown(String label) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<android.view.View>();
        app.activity.getWindow().getDecorView().findViewsWithText(found, label, android.view.View.FIND_VIEWS_WITH_TEXT);
        for (android.view.View view : found) if (view.isShown()) return true;
        return false;
    }

    @Test
    public void longPressSelectsADragMovesTwoFingersTurnAndScaleAndReleaseAligns() throws InterruptedException {
        BaseShape shape = line(100, 300, 350, 300);
        longPress(200, 300);
        assertEquals(Collections.singleton(shape), app.editor().getOverlay().getSelection());
        for (String label : new String[] {"Edit", "Style", "Split", "Delete", "More"}) assertTrue(label, shown(label));

        drag(200, 300, 230, 350);
        Vec2[] ends = shape.getControlPoints();
        assertEquals(130, ends[0].x, 1);
        assertEquals(350, ends[0].y, 1);
        assertEquals(380, ends[1].x, 1);
        assertTrue(undo().peekUndo() instanceof RotateMoveAction);

        // Two fingers: the second one spreads (that starts the gesture), then both turn by 85 degrees about their
        // middle and move apart from 112 to 150: the line turns, grows, and on release stands upright.
        app.touch(MotionEvent.ACTION_DOWN, 205, 350, 500);
        app.touch2(POINTER2_DOWN, 205, 350, 305, 350, 20);
        app.touch2(MotionEvent.ACTION_MOVE, 205, 350, 317, 350, 20);
        float x0 = 0, y0 = 0, x1 = 0, y1 = 0;
        for (int i = 1; i <= 10; i++) {
            double angle = Math.toRadians(8.5 * i);
            float r = 56 + 1.9f * i;
            x0 = 261 - (float) (r * Math.cos(angle));
            y0 = 350 - (float) (r * Math.sin(angle));
            x1 = 261 + (float) (r * Math.cos(angle));
            y1 = 350 + (float) (r * Math.sin(angle));
            app.touch2(MotionEvent.ACTION_MOVE, x0, y0, x1, y1, 20);
        }
        app.touch2(POINTER2_UP, x0, y0, x1, y1, 20);
        app.touch(MotionEvent.ACTION_UP, x0, y0, 20);
        app.settle();
        ends = shape.getControlPoints();
        assertEquals(ends[0].x, ends[1].x, 0.5);
        assertEquals(250 * 150 / 112f, ends[0].distanceTo(ends[1]), 2);
        assertEquals("auto-align", undo().peekUndo().getName());
    }

    static void dump(android.view.View v, String indent) {
        if (v.getVisibility() != android.view.View.VISIBLE) return;
        int[] loc = new int[2]; v.getLocationInWindow(loc);
        System.out.println(indent + v.getClass().getSimpleName() + " id=" + v.getId() + " " + (v instanceof android.widget.TextView ? ((android.widget.TextView) v).getText() : "") + " " + loc[0] + "," + loc[1] + " " + v.getWidth() + "x" + v.getHeight()+ " x=" + v.getX() + " y=" + v.getY());
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), indent + "  ");
    }

    @Test
    public void explore() throws Exception {
        BaseShape shape = line(80, 150, 240, 330);
        longPress(160, 240);
        app.clickLabel("Edit");
        app.settle();
        System.out.println("mode " + app.editor().getMode());
        dump(app.activity.findViewById(com.alsatro.R.id.editButtonGroup), "");
        app.touchWindow(MotionEvent.ACTION_DOWN, 240, 330, 500);
        for (int i = 1; i <= 5; i++) app.touchWindow(MotionEvent.ACTION_MOVE, 240, 330 + 10 * i, 20);
        app.touchWindow(MotionEvent.ACTION_UP, 240, 380, 20);
        app.settle();
        System.out.println("pts " + java.util.Arrays.toString(shape.getControlPoints()) + " undo " + undo().peekUndo());
        dump(app.activity.findViewById(com.alsatro.R.id.editButtonGroup), "");
        app.click(com.alsatro.R.id.toolMenuButton);
        app.settle();
        System.out.println("mode " + app.editor().getMode() + " pts " + java.util.Arrays.toString(shape.getControlPoints()) + " undo " + undo().peekUndo());
        dump(app.activity.findViewById(com.alsatro.R.id.editButtonGroup), "");
    }
}
