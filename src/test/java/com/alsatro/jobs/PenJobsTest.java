package com.alsatro.jobs;

import static org.junit.Assert.*;

import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.CheckBox;

import app.shape.BaseShape;
import app.shape.GraphShape;
import app.shape2.AreaUpdater;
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
    Object undo() { return app.activity.getController().getUndoManager().peekUndo(); }

    static float[] wave(float y, float amp, float waves, int n) {
        float[] p = new float[2 * n];
        for (int i = 0; i < n; i++) { float t = i / (n - 1f); p[2*i] = 30 + 260 * t; p[2*i+1] = (float) (y + amp * Math.sin(Math.PI * waves * t)); }
        return p;
    }

    void dump(String what) {
        System.out.println(what + " -> " + app.editor().getShapes() + " undo " + undo());
        for (Object o : app.editor().getShapes()) System.out.println("   " + o + " " + ((BaseShape) o).getBounds() + (o instanceof app.shape.ShapeContainer ? " kids " + ((app.shape.ShapeContainer) o).getChildren2() : ""));
    }

    static float[] line(float x0, float y0, float x1, float y1, int n) {
        float[] p = new float[2 * n];
        for (int i = 0; i < n; i++) { float t = i / (n - 1f); p[2*i] = x0 + (x1 - x0) * t; p[2*i+1] = y0 + (y1 - y0) * t; }
        return p;
    }

    @Test
    public void exploreMore() throws Exception {
        app.shape2.AreaUpdater.class.getName();
        draw(line(40, 60, 220, 70, 20));
        app.click(R.id.adjust_curve); app.settle(); Thread.sleep(300); app.settle();
        dump("line->curve");
        app.touch(MotionEvent.ACTION_DOWN, 250, 420, 100);
        app.touch(MotionEvent.ACTION_UP, 250, 420, 20);
        app.settle();
        dump("dot");
        app.click(R.id.adjust_line); app.settle(); Thread.sleep(300); app.settle();
        dump("adjust after dot");
        // second finger: short stroke
        app.touch(MotionEvent.ACTION_DOWN, 40, 300, 500);
        app.touch(MotionEvent.ACTION_MOVE, 80, 300, 20);
        app.touch2(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 80, 300, 200, 350, 20);
        app.touch2(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 80, 300, 200, 350, 20);
        app.touch(MotionEvent.ACTION_UP, 80, 300, 20);
        app.settle();
        dump("short 2 finger");
        app.touch(MotionEvent.ACTION_DOWN, 20, 300, 500);
        for (int k = 1; k <= 30; k++) app.touch(MotionEvent.ACTION_MOVE, 20 + 9 * k, 300, 40);
        app.touch2(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 290, 300, 200, 350, 20);
        app.touch2(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 290, 300, 200, 350, 20);
        app.touch(MotionEvent.ACTION_UP, 290, 300, 20);
        app.settle(); Thread.sleep(500); app.settle();
        dump("long 2 finger");
    }

    @Test
    public void explorePad() throws Exception {
        draw(arc(160, 200, 100, Math.PI, 2 * Math.PI, 30));
        app.touch(MotionEvent.ACTION_DOWN, 250, 420, 500);
        app.touch(MotionEvent.ACTION_UP, 250, 420, 250);
        app.settle();
        android.view.View pad = app.activity.getPadView();
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        pad.draw(new android.graphics.Canvas(b));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream("/tmp/jpen/pad.png")) { b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("px dot " + Integer.toHexString(b.getPixel(250, 420)) + " arc " + Integer.toHexString(b.getPixel(160, 100)) + " bg " + Integer.toHexString(b.getPixel(160, 300)));
        int[] loc = new int[2]; pad.getLocationInWindow(loc); int[] loc2 = new int[2]; app.activity.getCoverView().getLocationInWindow(loc2);
        System.out.println("pad at " + loc[0] + "," + loc[1] + " cover at " + loc2[0] + "," + loc2[1]);
        for (Object o : app.editor().getShapes()) System.out.println("shape " + o + " " + ((BaseShape) o).getBounds());
    }

    /** A finger on a seek bar at the given fraction of its width. */
    void slide(int id, float fraction) {
        android.view.View bar = app.activity.findViewById(id);
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction, y = bar.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
            bar.dispatchTouchEvent(e);
            e.recycle();
        }
        app.idle();
    }

    @Test
    public void exploreStyle() throws Exception {
        app.click(R.id.toolPenButton);
        android.view.View panel = app.activity.findViewById(R.id.pen_panel_container);
        System.out.println("panel shown " + panel.isShown() + " " + panel.getWidth() + "x" + panel.getHeight() + " bar " + app.activity.findViewById(R.id.thicknessSlider).getWidth());
        app.click(R.id.colorRed);
        slide(R.id.thicknessSlider, 0.5f);
        slide(R.id.alphaSlider, 0.4f);
        slide(R.id.scaleSlider, 0.3f);
        app.shape.StrokeStyle st = app.editor().getPainter();
        System.out.println("painter " + Integer.toHexString(st.getStrokeColor()) + " w " + st.getStrokeWidth() + " a " + st.getStrokeAlpha() + " dash " + st.getDashEffect());
        System.out.println("labels " + ((android.widget.TextView) app.activity.findViewById(R.id.thicknessLabel)).getText() + " " + ((android.widget.TextView) app.activity.findViewById(R.id.alphaLabel)).getText() + " " + ((android.widget.TextView) app.activity.findViewById(R.id.scaleLabel)).getText());
        android.widget.ImageView sample = app.activity.findViewById(R.id.lineSample);
        System.out.println("preview " + sample.getDrawable() + " " + sample.getWidth() + "x" + sample.getHeight());
        app.activity.findViewById(R.id.colorBlue).performLongClick();
        app.idle();
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("dialog " + d + " showing " + (d != null && d.isShowing()));
        app.click(R.id.toolPenButton);
        System.out.println("panel after " + panel.isShown());
        List<Object> made = draw(line(40, 300, 220, 300, 20));
        for (Object o : made) { app.shape.StrokeStyle s2 = ((BaseShape) o).getStyle(); System.out.println("made " + o + " " + Integer.toHexString(s2.getStrokeColor()) + " w " + s2.getStrokeWidth() + " dash " + s2.getDashEffect()); }
    }

    @Test
    public void exploreColorPanel() throws Exception {
        app.click(R.id.toolColorButton);
        app.click(R.id.toolColorButton);
        System.out.println("cpanel " + app.activity.findViewById(R.id.color_panel_container).isShown());
        app.click(R.id.q_color_four);
        slide(R.id.q_opacity_bar, 0.25f);
        System.out.println("label " + ((android.widget.TextView) app.activity.findViewById(R.id.q_opacity_label)).getText() + " color " + Integer.toHexString(app.activity.getController().getMenu().getBucketTool().currentColor()));
        app.click(R.id.q_color_four);
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("dialog " + d + " showing " + (d != null && d.isShowing()));
    }

    @Test
    public void exploreSnap() throws Exception {
        for (Object o : draw(line(40, 330, 220, 338, 25))) System.out.println("straightened " + o + " " + java.util.Arrays.toString(((BaseShape) o).getControlPoints()));
        for (Object o : draw(line(40, 100, 220, 100, 25))) System.out.println("horiz " + o + " " + java.util.Arrays.toString(((BaseShape) o).getControlPoints()));
        double a = Math.toRadians(16);
        for (Object o : draw(line(60, 130, 60 + 180 * (float) Math.cos(a), 130 + 180 * (float) Math.sin(a), 25))) System.out.println("16deg " + o + " " + java.util.Arrays.toString(((BaseShape) o).getControlPoints()));
        for (Object o : draw(line(60, 230, 60 + 180 * (float) Math.cos(a), 230 + 180 * (float) Math.sin(a), 25))) System.out.println("16deg far " + o + " " + java.util.Arrays.toString(((BaseShape) o).getControlPoints()));
    }

    @Test
    public void exploreEraser() throws Exception {
        draw(40, 100, 100, 100, 160, 100, 220, 100);
        draw(40, 200, 100, 200, 160, 200, 220, 200);
        float[] bent = new float[80];
        for (int i = 0; i < 40; i++) { float t = i / 39f; bent[2*i] = 40 + 220 * t; bent[2*i+1] = (float) (350 + 40 * Math.sin(Math.PI * 2 * t)); }
        List<Object> path = draw(bent);
        System.out.println("shapes -> " + app.editor().getShapes());
        for (Object o : path) System.out.println(o + " " + ((BaseShape) o).getBounds() + " idx " + ((BaseShape) o).isIndexed());
        app.click(R.id.toolEraserButton);
        app.stroke(130, 40, 130, 160);
        app.settle();
        System.out.println("swipe -> " + app.editor().getShapes() + " undo " + undo());
        app.hold(130, 200, 900);
        app.touch(MotionEvent.ACTION_UP, 130, 200, 20);
        app.settle();
        System.out.println("hold -> " + app.editor().getShapes() + " undo " + undo());
        app.stroke(80, 300, 80, 420);
        app.settle();
        System.out.println("path swipe -> " + app.editor().getShapes() + " undo " + undo());
        for (Object o : app.editor().getShapes()) System.out.println(o + " " + ((BaseShape) o).getBounds());
    }

    @Test
    public void exploreBucket() throws Exception {
        AreaUpdater.debug = true;
        org.robolectric.shadows.ShadowLog.stream = System.out;
        draw(60, 100, 160, 100, 260, 100);
        draw(262, 102, 261, 200, 260, 300);
        draw(258, 302, 160, 200, 62, 102);
        System.out.println("tri -> " + app.editor().getShapes());
        for (Object o : app.editor().getShapes()) if (o instanceof GraphShape) System.out.println(o + " pts " + java.util.Arrays.toString(((BaseShape) o).getControlPoints()) + " nodes " + ((GraphShape) o).nodes);
        app.click(R.id.toolColorButton);
        app.click(R.id.toolColorButton);
        System.out.println("panel " + app.activity.findViewById(R.id.color_panel_container).isShown());
        app.click(R.id.q_color_three);
        app.click(R.id.toolColorButton);
        app.touch(MotionEvent.ACTION_DOWN, 160, 150, 500);
        app.touch(MotionEvent.ACTION_UP, 160, 150, 20);
        app.settle();
        for (Object o : app.editor().getShapes()) System.out.println(o + " fill " + Integer.toHexString(((BaseShape) o).getStyle().getFillColor()));
        System.out.println("undo " + undo());
    }
}
