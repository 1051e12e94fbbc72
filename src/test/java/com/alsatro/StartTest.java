/*
 * Two Robolectric tests run the launched main activity. The first checks that it reaches RESUMED
 * with a laid-out pad and a page. It then sends a pen stroke to the cover view, follows the touch
 * manager's stroke state through drawing, lifting and cancelling, and polls the editor until a
 * recognised shape covers the stroke. The second feeds the undo manager by hand and steps its
 * reversed undo and redo, showing that a new action drops a reverted one.
 */
package com.alsatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.arch.lifecycle.Lifecycle;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.shape.BaseShape;
import app.shape.DotShape;
import app.shape.RawLine;
import app.shape.Vec2;
import app.strokes.TouchManager;
import app.undo.AddShapesAction;
import app.undo.UndoManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Builds a new AppDriver on each call and returns only its activity.
     */
    private static MainAndroidActivity launch() {
        return new AppDriver().activity;
    }

    private static void touch(View view, long downTime, long time, int action, float x, float y) {
        // Each event comes from MotionEvent's pool and goes back to it with recycle once
        // dispatched, so nothing may hold it after dispatchTouchEvent returns.
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    // The recognisers run on the event queue's thread; the first finished shape that is not the raw stroke.
    private static BaseShape awaitShape(Workspace editor) throws InterruptedException {
        // Up to 100 rounds of idling the main looper and sleeping 50 ms, which is about 5 seconds,
        // before giving up with null.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Object shape : editor.getShapes()) {
                // RawLine entries are skipped, so the first other shape in list order is the
                // result.
                if (!(shape instanceof RawLine)) return (BaseShape) shape;
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void launchShowsAPageAndAPenStrokeOnTheCoverViewBecomesAShape() throws InterruptedException {
        MainAndroidActivity activity = launch();
        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        assertTrue(activity.getPadView().getWidth() > 0 && activity.getPadView().getHeight() > 0);
        Workspace editor = activity.getController().getEditor();
        assertNotNull(editor.getPage());
        TouchManager touches = activity.getController().getHandler();

        View cover = activity.getCoverView();
        long t0 = SystemClock.uptimeMillis();
        // The stroke starts at (40,60); each of the twenty moves is 20 ms later and adds (8,3), so
        // it ends at (200,120) at 400 ms, where the finger lifts at 420 ms.
        touch(cover, t0, t0, MotionEvent.ACTION_DOWN, 40, 60);
        for (int i = 1; i <= 20; i++) {
            touch(cover, t0, t0 + 20 * i, MotionEvent.ACTION_MOVE, 40 + 8 * i, 60 + 3 * i);
        }
        // Checked before the up event, while the finger is still down.
        assertEquals(TouchManager.StrokeState.STROKE_DRAW, touches.getStrokeState());
        touch(cover, t0, t0 + 420, MotionEvent.ACTION_UP, 200, 120);
        assertEquals(TouchManager.StrokeState.UNDEFINED, touches.getStrokeState());

        BaseShape shape = awaitShape(editor);
        assertNotNull(shape);
        Rect bounds = shape.getBounds();
        // The stroke runs from x 40 to x 200, so these bounds allow 10 px of slack at each end.
        assertTrue(bounds.left < 50 && bounds.right > 190);

        // A cancelled gesture ends the stroke like a lifted finger.
        long t1 = t0 + 2000;
        // A new gesture with its own down time, 2000 ms after the first.
        touch(cover, t1, t1, MotionEvent.ACTION_DOWN, 60, 200);
        touch(cover, t1, t1 + 20, MotionEvent.ACTION_MOVE, 90, 210);
        touch(cover, t1, t1 + 40, MotionEvent.ACTION_CANCEL, 90, 210);
        assertEquals(TouchManager.StrokeState.UNDEFINED, touches.getStrokeState());
    }

    @Test
    public void redoRevertsTheNewestStepUndoReappliesItAndANewStepDropsWhatWasReverted() {
        AppController controller = launch().getController();
        Workspace editor = controller.getEditor();
        UndoManager history = controller.getUndoManager();
        DotShape dot = new DotShape(new Vec2(50, 50));
        // The editor and the history are fed separately, so the action list holds only what the
        // test adds.
        editor.addShape(dot, false, false);
        history.addAction(new AddShapesAction(dot));

        // The names are swapped on purpose: the bar's undo button calls redo().
        history.redo();
        // Reverting removes the dot from the editor's shape list, and the next call puts it back.
        assertFalse(editor.getShapes().contains(dot));
        history.undo();
        assertTrue(editor.getShapes().contains(dot));

        // The dot is reverted again before a new action is recorded, so the later call has no step
        // left that would bring the dot back.
        history.redo();
        DotShape other = new DotShape(new Vec2(80, 80));
        editor.addShape(other, false, false);
        history.addAction(new AddShapesAction(other));
        history.undo();
        assertFalse(editor.getShapes().contains(dot));
    }
}
