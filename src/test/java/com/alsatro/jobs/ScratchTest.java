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
public class ScratchTest {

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


    private void scenario(boolean vertex, boolean tangentOn, boolean scaleOn) throws InterruptedException {
        SegmentPath path = sCurve();
        Vec2[] drawn = path.getControlPoints();
        longPress(110, 190);
        app.clickLabel("Edit");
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
        if (vertex) dragWindow(260, 250, 260, 220);
        Vec2 tangent = centre(tangents.get(0));
        for (View handle : tangents) if (centre(handle).y > tangent.y) tangent = centre(handle); // the lowest
        if (tangentOn) dragWindow(tangent.x, tangent.y, tangent.x + 20, tangent.y + 30);
        View right = scale.get(2);
        if (scaleOn) dragWindow(centre(right).x, centre(right).y, centre(right).x + 30, centre(right).y);
        for (BezierCurve c : path.segments) System.out.println(vertex + " " + tangentOn + " " + scaleOn + " pre-exit " + c + " " + Arrays.toString(c.getControlPoints()));
        app.click(R.id.toolMenuButton);
        app.click(R.id.toolExtraButton);
        app.settle();
        for (BezierCurve c : path.segments) System.out.println(vertex + " " + tangentOn + " " + scaleOn + " undone " + c + " " + Arrays.toString(c.getControlPoints()));
        System.out.println(vertex + " " + tangentOn + " " + scaleOn + " RESULT " + Arrays.equals(drawn, path.getControlPoints()));
    }
    @Test public void vt() throws Exception { scenario(true, true, false); }
    @Test public void s() throws Exception { scenario(false, false, true); }
    @Test public void vs() throws Exception { scenario(true, false, true); }
    @Test public void ts() throws Exception { scenario(false, true, true); }
    @Test public void v() throws Exception { scenario(true, false, false); }
}
