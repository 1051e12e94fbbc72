/*
 * Robolectric tests that start the real activity through AppDriver, drive it with synthetic
 * touches, then check the page's shapes, the overlay's selection, the editor's mode, the labels on
 * screen and the top of the undo stack. Each test gets a new driver after the last session is
 * cleared, and the after-hook empties the page and deletes the files a test may have written.
 * Private helpers turn a user's intent into event sequences: draw and its wrappers make strokes
 * and wait for recognition, longPress selects, tap and drag send plain gestures, dragWindow
 * reaches the point-editing handles, and lasso encloses a box. Tests call them in the order a user
 * would, with a settle call after each gesture before anything is read.
 */
package com.alsatro.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.export.FileUtil;
import app.shape.BaseShape;
import app.shape.GroupShape;
import app.shape.LineShape;
import app.shape.RawLine;
import app.shape.SegmentPath;
import app.shape.Vec2;
import app.shape2.SimpleComposite;
import app.storage.StoragePaths;
import app.undo.EditLineAction;
import app.undo.MergeLinesAction;
import app.undo.RemoveShapeAction;
import app.undo.StyleChangeAction;
import app.undo.UndoManager;

import com.alsatro.AppDriver;
import com.alsatro.R;
import com.alsatro.Workspace;

import curves.BezierCurve;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Select, move, turn and scale; point editing; the single-shape menu and the buttons for several shapes: each
 * driven in the started app as a user drives it, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectJobsTest {

    /**
     * A new driver for every test, built in start; every helper reaches the activity, the editor
     * and the undo manager through it.
     */
    private AppDriver app;

    /** A new start: the paths are shared by every test in the run, so an earlier test's auto-save would come back. */
    @Before
    public void start() throws java.io.IOException {
        // Done before the driver is built, so the app it starts cannot pick up a session an
        // earlier test left behind.
        AppDriver.noLastSession();
        app = new AppDriver();
    }

    /**
     * What this test leaves must not reach the tests after it: the app's auto-save timer runs on, so the page is
     * emptied, and the saved shape would show in their insert panel.
     */
    @After
    public void leaveNothing() throws java.io.IOException {
        // The page is emptied first, so anything saved after this point has no shapes in it.
        app.editor().clear();
        // Both temporary files and the one saved shape go, so a test that wrote nothing still
        // passes here: delete on a missing file only returns false, and that result is ignored.
        FileUtil.deleteRecursively(new File(StoragePaths.tempsDirectory), true);
        new File(StoragePaths.svgShapesDirectory, "arm.psim").delete();
    }

    // ---- the user's moves ------------------------------------------------------------------------------------

    /** A stroke through xy as given; returns the newest shape once the recognisers are done with it. */
    private BaseShape draw(float... xy) throws InterruptedException {
        // Counted before the stroke, so the loop below can tell when the recognisers have added a
        // shape.
        int before = app.editor().getShapes().size();
        app.stroke(xy);
        // Polls up to 100 times with 50 ms sleeps, about five seconds at most. It stops once there
        // is a new shape, the newest is no longer a RawLine and the settings report no selection;
        // if that never happens, the loop simply runs out and the last shape is returned, so a
        // failed recognition shows up later as a cast or assertion failure.
        for (int i = 0; i < 100; i++) {
            app.idle();
            Object last = app.editor().getShapes().peekLast();
            boolean busy = app.activity.getController().getSettings().hasSelection();
            if (app.editor().getShapes().size() > before && !(last instanceof RawLine) && !busy) break;
            Thread.sleep(50);
        }
        app.settle();
        // The newest shape on the page, whatever the recognisers made of the stroke; callers cast
        // it to the kind they expect.
        return (BaseShape) app.editor().getShapes().peekLast();
    }

    /** A stroke along the corners (x,y,...), with four samples between each two. */
    private BaseShape polyline(float... corners) throws InterruptedException {
        // Like draw, this returns whatever shape results, so vee's cast to SimpleComposite fails
        // at once if the corners were recognised otherwise.
        return draw(AppDriver.through(5, corners));
    }

    /** A V from (40,100) down to (130,280) and up to (220,100): a composite of two lines. */
    private SimpleComposite vee() throws InterruptedException {
        return (SimpleComposite) polyline(40, 100, 130, 280, 220, 100);
    }

    /**
     * Copied into a new list, so the reverse below leaves the composite's own children alone; it
     * expects exactly two children, and get(1) throws otherwise.
     */
    private List<BaseShape> arms(SimpleComposite vee) {
        List<BaseShape> arms = new ArrayList<BaseShape>((Collection<BaseShape>) vee.getChildren2());
        // The left arm first.
        if (arms.get(0).getBounds().left > arms.get(1).getBounds().left) Collections.reverse(arms);
        return arms;
    }

    /** An S from (60,250) to (260,250): the recognisers make a composite of a path of curves. */
    private SegmentPath sCurve() throws InterruptedException {
        // Twenty-one samples, hence 42 floats: x runs from 60 to 260 in steps of 10, and y makes
        // one full sine period of height 60. At i = 5, x is 110 and y is 190, the top of the S
        // that the tests long-press; at i = 15 it is at its lowest, 310; at i = 20 it ends at
        // (260, 250), the vertex the edit tests drag.
        float[] xy = new float[42];
        for (int i = 0; i <= 20; i++) {
            xy[2 * i] = 60 + 10 * i;
            xy[2 * i + 1] = 250 - (float) (60 * Math.sin(Math.PI * i / 10));
        }
        draw(xy);
        // The page's shapes are searched for the first SegmentPath rather than trusting draw's
        // result; if none is found, the error lists what is on the page.
        for (Object shape : app.editor().getShapes()) if (shape instanceof SegmentPath) return (SegmentPath) shape;
        throw new AssertionError("no path in " + app.editor().getShapes());
    }

    /** A long press at x,y, then the finger is lifted. */
    private void longPress(float x, float y) throws InterruptedException {
        // The finger is held in place, with no move, before the lift, so the gesture cannot be
        // read as a drag.
        app.hold(x, y, 900);
        app.touch(MotionEvent.ACTION_UP, x, y, 20);
        app.settle();
    }

    private void tap(float x, float y) throws InterruptedException {
        // No move between down and up, so nothing is dragged; the tests tap empty paper at (300,
        // 460) to close a panel or drop the selection.
        app.touch(MotionEvent.ACTION_DOWN, x, y, 500);
        app.touch(MotionEvent.ACTION_UP, x, y, 20);
        app.settle();
    }

    private void drag(float x0, float y0, float x1, float y1) throws InterruptedException {
        app.touch(MotionEvent.ACTION_DOWN, x0, y0, 500);
        // Ten equal steps: from (200, 300) to (230, 350), step 5 is (215, 325), and the last step
        // lands exactly on the end point before the lift.
        for (int i = 1; i <= 10; i++) app.touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 20);
        app.touch(MotionEvent.ACTION_UP, x1, y1, 20);
        app.settle();
    }

    /** A drag on the window, where the handles take it before the cover view. */
    private void dragWindow(float x0, float y0, float x1, float y1) throws InterruptedException {
        app.touchWindow(MotionEvent.ACTION_DOWN, x0, y0, 500);
        // Five steps here against ten in drag; the last move again lands on the end point, so the
        // lift adds no distance.
        for (int i = 1; i <= 5; i++) app.touchWindow(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 20);
        app.touchWindow(MotionEvent.ACTION_UP, x1, y1, 20);
        app.settle();
    }

    /** A lasso round the rectangle, in the select mode the buttons or the page pop-up turn on. */
    private void lasso(float left, float top, float right, float bottom) throws InterruptedException {
        // The rectangle is walked clockwise from its top-left corner and closed 5 pixels below
        // where it began, so the path nearly meets its start without repeating that point.
        app.stroke(left, top, right, top, right, bottom, left, bottom, left, top + 5);
        app.settle();
    }

    /** Whether a view with exactly this word is on the screen. */
    private boolean shown(String label) {
        // Searched from the decor view, so a label anywhere in the activity's window counts, not
        // only those in the selection menu.
        return AppDriver.labelled(app.activity.getWindow().getDecorView(), label) != null;
    }

    private UndoManager undo() {
        return app.activity.getController().getUndoManager();
    }

    private Set<BaseShape> selection() {
        return app.editor().getOverlay().getSelection();
    }

    private static Set<BaseShape> set(BaseShape... shapes) {
        // A HashSet, so assertEquals against the selection uses Set.equals and ignores order and
        // set implementation.
        return new HashSet<BaseShape>(Arrays.asList(shapes));
    }

    private static Vec2 centre(View view) {
        // getX and getY are in the parent's coordinates, and the tests compare this point with
        // shape control points, so it relies on the handle group sharing the page's coordinates.
        return new Vec2(view.getX() + view.getWidth() / 2f, view.getY() + view.getHeight() / 2f);
    }

    // ---- select, move, turn, scale ---------------------------------------------------------------------------

    @Test
    public void longPressSelectsADragMovesTwoFingersTurnAndScaleAndReleaseAligns() throws InterruptedException {
        BaseShape shape = polyline(100, 300, 350, 300);
        longPress(200, 300);
        assertEquals(Collections.singleton(shape), selection());
        for (String label : new String[] {"Edit", "Style", "Split", "Delete", "More"}) assertTrue(label, shown(label));

        // A drag of (30, 50) moves both ends by that much: (100, 300) to (130, 350) and (350, 300)
        // to (380, 350). The undo step carries the rotate-and-move name even though nothing
        // turned.
        drag(200, 300, 230, 350);
        Vec2[] ends = shape.getControlPoints();
        assertEquals(130, ends[0].x, 1);
        assertEquals(350, ends[0].y, 1);
        assertEquals(380, ends[1].x, 1);
        assertEquals("rotating and moving", undo().peekUndo().getName());

        // Two fingers: the second one spreads (that starts the gesture), then both turn by 85 degrees about their
        // middle and move apart from 112 to 150: the line turns, grows, and on release stands upright.
        app.touch(MotionEvent.ACTION_DOWN, 205, 350, 500);
        // The fingers start 100 apart and the next move makes them 112 apart, both on y 350 with
        // their middle at x 261.
        app.touch2(AppDriver.POINTER2_DOWN, 205, 350, 305, 350, 20);
        app.touch2(MotionEvent.ACTION_MOVE, 205, 350, 317, 350, 20);
        // The last positions are kept, because the lifts below must happen where the fingers
        // stopped.
        float x0 = 0, y0 = 0, x1 = 0, y1 = 0;
        // Each step adds 8.5 degrees and 1.9 to the half-spread r about (261, 350): at i = 10 the
        // angle is 85 degrees and r is 75, so the fingers end 150 apart.
        for (int i = 1; i <= 10; i++) {
            double angle = Math.toRadians(8.5 * i);
            float r = 56 + 1.9f * i;
            x0 = 261 - (float) (r * Math.cos(angle));
            y0 = 350 - (float) (r * Math.sin(angle));
            x1 = 261 + (float) (r * Math.cos(angle));
            y1 = 350 + (float) (r * Math.sin(angle));
            app.touch2(MotionEvent.ACTION_MOVE, x0, y0, x1, y1, 20);
        }
        // The second finger is lifted before the first, as a real lift of two fingers ends.
        app.touch2(AppDriver.POINTER2_UP, x0, y0, x1, y1, 20);
        app.touch(MotionEvent.ACTION_UP, x0, y0, 20);
        app.settle();
        ends = shape.getControlPoints();
        // After release the two ends share an x to within half a pixel, so the line stands
        // upright.
        assertEquals(ends[0].x, ends[1].x, 0.5);
        // Scaled by the spread's growth, 150 / 112: 250 × 150 / 112 ≈ 334.8, within 2 pixels.
        assertEquals(250 * 150 / 112f, ends[0].distanceTo(ends[1]), 2);
        assertEquals("auto-align", undo().peekUndo().getName());
    }

    @Test
    public void aSmallSlowMoveLeavesTheSelectionWhereItIsAndTwoFingersCannotGrowItPastThePage() throws InterruptedException {
        // A diagonal from (100, 250) to (200, 350), long-pressed at its middle.
        BaseShape shape = polyline(100, 250, 200, 350);
        Vec2[] drawn = shape.getControlPoints();
        longPress(150, 300);
        // Kept to compare by identity: if no undo step is added, the same object stays on top.
        Object last = undo().peekUndo();

        // Under a base size, within the first 800 ms: no move and no step, and the shape stays selected.
        app.touch(MotionEvent.ACTION_DOWN, 150, 300, 500);
        // Moves of at most 6 pixels from the press point.
        app.touch(MotionEvent.ACTION_MOVE, 153, 304, 300);
        app.touch(MotionEvent.ACTION_MOVE, 156, 306, 300);
        app.touch(MotionEvent.ACTION_UP, 156, 306, 20);
        app.settle();
        // Vec2 arrays compared element by element with equals, so the points must be exactly as
        // drawn.
        assertArrayEquals(drawn, shape.getControlPoints());
        assertSame(last, undo().peekUndo());
        assertEquals(Collections.singleton(shape), selection());

        // Spread far apart: the shape grows only while it stays within the page's longer side, and says so.
        app.touch(MotionEvent.ACTION_DOWN, 130, 300, 500);
        // The fingers start 40 apart about x 150, and each move spreads them 15 further on each
        // side: at i = 12 they are at -50 and 350, 400 apart, ten times the start.
        app.touch2(AppDriver.POINTER2_DOWN, 130, 300, 170, 300, 20);
        for (int i = 1; i <= 12; i++) app.touch2(MotionEvent.ACTION_MOVE, 130 - 15 * i, 300, 170 + 15 * i, 300, 20);
        // Read before the fingers lift, while the gesture is still going on.
        assertEquals("Max size for shape in screen. Zoom out if possible", app.hint());
        app.touch2(AppDriver.POINTER2_UP, -50, 300, 350, 300, 20);
        app.touch(MotionEvent.ACTION_UP, -50, 300, 20);
        app.settle();
        // The line was 100 wide. Width over 300 shows it grew, and the second check bounds it by
        // the page's longer side rather than letting it reach the tenfold spread.
        float width = Math.abs(shape.getControlPoints()[1].x - shape.getControlPoints()[0].x);
        assertTrue(width > 300);
        assertTrue(width <= Math.max(app.editor().getPage().getWidth(), app.editor().getPage().getHeight()));
    }

    // ---- point editing ---------------------------------------------------------------------------------------

    @Test
    public void editShowsHandlesThatReshapeAndResizeAndLeavingTheModeIsOneUndoStep() throws InterruptedException {
        SegmentPath path = sCurve();
        Vec2[] drawn = path.getControlPoints();
        // (110, 190) is the top of the S traced in sCurve.
        longPress(110, 190);
        // The press finds a curve of the path; the whole drawing is what gets selected.
        assertEquals(Collections.singleton(path.getRoot()), selection());
        app.clickLabel("Edit");
        assertEquals(Workspace.EditMode.EditPoint, app.editor().getMode());

        // The handles: eight scale handles round the shape, a handle on each vertex and the curves' tangent handles.
        ViewGroup group = app.activity.findViewById(R.id.editButtonGroup);
        List<View> scale = new ArrayList<View>();
        List<View> tangents = new ArrayList<View>();
        // Handles are sorted by class name and position: resize handles by name, tangents as any
        // other handle not within 1 pixel of a curve's start or end; vertex handles go in neither
        // list.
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
        // Two tangent handles for each curve segment of the path.
        assertEquals(2 * path.segments.size(), tangents.size());

        // A vertex: the path's end follows the finger.
        dragWindow(260, 250, 260, 220);
        Vec2[] points = path.getControlPoints();
        assertEquals(220, points[points.length - 1].y, 1);

        // A tangent: the curve bends, its ends stay.
        Vec2 tangent = centre(tangents.get(0));
        // The largest y is lowest on screen.
        for (View handle : tangents) if (centre(handle).y > tangent.y) tangent = centre(handle); // the lowest
        dragWindow(tangent.x, tangent.y, tangent.x + 10, tangent.y + 15);
        Vec2[] bent = path.getControlPoints();
        // The first point's x and the last point's y must stay within 0.01, while some other point
        // must change.
        assertEquals(points[0].x, bent[0].x, 0.01);
        assertEquals(points[points.length - 1].y, bent[bent.length - 1].y, 0.01);
        assertFalse(Arrays.equals(points, bent));

        // The scale handle on the right: the shape grows wider, not higher.
        path.recomputeBounds();
        Rect before = new Rect(path.getBounds());
        // The handle at index 2 in the group's order is taken to be the one on the right edge.
        View right = scale.get(2);
        dragWindow(centre(right).x, centre(right).y, centre(right).x + 30, centre(right).y);
        path.recomputeBounds();
        assertTrue(path.getBounds().width() > before.width() + 20);
        // A 30-pixel pull must add over 20 to the width and change the height by at most 3.
        assertEquals(before.height(), path.getBounds().height(), 3);

        // Leaving the mode (the menu button's place) records the whole edit as one step: one undo restores the S.
        app.click(R.id.toolMenuButton);
        assertEquals(Workspace.EditMode.Normal, app.editor().getMode());
        assertTrue(undo().peekUndo() instanceof EditLineAction);
        // The bar's undo; after settling, the S must be back exactly as drawn.
        app.click(R.id.toolExtraButton);
        app.settle();
        assertArrayEquals(drawn, path.getControlPoints());
    }

    /** The end dragged back over its curve makes it loop, so leaving the mode splits it: one undo still restores. */
    @Test
    public void undoRestoresAVertexWhoseCurveWasSplitOnLeavingTheMode() throws InterruptedException {
        SegmentPath path = sCurve();
        Vec2[] drawn = path.getControlPoints();
        // The segment count before editing, so the split can be seen as one more segment at index
        // count.
        int count = path.segments.size();
        longPress(110, 190);
        app.clickLabel("Edit");
        // The S's end is pulled from (260, 250) back to (200, 210), above the curve it ends.
        dragWindow(260, 250, 200, 210);
        app.click(R.id.toolMenuButton);
        assertEquals(count + 1, path.segments.size());
        // The new last segment ends where the finger stopped, y 210.
        assertEquals(210, path.segments.get(count).endPoint.y, 1);
        app.click(R.id.toolExtraButton);
        app.settle();
        assertEquals(count, path.segments.size());
        assertArrayEquals(drawn, path.getControlPoints());
        // Redone, the halves come back; undone again, the curve and its end return once more.
        undo().undo();
        assertEquals(count + 1, path.segments.size());
        // The event thread's sync of that restore shares its edge set with the next one, so it ends first.
        app.settle();
        undo().redo();
        assertArrayEquals(drawn, path.getControlPoints());
    }

    /** The corner of an L, by the bottom-left scale handle: dragged, put back by the bar's undo, then dragged again. */
    @Test
    public void afterAnUndoInPointEditingAHandleAnswersWhereItShows() throws InterruptedException {
        // An L with its corner at (60, 285): a vertical arm up to (60, 100) and a horizontal arm
        // out to (250, 285).
        BaseShape ell = polyline(60, 100, 60, 285, 250, 285);
        longPress(60, 200);
        app.clickLabel("Edit");
        dragWindow(60, 285, 110, 235);
        app.click(R.id.toolExtraButton);
        app.settle();
        // Starts where the corner shows again after the undo; if the handle still answered at the
        // earlier drag's end, this drag would miss.
        dragWindow(60, 285, 70, 330);
        for (Object arm : ((SimpleComposite) ell.getRoot()).getChildren2()) {
            Vec2[] ends = ((BaseShape) arm).getControlPoints();
            // In each arm the end below y 200 is the corner, and both must be exactly (70, 330).
            assertEquals(new Vec2(70, 330), ends[ends[0].y > 200 ? 0 : 1]);
        }
    }

    @Test
    public void anEditThatChangesNothingAddsNoStepAndACornerDraggedAwayComesApartWithTheButton() throws InterruptedException {
        // The left arm runs from (40, 100) to (130, 280), so (85, 190) is its middle.
        SimpleComposite vee = vee();
        Object last = undo().peekUndo();
        longPress(85, 190);
        app.clickLabel("Edit");
        // Edit mode is left without a single drag; the identity check shows no step was recorded.
        app.click(R.id.toolMenuButton);
        assertEquals(Workspace.EditMode.Normal, app.editor().getMode());
        assertSame(last, undo().peekUndo());

        // The corner both arms share: dragged, it offers to come apart on the bucket button's place; pressed, one
        // arm goes back to the corner and the other keeps the new end, a shape of its own once the edit ends.
        longPress(85, 190);
        app.clickLabel("Edit");
        List<BaseShape> arms = arms(vee);
        // The shared corner at (130, 280) moved 50 down, to (130, 330).
        dragWindow(130, 280, 130, 330);
        assertEquals("Disconnect the point with button", app.hint());
        app.click(R.id.toolColorButton);
        app.settle();
        Vec2 left = arms.get(0).getControlPoints()[1], right = arms.get(1).getControlPoints()[0];
        // One arm's end stays at 280 and the other goes to 330: the sum is 610 and the gap 50.
        assertEquals(610, left.y + right.y, 1);
        assertEquals(50, Math.abs(left.y - right.y), 1);
        app.click(R.id.toolMenuButton);
        // The arm whose end is lower, at 330, is its own root, so it no longer hangs under the V.
        BaseShape moved = left.y > right.y ? arms.get(0) : arms.get(1);
        assertSame(moved, moved.getRoot());
        assertTrue(undo().peekUndo() instanceof EditLineAction);
    }

    // ---- the single-shape menu -------------------------------------------------------------------------------

    @Test
    public void theShapeMenuSplitsStylesCopiesReordersSavesAndDeletes() throws Exception {
        // Storage permission is granted on the Robolectric application so that Save Shape can
        // write its file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SimpleComposite vee = vee();
        BaseShape left = arms(vee).get(0);

        // Split: the parts are picked with a lasso; the left arm comes out of the V.
        longPress(85, 190);
        app.clickLabel("Split");
        assertEquals(Workspace.EditMode.SelectMulti, app.editor().getMode());
        // The box ends at x 120, left of the right arm, which starts at x 130, so only the left
        // arm is touched.
        lasso(20, 80, 120, 240);
        assertSame(left, left.getRoot());
        assertEquals("splitting shape", undo().peekUndo().getName());

        // Style: the panel opens on the shape; red from it, and closing the panel (a tap on the paper) keeps it.
        tap(300, 460);
        longPress(85, 190);
        assertEquals(Collections.singleton(left), selection());
        app.clickLabel("Style");
        assertTrue(app.activity.findViewById(R.id.fillCheck).isShown());
        app.click(R.id.colorRed);
        tap(300, 460);
        // The red from the panel becomes the stroke colour, and the undo step is a style change.
        assertEquals(Color.RED, left.getStyle().getStrokeColor());
        assertTrue(undo().peekUndo() instanceof StyleChangeAction);

        // More, Copy: a copy 20 down and right, selected.
        longPress(85, 190);
        app.clickLabel("More");
        app.clickLabel("Copy");
        BaseShape copy = app.editor().getOverlay().getPrimaryShape();
        assertNotSame(left, copy);
        // A copy of the bounds, so offsetting it leaves the shape's own rectangle unchanged.
        Rect moved = new Rect(left.getBounds());
        moved.offset(20, 20);
        assertEquals(moved, copy.getBounds());

        // Move To Back and Move To Front: the copy goes under everything, then over everything.
        app.clickLabel("Move To Back");
        // The first shape is taken as the bottom of the drawing order and the last as the top.
        assertSame(copy, app.editor().getShapes().peekFirst());
        app.clickLabel("Move To Front");
        assertSame(copy, app.editor().getShapes().peekLast());

        // Save Shape: named in the dialog, written where the insert panel lists saved shapes, read back as it is.
        app.clickLabel("Save Shape");
        // The dialog is found through the fragment tagged "Save shape".
        AlertDialog dialog = (AlertDialog) ((DialogFragment) app.activity.getSupportFragmentManager()
                .findFragmentByTag("Save shape")).getDialog();
        ((EditText) dialog.findViewById(R.id.name_edit_text)).setText("arm");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File file = new File(StoragePaths.svgShapesDirectory, "arm.psim");
        // Up to 50 settles while the file is empty; length is 0 for a missing file too, so both
        // cases wait.
        for (int i = 0; i < 50 && file.length() == 0; i++) app.settle();
        BaseShape saved = app.activity.getController().getSettings().parseShape(Files.readAllBytes(file.toPath()));
        // Parsed back through the settings, the saved copy of one arm must be a LineShape with the
        // copy's bounds.
        assertTrue(saved instanceof LineShape);
        assertEquals(copy.getBounds(), saved.getBounds());

        // Go Back, Delete: the copy is gone and so is the selection.
        app.clickLabel("Go Back");
        app.clickLabel("Delete");
        assertFalse(app.editor().getShapes().contains(copy));
        assertTrue(selection().isEmpty());
        assertTrue(undo().peekUndo() instanceof RemoveShapeAction);
    }

    /** Near the bottom and near the top: every button is in the free area, below the tool bar and the hint line under
     * it, and a finger works it. */
    @Test
    public void theMenuOfAShapeNearTheBottomOrTheTopStaysInTheFreeAreaAndAnswersAFinger() throws InterruptedException {
        // The menu's own height is the lower limit, and the tool bar's bottom the upper one.
        ViewGroup menu = app.activity.findViewById(R.id.selection_controls);
        View hints = app.activity.findViewById(R.id.toolbar);
        int[] at = new int[2];
        // This low line is deleted on the first pass; on the second pass a line at y 145 is drawn
        // and taken into point editing.
        BaseShape low = polyline(60, 380, 260, 380);
        for (float y : new float[] {380, 145}) {
            if (y < 200) polyline(60, y, 260, y);
            longPress(160, y);
            for (String word : new String[] {"More", "Go Back", y > 200 ? "Delete" : "Edit"}) {
                for (int i = 0; i < menu.getChildCount(); i++) {
                    View image = menu.getChildAt(i).findViewWithTag("button_image");
                    image.getLocationInWindow(at);
                    // Only shown images are checked: each must start at or below the tool bar's
                    // bottom and end within the menu's height.
                    if (image.isShown()) assertTrue(word + " " + at[1], at[1] >= hints.getBottom() && at[1] + image.getHeight() <= menu.getHeight());
                }
                // The image beside the label, found through their shared parent, is what the
                // finger taps.
                View image = ((View) AppDriver.labelled(menu, word).getParent()).findViewWithTag("button_image");
                app.tapMiddle(image);
                app.settle();
            }
        }
        assertFalse(app.editor().getShapes().contains(low));
        assertEquals(Workspace.EditMode.EditPoint, app.editor().getMode());
    }

    @Test
    public void splitDoesNothingForALoneLineAndStyleOfACompositeStylesOnlyTheLassoedParts() throws InterruptedException {
        // Split on a lone line leaves the mode Normal and the selection as it was.
        BaseShape line = polyline(60, 400, 260, 400);
        longPress(160, 400);
        app.clickLabel("Split");
        assertEquals(Workspace.EditMode.Normal, app.editor().getMode());
        assertEquals(Collections.singleton(line), selection());

        // The line ends at x 260, so (300, 460) is empty paper.
        tap(300, 460);
        SimpleComposite vee = vee();
        longPress(85, 190);
        app.clickLabel("Style");
        assertEquals(Workspace.EditMode.SelectMulti, app.editor().getMode());
        lasso(20, 80, 120, 240);
        app.click(R.id.colorRed);
        // Only the lassoed left arm turns red; the right arm keeps the black it was drawn with.
        assertEquals(Color.RED, arms(vee).get(0).getStyle().getStrokeColor());
        assertEquals(Color.BLACK, arms(vee).get(1).getStyle().getStrokeColor());
    }

    /** The panel shows the first arm's fill; either arm may be first, so each in turn is the filled one. */
    @Test
    public void openingStyleOnArmsFilledDifferentlyLeavesEachItsFill() throws InterruptedException {
        List<BaseShape> arms = arms(vee());
        for (int filled = 0; filled < 2; filled++) {
            // Set before each long press, so the panel opens on the arm of the current round.
            arms.get(filled).getStyle().setFilled(true);
            arms.get(1 - filled).getStyle().setFilled(false);
            longPress(85, 190);
            app.clickLabel("Style");
            // This box encloses both arms, x 40 to 220 and y 100 to 280.
            lasso(20, 80, 280, 300);
            tap(300, 460);
            // Closing the panel must leave the filled arm filling and the other one stroked.
            assertEquals(Paint.Style.FILL, arms.get(filled).getStyle().getStyle());
            assertEquals(Paint.Style.STROKE, arms.get(1 - filled).getStyle().getStyle());
        }
    }

    // ---- several shapes selected -----------------------------------------------------------------------------

    @Test
    public void severalShapesAreSelectedMoreOrFewerThenMergedThenDeletedTogether() throws InterruptedException {
        // Three horizontal lines at y 150, 300 and 400, each from x 60 to 260.
        BaseShape a = polyline(60, 150, 260, 150), b = polyline(60, 300, 260, 300), c = polyline(60, 400, 260, 400);

        // The page pop-up's lasso takes two: their buttons show.
        longPress(160, 230);
        app.clickLabel("Select\nshapes");
        // The box spans y 130 to 330, taking a and b but not c.
        lasso(40, 130, 280, 330);
        assertEquals(set(a, b), selection());
        for (String label : new String[] {"Select more", "Unselect some", "Merge together", "Delete All"}) {
            assertTrue(label, shown(label));
        }

        app.clickLabel("Select more");
        lasso(40, 380, 280, 420);
        assertEquals(set(a, b, c), selection());
        app.clickLabel("Unselect some");
        // This box, y 280 to 320, holds only b, so unselecting leaves a and c.
        lasso(40, 280, 280, 320);
        assertEquals(set(a, c), selection());

        // Merge together: one group of the two, selected, as one step.
        app.clickLabel("Merge together");
        // The new group becomes the primary shape and the only selected one.
        GroupShape group = (GroupShape) app.editor().getOverlay().getPrimaryShape();
        assertEquals(set(a, c), new HashSet<Object>(group.getChildren2()));
        assertEquals(Collections.singleton(group), selection());
        assertTrue(undo().peekUndo() instanceof MergeLinesAction);

        // Split takes the group apart; undo brings it back with both lines in it.
        app.clickLabel("Split");
        assertSame(a, a.getRoot());
        // The undo button brings back the group, and each line's root points to it again.
        app.click(R.id.undo);
        app.settle();
        assertTrue(app.editor().getShapes().contains(group));
        assertSame(group, a.getRoot());
        assertSame(group, c.getRoot());

        // Delete All: the group and the other line go, and so do the selection and its buttons.
        tap(300, 460);
        // x 300 is past the lines' right ends, so this press is on the page.
        longPress(300, 230);
        app.clickLabel("Select\nshapes");
        lasso(20, 100, 300, 450);
        // The selection holds the group itself, not a and c.
        assertEquals(set(group, b), selection());
        app.clickLabel("Delete All");
        assertTrue(app.editor().getShapes().isEmpty());
        assertTrue(selection().isEmpty());
        // With the selection gone, its buttons leave the screen.
        assertFalse(shown("Delete All"));
        assertTrue(undo().peekUndo() instanceof RemoveShapeAction);
    }

    @Test
    public void unselectingAllButOneLeavesTheSingleShapeMenu() throws InterruptedException {
        // Two lines, at y 150 and 300.
        BaseShape a = polyline(60, 150, 260, 150), b = polyline(60, 300, 260, 300);
        longPress(160, 230);
        app.clickLabel("Select\nshapes");
        lasso(40, 130, 280, 330);
        app.clickLabel("Unselect some");
        lasso(40, 280, 280, 320);
        // With one shape left, the single-shape menu's Edit replaces the buttons for several
        // shapes.
        assertEquals(Collections.singleton(a), selection());
        assertTrue(shown("Edit"));
        assertFalse(shown("Merge together"));
    }
}
