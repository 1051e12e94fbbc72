package com.alsatro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.shape.BaseShape;
import app.shape.RawLine;

import org.robolectric.Robolectric;

/**
 * Drives the started app as a user does: touches on the cover view, clicks on views by id. Shared by the job tests.
 */
public class AppDriver {

    /** The second finger going down and up, for touch2. */
    public static final int POINTER2_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    public static final int POINTER2_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    public final MainAndroidActivity activity;
    /** Its lifecycle, as the system drives it: pause/resume around a dialog of another app, newIntent. */
    public final org.robolectric.android.controller.ActivityController<MainAndroidActivity> lifecycle;
    /**
     * Event times start at the current uptime and only grow, because every touch adds its dt.
     */
    private long time = SystemClock.uptimeMillis();
    /**
     * Set on each ACTION_DOWN by touch and touchWindow; touch2 reuses it, so a two-finger gesture
     * must follow a one-finger down.
     */
    private long downTime;
    /** The app an earlier test started: its event thread and auto-save timer would run on into later tests. */
    private static MainAndroidActivity last;

    public AppDriver() {
        this(null);
    }

    /** Started by the given intent, e.g. a SEND from another app (null: the launcher's). */
    public AppDriver(android.content.Intent intent) {
        // Runs before the new activity is built, so the previous app's event thread and auto-save
        // timer stop working on shared state.
        stopLast();
        lifecycle = Robolectric.buildActivity(MainAndroidActivity.class, intent).setup();
        activity = lifecycle.get();
        // Remembered so that the next driver or noLastSession can stop it.
        last = activity;
        // Runs the work that setup posted to the main looper before the test touches any views.
        idle();
    }

    /**
     * A new start, for a test's @Before: the app an earlier test started is stopped, its last event and write let
     * finish, and its auto-saved page dropped, so that it does not come back as this test's drawing.
     */
    public static void noLastSession() throws java.io.IOException {
        stopLast();
        // The directory is deleted only after the stop, so no pending write can put the auto-saved
        // page back.
        app.export.FileUtil.deleteRecursively(new java.io.File(app.storage.StoragePaths.tempsDirectory), true);
    }

    private static void stopLast() {
        if (last == null) return;
        // Queue and timer stop first, so that no new work arrives while the thread is joined.
        last.getController().getTaskQueue().stop();
        last.getController().getEditor().stopAutoSaveTimer();
        try {
            // The thread is reached only through the private field taskThread, so renaming that
            // field makes this throw. The join waits at most 10 s and does not fail when the
            // thread is still running.
            java.lang.reflect.Field thread = AppController.class.getDeclaredField("taskThread");
            thread.setAccessible(true);
            ((Thread) thread.get(last.getController())).join(10000);
            Thread.sleep(100);
        } catch (ReflectiveOperationException | InterruptedException e) {
            // Rethrown unchecked, so that the constructor and @Before methods can call this
            // without declaring these exceptions.
            throw new IllegalStateException(e);
        }
        last = null;
    }

    public Workspace editor() {
        return activity.getController().getEditor();
    }

    /** The hint line's text, as the user reads it. */
    public String hint() {
        return ((android.widget.TextView) activity.findViewById(R.id.hint_text)).getText().toString();
    }

    public void idle() {
        // Runs only what is due on the main looper; work on other threads is not waited for (see
        // settle).
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the event bus thread and the main looper finish their work. */
    public void settle() throws InterruptedException {
        // Ten rounds of a 30 ms sleep followed by idle, about 300 ms in all; work that takes
        // longer is not waited for.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            idle();
        }
    }

    public void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Clicks the shown view whose text is label: a menu button's word, as a user reads it, once it shows. */
    public void clickLabel(String label) throws InterruptedException {
        // Up to ten tries, each followed by a settle, so a menu has about 3 s to show the label.
        for (int i = 0; i < 10; i++) {
            View view = labelled(activity.getWindow().getDecorView(), label);
            if (view != null) {
                view.performClick();
                idle();
                return;
            }
            settle();
        }
        throw new AssertionError("no shown view labelled " + label);
    }

