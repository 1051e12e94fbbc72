package com.alsatro.jobs;

import static org.junit.Assert.*;

import android.view.MotionEvent;

import app.shape.BaseShape;
import com.alsatro.AppDriver;
import com.alsatro.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PenJobsTest {

    private final AppDriver app = new AppDriver();

    private List<Object> draw(float... xy) throws InterruptedException {
        List<Object> before = new ArrayList<Object>(app.editor().getShapes());
        app.stroke(xy);
        for (int i = 0; i < 100; i++) { app.idle(); Thread.sleep(30); if (app.activity.getController().getTaskQueue().pendingCount() == 0 && i > 5) break; }
        app.settle();
        List<Object> made = new ArrayList<Object>(app.editor().getShapes());
        made.removeAll(before);
        return made;
    }

    static float[] arc(float cx, float cy, float r, double a0, double a1, int n) {
        float[] p = new float[2 * n];
        for (int i = 0; i < n; i++) {
            double a = a0 + (a1 - a0) * i / (n - 1);
            p[2 * i] = (float) (cx + r * Math.cos(a));
            p[2 * i + 1] = (float) (cy + r * Math.sin(a));
        }
        return p;
    }

    @Test
    public void explore() throws Exception {
        System.out.println("page " + app.editor().getPage().getBounds());
        List<Object> a = draw(arc(160, 200, 100, Math.PI, 2 * Math.PI, 30));
        System.out.println("arc -> " + a + " undo " + app.activity.getController().getUndoManager().peekUndo());
        List<Object> d = draw(100, 400);
        System.out.println("tap -> " + d + " undo " + app.activity.getController().getUndoManager().peekUndo());
        app.touch(MotionEvent.ACTION_DOWN, 250, 420, 500);
        app.touch(MotionEvent.ACTION_UP, 250, 420, 50);
        app.settle();
        System.out.println("tap2 -> " + app.editor().getShapes());
    }
}
