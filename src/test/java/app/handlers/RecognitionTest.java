package app.handlers;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.shape.BaseShape;
import app.shape.RawLine;
import com.alsatro.AppController;
import com.alsatro.MainAndroidActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecognitionTest {

    private static void touch(View view, long downTime, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static List<BaseShape> draw(MainAndroidActivity activity, float[] xy) throws InterruptedException {
        AppController controller = activity.getController();
        View cover = activity.getCoverView();
        List before = new ArrayList(controller.getEditor().getShapes());
        long t0 = SystemClock.uptimeMillis();
        int n = xy.length / 2;
        touch(cover, t0, t0, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        for (int i = 1; i < n - 1; i++) touch(cover, t0, t0 + 20 * i, MotionEvent.ACTION_MOVE, xy[2 * i], xy[2 * i + 1]);
        touch(cover, t0, t0 + 20 * (n - 1), MotionEvent.ACTION_UP, xy[2 * n - 2], xy[2 * n - 1]);
        for (int i = 0; i < 100 && controller.getSettings().hasSelection(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        List<BaseShape> made = new ArrayList<>();
        for (Object s : controller.getEditor().getShapes()) if (!before.contains(s) && !(s instanceof RawLine)) made.add((BaseShape) s);
        return made;
    }

    private static float[] line(float x0, float y0, float x1, float y1, int n) {
        float[] r = new float[2 * n];
        for (int i = 0; i < n; i++) { r[2 * i] = x0 + (x1 - x0) * i / (n - 1); r[2 * i + 1] = y0 + (y1 - y0) * i / (n - 1); }
        return r;
    }

    private static float[] circle(float cx, float cy, float r, int n) {
        float[] p = new float[2 * n];
        for (int i = 0; i < n; i++) { double a = 2 * Math.PI * i / (n - 1); p[2 * i] = (float) (cx + r * Math.cos(a)); p[2 * i + 1] = (float) (cy + r * Math.sin(a)); }
        return p;
    }

    private static float[] wave(float x0, float y0, float len, float amp, int n) {
        float[] p = new float[2 * n];
        for (int i = 0; i < n; i++) { p[2 * i] = x0 + len * i / (n - 1); p[2 * i + 1] = (float) (y0 + amp * Math.sin(2 * Math.PI * i / (n - 1))); }
        return p;
    }

    @Test
    public void explore() throws InterruptedException {
        MainAndroidActivity activity = Robolectric.buildActivity(MainAndroidActivity.class).setup().get();
        java.util.List<BaseShape> a = draw(activity, line(40, 100, 200, 100, 25));
        java.util.List<BaseShape> b = draw(activity, line(207, 106, 210, 260, 25));
        app.shape.LineShape la = (app.shape.LineShape) a.get(0), lb = (app.shape.LineShape) b.get(0);
        System.out.println("A " + a + " " + la.getStart() + " " + la.getStop() + " B " + b + " " + lb.getStart() + " " + lb.getStop() + " shared " + (lb.connector.start == la.connector.end));
        java.util.List<BaseShape> c = draw(activity, line(40, 330, 220, 338, 25));
        app.shape.LineShape lc = (app.shape.LineShape) c.get(0);
        System.out.println("C " + c + " " + lc.getStart() + " " + lc.getStop() + " cp " + lc.connector.start.position + " " + lc.connector.end.position + " A cp " + la.connector.end.position + " B cp " + lb.connector.start.position);
        java.util.List<BaseShape> d = draw(activity, line(60, 380, 230, 430, 25));
        app.shape.LineShape ld = (app.shape.LineShape) d.get(0);
        System.out.println("D " + d + " " + ld.getStart() + " " + ld.getStop());
    }
}
