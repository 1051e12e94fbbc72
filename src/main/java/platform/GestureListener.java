package platform;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import app.editor.TouchInteractionHandler;
import app.strokes.Pointer;
import app.strokes.TimedPoint;
import app.strokes.TouchEvent;
import app.strokes.TouchManager;

import com.alsatro.AppController;
import com.alsatro.MainAndroidActivity;

/**
 * Takes every touch on the cover view. Each MotionEvent goes to the touch manager as a TouchEvent
 * in screen coordinates, then as it is to the text tool's handler. A fling that ends a pan keeps
 * the page moving, and a finger held still gets its hold even when no move event arrives.
 */
public class GestureListener implements View.OnTouchListener {
    // The touch manager takes a finger still for longer than this as a hold.
    private static final long HOLD_DELAY = 700L;

    private AppController controller;
    private MainAndroidActivity activity;
    private TouchInteractionHandler textHandler;
    private GestureDetector flingDetector;
    // The last event handed on while one touch lasts; null between touches.
    private TouchEvent lastEvent;

    /**
     * Posted through the view, so it runs on the UI thread after the delay and judges the newest
     * event, not the one that began the touch.
     */
    private final Runnable holdCheck = new Runnable() {
        @Override
        public void run() {
            TouchManager handler = controller.getHandler();
            // The same stillness rule as the touch manager's: less travel than its tap slop of two
            // base sizes.
            if (lastEvent != null && handler.maxMovement < controller.getEditor().getScaledBaseSize() * 2.0F) {
                handler.handleHold(lastEvent);
            }
        }
    };

    public GestureListener(AppController controller, MainAndroidActivity activity) {
        this.controller = controller;
        this.activity = activity;
        textHandler = new TouchInteractionHandler(controller);
        flingDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only a pan flings the page; a fast pen or eraser stroke leaves it where it is.
                if (GestureListener.this.controller.getHandler().getStrokeState() != TouchManager.StrokeState.STROKE_PAN) {
                    return false;
                }
                GestureListener.this.activity.getPadView().fling(velocityX, velocityY);
                return true;
            }
        });
    }

    /**
     * The fling detector sees the event first, since the touch manager leaves the pan state when
     * the last finger is lifted.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The detector is fed every event, down to up, because it measures the fling velocity over
        // the whole gesture.
        flingDetector.onTouchEvent(motionEvent);

        TouchEvent event = toTouchEvent(motionEvent);
        TouchManager handler = controller.getHandler();
        // Marked before the touch manager sees the event, so the gesture already counts as
        // multi-touch there.
        if (event.type == MotionEvent.ACTION_POINTER_DOWN) {
            handler.markMultiTouch();
        }

        // The converted type is tested rather than the raw action, so a cancel, already turned
        // into ACTION_UP, also stops the hold check, and so does a second finger.
        if (event.type == MotionEvent.ACTION_DOWN) {
            view.postDelayed(holdCheck, HOLD_DELAY);
        } else if (event.type == MotionEvent.ACTION_UP || event.type == MotionEvent.ACTION_POINTER_DOWN) {
            view.removeCallbacks(holdCheck);
        }
        lastEvent = event.type == MotionEvent.ACTION_UP ? null : event;

        handler.onTouch(event);
        textHandler.onTouch(motionEvent);
        // Always true: a view that declines ACTION_DOWN gets no more events of that gesture.
        return true;
    }

    /**
     * Each pointer gets its historical samples and then the current one, oldest first. The drag
     * coordinates keep the screen position after the touch manager maps x and y onto the page.
     */
    private static TouchEvent toTouchEvent(MotionEvent motionEvent) {
        TouchEvent event = new TouchEvent();
        int action = motionEvent.getActionMasked();
        // A cancelled gesture ends like a lifted finger, so the stroke state is reset.
        event.type = action == MotionEvent.ACTION_CANCEL ? MotionEvent.ACTION_UP : action;

        int history = motionEvent.getHistorySize();
        event.pointers = new Pointer[motionEvent.getPointerCount()];
        for (int i = 0; i < event.pointers.length; i++) {
            Pointer pointer = new Pointer();
            pointer.pointerId = motionEvent.getPointerId(i);
            // One slot per historical sample plus the current one: three historical samples give
            // four points.
            pointer.points = new TimedPoint[history + 1];
            for (int h = 0; h < history; h++) {
                // The historical time belongs to the sample and is shared by every pointer.
                pointer.points[h] = toPoint(motionEvent.getHistoricalX(i, h), motionEvent.getHistoricalY(i, h),
                        motionEvent.getHistoricalEventTime(h));
            }
            pointer.points[history] = toPoint(motionEvent.getX(i), motionEvent.getY(i), motionEvent.getEventTime());
            event.pointers[i] = pointer;
        }
        return event;
    }

    private static TimedPoint toPoint(float x, float y, long time) {
        TimedPoint point = new TimedPoint();
        point.x = x;
        point.y = y;
        point.time = time;
        point.saveDrag();
        return point;
    }
}
