package com.alsatro.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.shape.BaseShape;
import app.shape.SegmentPath;
import app.shape.Vec2;
import app.undo.EditLineAction;
import app.undo.RotateMoveAction;
import app.undo.UndoManager;

import com.alsatro.AppDriver;
import com.alsatro.R;
import com.alsatro.Workspace;

import curves.BezierCurve;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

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

    private void dragWindow(float x0, float y0, float x1, float y1) throws InterruptedException {
        app.touchWindow(MotionEvent.ACTION_DOWN, x0, y0, 500);
        for (int i = 1; i <= 5; i++) app.touchWindow(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 20);
        app.touchWindow(MotionEvent.ACTION_UP, x1, y1, 20);
        app.settle();
    }

    /** An S drawn from (60,250) to (260,250): the recognisers make a composite of a path of curves. */
    private SegmentPath sCurve() throws InterruptedException {
        float[] xy = new float[42];
        for (int i = 0; i <= 20; i++) {
            xy[2 * i] = 60 + 10 * i;
            xy[2 * i + 1] = 250 - (float) (60 * Math.sin(Math.PI * i / 10));
        }
        app.stroke(xy);
        app.awaitShape();
        app.settle();
        for (Object shape : app.editor().getShapes()) if (shape instanceof SegmentPath) return (SegmentPath) shape;
        throw new AssertionError("no path in " + app.editor().getShapes());
    }

    private static Vec2 centre(View view) {
        return new Vec2(view.getX() + view.getWidth() / 2f, view.getY() + view.getHeight() / 2f);
    }

    @Test
    public void editShowsHandlesThatReshapeAndResizeAndLeavingTheModeIsOneUndoStep() throws InterruptedException {
        SegmentPath path = sCurve();
        Vec2[] drawn = path.getControlPoints();
        longPress(110, 190);
        assertEquals(Collections.singleton(path.getRoot()), app.editor().getOverlay().getSelection());
        app.clickLabel("Edit");
        assertEquals(Workspace.EditMode.EditPoint, app.editor().getMode());

        // The handles: eight scale handles round the shape, a handle on each vertex and the curves' tangent handles.
        ViewGroup group = app.activity.findViewById(R.id.editButtonGroup);
        List<View> scale = new ArrayList<View>();
        List<View> tangents = new ArrayList<View>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View handle = group.getChildAt(i);
            boolean onVertex = false;
            for (BezierCurve curve : path.segments) {
                Vec2[] points = curve.getControlPoints();
                onVertex |= centre(handle).distanceTo(points[0]) < 1 || centre(handle).distanceTo(points[points.length - 1]) < 1;
            }
            if (handle.getClass().getSimpleName().equals("ResizeHandle")) scale.add(handle);
            else if (!onVertex) tangents.add(handle);
        }
        assertEquals(8, scale.size());
        assertEquals(2 * path.segments.size(), tangents.size());

        // A vertex: the path's end follows the finger.
        dragWindow(260, 250, 260, 220);
        Vec2[] points = path.getControlPoints();
        assertEquals(220, points[points.length - 1].y, 1);

        // A tangent: the curve bends, its ends stay.
        Vec2 tangent = centre(tangents.get(0));
        for (View handle : tangents) if (centre(handle).y > tangent.y) tangent = centre(handle); // the lowest
        dragWindow(tangent.x, tangent.y, tangent.x + 20, tangent.y + 30);
        Vec2[] bent = path.getControlPoints();
        assertEquals(points[0].x, bent[0].x, 0.01);
        assertEquals(points[points.length - 1].y, bent[bent.length - 1].y, 0.01);
        assertFalse(Arrays.equals(points, bent));

        // The scale handle on the right: the shape grows wider, not higher.
        path.recomputeBounds();
        Rect before = new Rect(path.getBounds());
        View right = scale.get(2);
        dragWindow(centre(right).x, centre(right).y, centre(right).x + 30, centre(right).y);
        path.recomputeBounds();
        assertTrue(path.getBounds().width() > before.width() + 20);
        assertEquals(before.height(), path.getBounds().height(), 3);

        // Leaving the mode (the menu button's place) records the whole edit as one step: one undo restores the S.
        for (BezierCurve c : path.segments) System.out.println("pre-exit " + c + " " + Arrays.toString(c.getControlPoints()));
        app.click(R.id.toolMenuButton);
        for (BezierCurve c : path.segments) System.out.println("exit " + c + " " + Arrays.toString(c.getControlPoints()));
        System.out.println("drawn " + Arrays.toString(drawn));
        assertEquals(Workspace.EditMode.Normal, app.editor().getMode());
        assertTrue(undo().peekUndo() instanceof EditLineAction);
        app.click(R.id.toolExtraButton);
        app.settle();
        for (BezierCurve c : path.segments) System.out.println("undone " + c + " " + Arrays.toString(c.getControlPoints()));
        assertArrayEquals(drawn, path.getControlPoints());
    }
}
