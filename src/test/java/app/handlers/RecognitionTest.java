/*
 * Drives whole pen strokes through the started app and checks which shapes the recognisers leave
 * on the page. draw sends a generated point list as one touch gesture to the cover view, waits
 * while a selection shows or tasks are queued, then compares the editor's shapes with a copy taken
 * before. stroke and circle build the point lists, and find picks a shape by its exact class. The
 * second test checks that a new line's end joins an earlier line's end and that a nearly level
 * line is made level.
 */
package app.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.ellipse.Ellipse;
import app.shape.LineShape;
import app.shape.RawLine;
import app.shape.SegmentPath;
import com.alsatro.AppController;
import com.alsatro.AppDriver;
import com.alsatro.MainAndroidActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Pen strokes of recorded points, drawn on the cover view, go through the handlers that
 * EventManager.registerAll puts on the bus. Native graphics, as the snapping moves shapes by
 * point-to-point matrices.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecognitionTest {

    /**
     * A new one before each test, so each test draws on a fresh page; the AppDriver constructor
     * first stops the app an earlier test started.
     */
    private MainAndroidActivity activity;

    @Before
    public void launch() {
        activity = new AppDriver().activity;
    }

    // The shapes the stroke left on the page once the bus has finished with it.
    private List<Object> draw(float[] xy) throws InterruptedException {
        AppController controller = activity.getController();
        View cover = activity.getCoverView();
        // The copy taken before the stroke lets the final removeAll leave only the shapes this
        // stroke added.
        List<Object> before = new ArrayList<Object>(controller.getEditor().getShapes());
        long t0 = SystemClock.uptimeMillis();
        // Consecutive values form one point each; an odd trailing value is dropped by the integer
        // division.
        int n = xy.length / 2;
        for (int i = 0; i < n; i++) {
            // The first point goes down, the last lifts and the rest move; with a single point
            // only a down is sent.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == n - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Events share the down time t0 and are 20 ms apart, so a 25-point stroke spans 480
            // ms.
            MotionEvent event = MotionEvent.obtain(t0, t0 + 20 * i, action, xy[2 * i], xy[2 * i + 1], 0);
            cover.dispatchTouchEvent(event);
            event.recycle();
        }
        // Polls at most 200 times, 25 ms apart (about 5 s), while a selection is shown or tasks
        // are pending; reaching the limit does not fail the test.
        for (int i = 0; i < 200 && (controller.getSettings().hasSelection() || controller.getTaskQueue().pendingCount() > 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // One more pause and idle so results posted to the main looper after the queue emptied
        // reach the editor before it is read.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        List<Object> made = new ArrayList<Object>(controller.getEditor().getShapes());
        // removeAll matches by equals; what remains are the shapes absent from the earlier copy,
        // in the editor's order.
        made.removeAll(before);
        return made;
    }

    private static Object find(List<Object> shapes, Class<?> type) {
        for (Object shape : shapes) {
            // Exact class comparison, so subclasses do not match; null when no shape has that
            // class.
            if (shape.getClass() == type) return shape;
        }
        return null;
    }

    // n points from (x0, y0) to (x1, y1), bowed sideways by bow times a half sine wave of the given count.
    private static float[] stroke(float x0, float y0, float x1, float y1, float bow, float waves, int n) {
        float[] p = new float[2 * n];
        for (int i = 0; i < n; i++) {
            // t runs from 0 to 1 inclusive; n must be at least 2, since n of 1 gives 0/0.
            float t = (float) i / (n - 1);
            // With waves 2 the offset is bow·sin(2πt): +bow at t 0.25, zero midway, −bow at t
            // 0.75, an S shape; bow or waves of 0 leaves a straight stroke.
            double side = bow * Math.sin(Math.PI * waves * t);
            p[2 * i] = x0 + (x1 - x0) * t;
            p[2 * i + 1] = (float) (y0 + (y1 - y0) * t + side);
        }
        return p;
    }

    private static float[] circle(float cx, float cy, float r, int n) {
        float[] p = new float[2 * n];
        for (int i = 0; i < n; i++) {
            // Dividing by n−1 puts the last point at 2π, back on the first, closing the loop; 40
            // points lie about 9.2 degrees apart.
            double a = 2 * Math.PI * i / (n - 1);
            p[2 * i] = (float) (cx + r * Math.cos(a));
            p[2 * i + 1] = (float) (cy + r * Math.sin(a));
        }
        return p;
    }

    @Test
    public void straightRoundAndBentStrokesBecomeALineAnEllipseAndAPath() throws InterruptedException {
        List<Object> line = draw(stroke(40, 60, 220, 70, 0, 0, 25));
        assertNotNull(find(line, LineShape.class));
        assertEquals(null, find(line, RawLine.class));

        assertNotNull(find(draw(circle(150, 250, 60, 40)), Ellipse.class));

        List<Object> bent = draw(stroke(40, 400, 260, 400, 40, 2, 40));
        assertNotNull(find(bent, SegmentPath.class));
        assertEquals(null, find(bent, LineShape.class));
    }

    @Test
    public void anEndNearAPointJoinsItAndANearHorizontalLineStraightens() throws InterruptedException {
        LineShape first = (LineShape) find(draw(stroke(40, 100, 200, 100, 0, 0, 25)), LineShape.class);
        // This stroke starts at (207,106), 7 and 6 pixels from the first line's end at (200,100),
        // and should be joined onto that end as one shared control point.
        LineShape second = (LineShape) find(draw(stroke(207, 106, 210, 260, 0, 0, 25)), LineShape.class);
        assertSame(first.connector.end, second.connector.start);
        assertEquals(first.getStop().x, second.getStart().x, 0.5);
        assertEquals(first.getStop().y, second.getStart().y, 0.5);
        // x stays 200, not the stroke's 207, so the joined point took the earlier line's position.
        assertEquals(200, second.getStart().x, 0.5);

        // A rise of 8 over 180 pixels, about 2.5 degrees; both ends are expected at one height
        // afterwards.
        LineShape tilted = (LineShape) find(draw(stroke(40, 330, 220, 338, 0, 0, 25)), LineShape.class);
        assertEquals(tilted.getStart().y, tilted.getStop().y, 0.5);
    }
}