    /** The shown view under root whose text is exactly label, or null. */
    public static View labelled(View root, String label) {
        java.util.ArrayList<View> found = new java.util.ArrayList<View>();
        // FIND_VIEWS_WITH_TEXT matches text that contains label, ignoring case, so the loop keeps
        // only shown TextViews whose text equals it exactly.
        root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.isShown() && view instanceof android.widget.TextView
                    && label.contentEquals(((android.widget.TextView) view).getText())) return view;
        }
        return null;
    }

    /** One-finger touch at cover-view coordinates; time moves on by dt ms. */
    public void touch(int action, float x, float y, long dt) {
        time += dt;
        // Only a down starts a new gesture time; the moves and the up that follow share it.
        if (action == MotionEvent.ACTION_DOWN) downTime = time;
        // The event is recycled right after dispatch, so a listener that keeps it must copy it
        // with MotionEvent.obtain(event).
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        activity.getCoverView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** One-finger touch at window coordinates, handed down the views as Android does (handles, menus, cover). */
    public void touchWindow(int action, float x, float y, long dt) {
        time += dt;
        if (action == MotionEvent.ACTION_DOWN) downTime = time;
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        // Dispatched from the decor view, so views above the cover view, such as handles and
        // menus, can take the event first.
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger on the middle of view, handed down the views from the window as Android does. */
    public void tapMiddle(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Down 500 ms after the last event and up 20 ms later: a short tap, well below the 900 ms
        // holds the tests use for a long press.
        touchWindow(MotionEvent.ACTION_DOWN, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 500);
        touchWindow(MotionEvent.ACTION_UP, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 20);
    }

    /** Two fingers: action with pointer index in its high bits, each finger's x,y. */
    public void touch2(int action, float x0, float y0, float x1, float y1, long dt) {
        // downTime is not set here, so the gesture keeps the time of the last one-finger down.
        time += dt;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        float[][] xy = {{x0, y0}, {x1, y1}};
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their indices, so POINTER2_DOWN and POINTER2_UP refer to the
            // finger with id 1.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[i][0];
            coords[i].y = xy[i][1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Two pointers, metaState and buttonState 0, precision 1 on x and y, and device, edge
        // flags, source and flags all 0.
        MotionEvent event = MotionEvent.obtain(downTime, time, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        activity.getCoverView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger drawn through the points (x0,y0,x1,y1,...), 20 ms apart, then lifted. */
    public void stroke(float... xy) {
        // Needs at least one x,y pair; a single pair gives a down and an up at the same point.
        touch(MotionEvent.ACTION_DOWN, xy[0], xy[1], 500);
        for (int i = 2; i < xy.length; i += 2) touch(MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 20);
        touch(MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 20);
    }

    /** The points of a stroke along the corners (x0,y0,x1,y1,...), perSide samples from each corner to the next. */
    public static float[] through(int perSide, float... corners) {
        // Each side gives perSide points and the last corner is added once: 3 corners (6 values)
        // with perSide 4 give (6-2)*4+2 = 18 values.
        float[] xy = new float[(corners.length - 2) * perSide + 2];
        int k = 0;
        for (int i = 0; i + 2 < corners.length; i += 2) {
            for (int j = 0; j < perSide; j++) {
                // j runs from 0 to perSide-1, so a side's end corner comes from the next side's
                // first sample, or from the two lines below for the last side.
                xy[k++] = corners[i] + (corners[i + 2] - corners[i]) * j / perSide;
                xy[k++] = corners[i + 1] + (corners[i + 3] - corners[i + 1]) * j / perSide;
            }
        }
        xy[k++] = corners[corners.length - 2];
        xy[k] = corners[corners.length - 1];
        return xy;
    }

    /** A finger held still at x,y for ms, while the main looper runs its timers. */
    public void hold(float x, float y, long ms) {
        touch(MotionEvent.ACTION_DOWN, x, y, 500);
        // Each 50 ms of looper time is followed by a move to the same point, so long-press timers
        // fire; 900 ms gives 18 steps. No up is sent, so the caller lifts the finger.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            touch(MotionEvent.ACTION_MOVE, x, y, 50);
        }
    }

    /** Waits for the recognisers: the first finished shape on the page that is not the raw stroke. */
    public BaseShape awaitShape() throws InterruptedException {
        // Up to 100 rounds of 50 ms, about 5 s, and null when no shape appears.
        for (int i = 0; i < 100; i++) {
            idle();
            for (Object shape : editor().getShapes()) {
                if (!(shape instanceof RawLine)) return (BaseShape) shape;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** Another app's gallery: its content Uri names the image's file in the DATA column. */
    public static class Gallery extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(android.net.Uri uri, String[] columns, String where, String[] args, String order) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(columns);
            // The row holds a single value, so a query is expected to ask for exactly one column.
            cursor.addRow(new Object[]{uri.getPath()});
            return cursor;
        }
        @Override public String getType(android.net.Uri uri) { return "image/png"; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(android.net.Uri uri, String where, String[] args) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues values, String where, String[] args) { return 0; }
    }

    /** A PNG of that size in the gallery, by its content Uri. */
    public static android.net.Uri galleryImage(int width, int height) throws Exception {
        java.io.File file = java.io.File.createTempFile("picture", ".png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // Registers the provider under the authority gallery, so the returned Uri's path is the
        // temp file's path.
        Robolectric.buildContentProvider(Gallery.class).create("gallery");
        return android.net.Uri.parse("content://gallery" + file.getPath());
    }
}
