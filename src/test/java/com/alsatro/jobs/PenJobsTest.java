/*
 * Drives the started app under Robolectric with native graphics and checks the pen, the adjust
 * bar, the eraser, the bucket and the pen's style panel through real touches and clicks. The
 * helpers wait for the app's task queue to drain, then compare the editor's shape list before and
 * after a gesture to see what that gesture added. The top of the undo stack shows which step a
 * gesture recorded, and rendering the pad into a bitmap shows what was painted. Each test starts
 * on a fresh driver built after noLastSession, and the corner test builds a new one for every
 * stroke.
 */
package com.alsatro.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.ellipse.Ellipse;
import app.handlers.PointDrawHandler;
import app.layout.BlockVector;
import app.shape.ArcShape;
import app.shape.DotShape;
import app.shape.LineShape;
import app.shape.PolygonShape;
import app.shape.RawLine;
import app.shape.SegmentPath;
import app.shape.StrokeStyle;
import app.shape2.EraseLineCommand;
import app.shape2.SimpleComposite;
import app.undo.DrawShapeAction;
import app.undo.RawDrawAction;
import app.undo.StyleChangeAction;
import app.undo.UndoableAction;
import com.alsatro.AppDriver;
import com.alsatro.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The pen and its shapes, the adjust bar, the eraser, the bucket and its colour panel, and the pen's style panel:
 * each driven in the started app as a user drives it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PenJobsTest {

    /**
     * Driver for the started app, replaced before every test and again for each stroke in the
     * corner test, so each one holds a fresh page.
     */
    private AppDriver app;

    /** A new start: the last test's auto-save would otherwise come back as this test's drawing. */
    @Before
    public void start() throws java.io.IOException {
        // This must run before the driver is built, because building the driver is what would load
        // the saved session.
        AppDriver.noLastSession();
        app = new AppDriver();
    }

    /** The shapes that the bus has left on the page once it is done. */
    private List<Object> shapes() throws InterruptedException {
        // Polls at most 200 times, 25 ms apart (about 5 s), while a selection is still shown or
        // tasks are still queued. It then settles anyway, so a stuck queue shows up as a failed
        // assertion rather than a hang.
        for (int i = 0; i < 200 && (app.activity.getController().getSettings().hasSelection()
                || app.activity.getController().getTaskQueue().pendingCount() > 0); i++) {
            app.idle();
            Thread.sleep(25);
        }
        app.settle();
        // Returns a copy, so callers can removeAll on it without touching the editor's own list.
        return new ArrayList<Object>(app.editor().getShapes());
    }

    /** Draws a stroke through (x0,y0,x1,y1,...) and returns what it added to the page. */
    private List<Object> draw(float... xy) throws InterruptedException {
        List<Object> before = shapes();
        app.stroke(xy);
        List<Object> made = shapes();
        // removeAll compares by equals, so only shapes that are new to the page remain. Shapes the
        // stroke removed or replaced appear in neither list. Calling shapes() first also lets
        // earlier work finish before the stroke begins.
        made.removeAll(before);
        return made;
    }

    /** A finger put down at x,y and lifted ms later without moving. */
    private List<Object> tap(float x, float y, long after, long ms) throws InterruptedException {
        List<Object> before = shapes();
        // From the way the tests use it, after is the wait before the finger goes down (500 stands
        // for long after the last stroke) and ms is how long it rests before lifting.
        app.touch(MotionEvent.ACTION_DOWN, x, y, after);
        app.touch(MotionEvent.ACTION_UP, x, y, ms);
        List<Object> made = shapes();
        made.removeAll(before);
        return made;
    }

    /**
     * Returns n points spaced evenly in angle from a0 to a1, both ends included. n must be at
     * least 2, since the step divides by n - 1. Screen y grows downward, so the range π to 2π is
     * the upper half: arc(160, 200, 100, 100, π, 2π, 30) runs from (60, 200) over (160, 100) to
     * (260, 200).
     */
    private static float[] arc(float cx, float cy, float rx, float ry, double a0, double a1, int n) {
        float[] p = new float[2 * n];
        for (int i = 0; i < n; i++) {
            double a = a0 + (a1 - a0) * i / (n - 1);
            p[2 * i] = (float) (cx + rx * Math.cos(a));
            p[2 * i + 1] = (float) (cy + ry * Math.sin(a));
        }
        return p;
    }

    /**
     * Always returns 20 points with both ends included, so each step is a nineteenth of the span:
     * line(40, 100, 220, 100) advances about 9.5 px per point.
     */
    private static float[] line(float x0, float y0, float x1, float y1) {
        float[] p = new float[40];
        for (int i = 0; i < 20; i++) {
            p[2 * i] = x0 + (x1 - x0) * i / 19;
            p[2 * i + 1] = y0 + (y1 - y0) * i / 19;
        }
        return p;
    }

    @SuppressWarnings("unchecked")
    private static <T> T find(List<Object> shapes, Class<T> type) {
        // Matches the exact class only, never a subclass, and returns the first match in list
        // order, or null when there is none.
        for (Object shape : shapes) if (shape.getClass() == type) return (T) shape;
        return null;
    }

    /**
     * Tests compare this by identity to tell whether a gesture recorded a step; before any step it
     * is null, as the tap test expects.
     */
    private UndoableAction lastStep() {
        return app.activity.getController().getUndoManager().peekUndo();
    }

    /** Whether the pad view paints dark ink within 2 px of x,y. */
    private boolean inked(int x, int y) {
        View pad = app.activity.getPadView();
        // Renders the whole pad again on every call, so the check sees what draw() paints now.
        Bitmap bitmap = Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888);
        pad.draw(new Canvas(bitmap));
        // Scans a 5 × 5 window, so x and y must lie at least 2 px inside the pad or getPixel
        // throws. Dark means nearly opaque with little red, so red ink never counts.
        for (int i = x - 2; i <= x + 2; i++) {
            for (int j = y - 2; j <= y + 2; j++) {
                int c = bitmap.getPixel(i, j);
                if (Color.alpha(c) > 200 && Color.red(c) < 100) return true;
            }
        }
        return false;
    }

    /** A finger on the seek bar at the given fraction of its track. */
    private void slide(int id, float fraction) {
        View bar = app.activity.findViewById(id);
        // The track is the width minus both paddings: with a 300 px bar and 20 px of padding on
        // each side, 0.25 lands at 20 + 260 × 0.25 = 85.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction;
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // All three events share one time and one x, so the thumb jumps straight to the
            // fraction with no drag in between.
            MotionEvent event = MotionEvent.obtain(t, t, action, x, bar.getHeight() / 2f, 0);
            bar.dispatchTouchEvent(event);
            event.recycle();
        }
        app.idle();
    }

    private static void touchView(View view, float x, float y) {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // The coordinates are relative to the view, which is how dispatchTouchEvent takes
            // them.
            MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** In the open colour picker: the top of the hue bar and the top right of the square (pure red), then OK. */
    private void pickRed() {
        app.idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        touchView(picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewHue), 1, 0);
        View square = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
        touchView(square, square.getWidth(), 0);
        // OK hands the picked colour back, and the idle after it lets work posted by the click run
        // before the caller reads the colour.
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.idle();
    }

    @Test
    public void penStrokesBecomeAnArcAndADotOnThePadAndStayAsDrawnWithRecognitionOff() throws InterruptedException {
        // Thirty points over the upper half circle from (60, 200) to (260, 200), peaking at (160,
        // 100), which is where inked looks for ink.
        List<Object> made = draw(arc(160, 200, 100, 100, Math.PI, 2 * Math.PI, 30));
        assertNotNull(find(made, ArcShape.class));
        assertNull(find(made, RawLine.class));
        assertTrue(lastStep() instanceof DrawShapeAction);
        assertTrue(inked(160, 100));

        // A finger held still for a quarter second is a dot.
        DotShape dot = find(tap(250, 420, 500, 250), DotShape.class);
        // The centre is checked to the pixel: the dot sits exactly where the finger rested.
        assertEquals(250, dot.getBounds().centerX());
        assertEquals(420, dot.getBounds().centerY());
        assertTrue(lastStep() instanceof PointDrawHandler.DrawingUndo);
        assertTrue(inked(250, 420));

        // The pen panel's check box turns recognition off: the next arc stays the path that was drawn.
        app.click(R.id.toolPenButton);
        // The click before this opens the pen panel and the one after closes it, so the box is
        // toggled while the panel is shown.
        app.click(R.id.gridCheck);
        app.click(R.id.toolPenButton);
        made = draw(arc(160, 350, 80, 80, Math.PI, 2 * Math.PI, 30));
        assertEquals(1, made.size());
        // The raw arc of radius 80 about (160, 350) spans x 80 to 240 and y 270 to 350. The top
        // gets 1 px of slack because none of the 30 sampled points falls exactly on the peak.
        Rect drawn = ((BlockVector) made.get(0)).getBounds();
        assertEquals(80, drawn.left);
        assertEquals(240, drawn.right);
        assertEquals(270, drawn.top, 1);
        assertEquals(350, drawn.bottom);
        assertTrue(lastStep() instanceof RawDrawAction);
    }

    @Test
    public void eachCornerOfAStrokeJoinsTheLinesOnEitherSideAndNearlyEqualSidesAreMadeEqual() throws Exception {
        // Corner points for each stroke, with AppDriver.through filling in the points between
        // them; n corners give n − 1 sides.
        float[][] strokes = {
                {35, 65, 200, 75, 35, 215, 200, 220}, // Z
                {65, 265, 230, 265, 185, 150, 105, 225}, // open triangle
                {25, 120, 55, 170, 115, 115, 145, 160, 185, 100}, // zigzag
                {60, 100, 70, 270, 240, 260, 250, 100}, // U
                {40, 100, 80, 260, 160, 140, 240, 270, 280, 90}, // W
                {60, 150, 150, 300, 180, 180, 240, 260}, // zigzag with a steep middle leg, which is set upright
                {80, 120, 180, 125, 175, 232, 78, 225, 82, 118}}; // near-square, sides of 100 and 107
        List<LineShape> sides = null;
        for (float[] corners : strokes) {
            // Each on a page of its own; the lines come onto the page in the order they were drawn.
            AppDriver.noLastSession();
            // A new driver for each stroke. After the loop, sides holds the sides of the last
            // stroke, the near-square, which the checks after the loop rely on.
            app = new AppDriver();
            sides = new ArrayList<LineShape>();
            for (Object shape : draw(AppDriver.through(15, corners))) if (shape instanceof LineShape) sides.add((LineShape) shape);
            // For example, the Z's 4 corners give 3 lines and the near-square's 5 corners give 4.
            assertEquals(corners.length / 2 - 1, sides.size());
            for (int i = 1; i < sides.size(); i++) {
                // Each side must end within 0.5 px of where the next one starts, since the lines
                // arrive in drawing order.
                assertEquals("corner " + i + " of the stroke from " + corners[0] + "," + corners[1], 0,
                        sides.get(i - 1).getStop().distanceTo(sides.get(i).getStart()), 0.5);
            }
        }
        // The near-square closes, and its sides are made equally long.
        assertEquals(0, sides.get(3).getStop().distanceTo(sides.get(0).getStart()), 0.5);
        // The near-square's sides of 100 and 107 px must end up equal within 0.5 px.
        for (LineShape side : sides) assertEquals(sides.get(0).getLength(), side.getLength(), 0.5);
    }

    @Test
    public void aQuickTapIsADotOnlyRightAfterAStrokeAndASecondFingerKeepsOnlyALongSlowStroke() throws InterruptedException {
        // Long after the last stroke, a quick tap draws nothing and leaves the undo stack as it was.
        assertTrue(tap(100, 300, 500, 20).isEmpty());
        // A 20 ms tap made 500 ms after the start, with no stroke before it, added nothing and
        // left the stack empty.
        assertNull(lastStep());
        draw(line(40, 100, 220, 100));
        // The same 20 ms tap, made 100 ms after a stroke, now makes a dot.
        assertNotNull(find(tap(240, 110, 100, 20), DotShape.class));

        // The bar's undo takes the dot away and its redo puts it back.
        app.click(R.id.toolExtraButton);
        assertNull(find(shapes(), DotShape.class));
        app.click(R.id.redo);
        assertNotNull(find(shapes(), DotShape.class));

        // A second finger ends the stroke: a short one is dropped, a long slow one is recognised.
        int count = shapes().size();
        // Short stroke: 40 px in 20 ms, then a second finger goes down and up before the first one
        // lifts.
        app.touch(MotionEvent.ACTION_DOWN, 40, 300, 500);
        app.touch(MotionEvent.ACTION_MOVE, 80, 300, 20);
        app.touch2(AppDriver.POINTER2_DOWN, 80, 300, 200, 350, 20);
        app.touch2(AppDriver.POINTER2_UP, 80, 300, 200, 350, 20);
        app.touch(MotionEvent.ACTION_UP, 80, 300, 20);
        assertEquals(count, shapes().size());
        // Long slow stroke: 30 moves of 9 px, 40 ms apart, covering 270 px in 1.2 s, ended the
        // same way.
        app.touch(MotionEvent.ACTION_DOWN, 20, 300, 500);
        for (int i = 1; i <= 30; i++) app.touch(MotionEvent.ACTION_MOVE, 20 + 9 * i, 300, 40);
        app.touch2(AppDriver.POINTER2_DOWN, 290, 300, 200, 350, 20);
        app.touch2(AppDriver.POINTER2_UP, 290, 300, 200, 350, 20);
        app.touch(MotionEvent.ACTION_UP, 290, 300, 20);
        List<Object> after = shapes();
        assertEquals(count + 1, after.size());
        // The new line is appended to the end of the page list, at index count.
        assertTrue(after.get(count) instanceof LineShape);
    }

    @Test
    public void anOvalStrokeIsLinkedWithItsAreaAndALineNearThePageCentreMovesOntoItWithoutTurning() throws InterruptedException {
        // A stroke that is round but not a circle: the oval and its area go into one group, and the bus goes on.
        List<Object> made = draw(arc(160, 200, 110, 50, 0, 2 * Math.PI, 40));
        // A full turn of 40 points, whose first and last points both sit at (270, 200); with rx
        // 110 against ry 50 it is closed but plainly not a circle.
        Ellipse oval = find(made, Ellipse.class);
        SimpleComposite group = find(made, SimpleComposite.class);
        assertTrue(group.getChildren2().contains(oval));
        // A dot drawn 100 ms later shows the pen still takes input after the oval.
        assertNotNull(find(tap(250, 420, 100, 20), DotShape.class));
        // Its area takes the bucket's colour (the swatch chosen at start, #6600ff00; the opacity bar rounds its alpha).
        app.click(R.id.toolColorButton);
        // With the bucket chosen, this taps the oval's centre, which lies inside its area.
        tap(oval.getBounds().centerX(), oval.getBounds().centerY(), 500, 20);
        int fill = find(made, PolygonShape.class).getStyle().getFillColor();
        // The low 24 bits hold the RGB, checked apart from alpha, which may be off by one.
        assertEquals(0x00ff00, fill & 0xffffff);
        assertEquals(0x66, Color.alpha(fill), 1);
        app.click(R.id.toolPenButton);

        // The centre of a shape snaps to the page's centre line (x 160) within a few widths: a 16 degree line
        // centred at x 146 moves 14 px along x and keeps its slope.
        double a = Math.toRadians(16);
        // Drawn from (60, 330) at 16° and 180 px long: the end x is about 60 + 173.0, so the
        // centre is near x 146.5.
        LineShape tilted = find(draw(line(60, 330, 60 + 180 * (float) Math.cos(a), 330 + 180 * (float) Math.sin(a))),
                LineShape.class);
        // The centre ends within 1 px of 160 while the start keeps y 330 and the slope stays 16°,
        // so the line moved along x only.
        assertEquals(160, (tilted.getStart().x + tilted.getStop().x) / 2, 1);
        assertEquals(330, tilted.getStart().y, 0.5);
        assertEquals(16, Math.toDegrees(Math.atan2(tilted.getStop().y - tilted.getStart().y,
                tilted.getStop().x - tilted.getStart().x)), 0.1);
    }

    @Test
    public void theAdjustBarTurnsTheLastShapeIntoALineACornerPathAndACurve() throws InterruptedException {
        draw(arc(160, 200, 100, 100, Math.PI, 2 * Math.PI, 30));
        // The bar is shown straight after a recognised stroke.
        assertTrue(app.activity.findViewById(R.id.adjust_line).isShown());
        // The tip for the bar comes at its time, also when the main thread runs exactly then.
        String tip = "You can correct line types or position";
        // Runs queued main-thread tasks one at a time, at most 30 of them, until the hint appears,
        // so the tip is caught even when it is queued among other work.
        for (int i = 0; i < 30 && !tip.equals(app.hint()); i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(tip, app.hint());

        // Each button replaces the last shape with the new type; the check is that the old type is
        // gone.
        app.click(R.id.adjust_line);
        List<Object> now = shapes();
        assertNotNull(find(now, LineShape.class));
        assertNull(find(now, ArcShape.class));

        app.click(R.id.adjust_corner);
        now = shapes();
        assertNotNull(find(now, SegmentPath.class));
        assertNull(find(now, LineShape.class));

        app.click(R.id.adjust_curve);
        now = shapes();
        ArcShape arc = find(now, ArcShape.class);
        assertNotNull(arc);
        assertNull(find(now, SegmentPath.class));
        assertTrue(lastStep() instanceof DrawShapeAction);

        // The type the shape has already changes nothing; nor does the bar once another step lies on top.
        UndoableAction top = lastStep();
        app.click(R.id.adjust_curve);
        // The same object is on top, so no step was added.
        assertSame(top, lastStep());
        assertTrue(shapes().contains(arc));
        // A dot now lies on top of the stack, so adjust_line leaves the arc as it is.
        tap(250, 420, 100, 20);
        app.click(R.id.adjust_line);
        assertTrue(shapes().contains(arc));
        assertTrue(lastStep() instanceof PointDrawHandler.DrawingUndo);
    }

    @Test
    public void theEraserTakesWhatAFastSwipeCrossesOrAFingerRestsOnAndCutsOneCurveOutOfAPath() throws InterruptedException {
        LineShape first = find(draw(line(40, 60, 220, 60)), LineShape.class);
        LineShape second = find(draw(line(40, 130, 220, 130)), LineShape.class);
        // 60 points from x 30 to 290 and y 300 ± 30, making two full sine periods; the pen splits
        // it into 3 curves.
        float[] wave = new float[120];
        for (int i = 0; i < 60; i++) {
            wave[2 * i] = 30 + 260 * i / 59f;
            wave[2 * i + 1] = (float) (300 + 30 * Math.sin(4 * Math.PI * i / 59));
        }
        SegmentPath path = find(draw(wave), SegmentPath.class);
        assertEquals(3, path.getChildren2().size());

        app.click(R.id.toolEraserButton);
        // A vertical swipe at x 130 from y 20 to 110 crosses the first line (y 60) but not the
        // second (y 130).
        app.stroke(130, 20, 130, 110);
        assertFalse(shapes().contains(first));
        assertTrue(shapes().contains(second));
        assertTrue(lastStep() instanceof EraseLineCommand);

        // Resting 900 ms on the second line erases it without a swipe, and the selection must be
        // left empty afterwards.
        app.hold(130, 130, 900);
        app.touch(MotionEvent.ACTION_UP, 130, 130, 20);
        assertFalse(shapes().contains(second));
        assertTrue(app.editor().getOverlay().getSelection().isEmpty());

        // Across the middle curve of the wave: the path keeps the first curve, a new one holds the last.
        app.stroke(160, 250, 160, 350);
        // x 160 is the middle of the wave's span from 30 to 290.
        List<SegmentPath> paths = new ArrayList<SegmentPath>();
        for (Object shape : shapes()) if (shape instanceof SegmentPath) paths.add((SegmentPath) shape);
        assertEquals(2, paths.size());
        // Each of the two pieces holds exactly one curve.
        assertEquals(1, paths.get(0).getChildren2().size());
        assertEquals(1, paths.get(1).getChildren2().size());
        // Undo puts all three curves back into the same path object.
        app.click(R.id.toolExtraButton);
        assertEquals(3, path.getChildren2().size());
        assertTrue(shapes().contains(path));
    }

    /** A fast swipe from empty paper stops just short of a line; the pause that follows erases under the finger. */
    @Test
    public void anEraserPausedAfterAFastSwipeTakesTheShapeUnderTheFinger() throws InterruptedException {
        LineShape line = find(draw(line(40, 300, 220, 300)), LineShape.class);
        app.click(R.id.toolEraserButton);
        // 197 px in 20 ms stops 3 px above the line at y 300; the 1 px move 700 ms later is the
        // pause.
        app.touch(MotionEvent.ACTION_DOWN, 130, 100, 500);
        app.touch(MotionEvent.ACTION_MOVE, 130, 297, 20);
        app.touch(MotionEvent.ACTION_MOVE, 131, 297, 700);
        app.touch(MotionEvent.ACTION_UP, 131, 297, 20);
        assertFalse(shapes().contains(line));
    }

    @Test
    public void anEraserSwipeOverEmptyPaperAddsNoStepAndOneOverAnArcTakesTheWholeArc() throws InterruptedException {
        List<Object> arc = draw(arc(160, 300, 100, 100, Math.PI, 2 * Math.PI, 30));
        LineShape line = find(draw(line(40, 60, 220, 60)), LineShape.class);
        app.click(R.id.toolEraserButton);
        // Compared by identity: a swipe that erases nothing must leave this exact step on top.
        UndoableAction top = lastStep();
        // x 130 from y 100 to 180 passes between the line at y 60 and the arc, whose top is at y
        // 200.
        app.stroke(130, 100, 130, 180);
        assertSame(top, lastStep());

        // The swipe crosses one curve of the arc, near its left end.
        app.stroke(100, 150, 100, 260);
        // At x 100 the circle about (160, 300) with radius 100 reaches y 220 (60² + 80² = 100²),
        // which lies within the swipe's 150 to 260.
        List<Object> left = shapes();
        for (Object shape : arc) assertFalse(left.contains(shape));
        assertTrue(left.contains(line));
        app.click(R.id.toolExtraButton);
        // Undo restores every piece of the arc.
        assertTrue(shapes().containsAll(arc));
    }

    @Test
    public void theBucketFillsAClosedAreaWithTheChosenSwatchAndOpacity() throws InterruptedException {
        // Three strokes close a triangle with corners (60, 100), (260, 100) and (260, 300); their
        // ends meet within about 2 px, and the area appears with the third stroke.
        draw(line(60, 100, 260, 100));
        draw(line(262, 102, 260, 300));
        PolygonShape area = find(draw(line(258, 302, 62, 102)), PolygonShape.class);
        int unfilled = area.getStyle().getFillColor();

        // Two clicks are made, and the panel is asserted shown only after the second.
        app.click(R.id.toolColorButton);
        app.click(R.id.toolColorButton);
        assertTrue(app.activity.findViewById(R.id.color_panel_container).isShown());
        app.click(R.id.q_color_three);
        // The label reads 25 %, and the fill expected below has alpha 191, three quarters of 255.
        slide(R.id.q_opacity_bar, 0.25f);
        assertEquals("25%", ((TextView) app.activity.findViewById(R.id.q_opacity_label)).getText().toString());
        app.click(R.id.toolColorButton);

        // A tap outside any closed area fills nothing.
        UndoableAction top = lastStep();
        // (100, 400) lies outside the triangle.
        tap(100, 400, 500, 20);
        assertSame(top, lastStep());

        // (220, 150) lies below y 100 and above the diagonal y = x + 40, so it is inside.
        tap(220, 150, 500, 20);
        assertEquals(Color.argb(191, 255, 0, 0), area.getStyle().getFillColor());
        assertTrue(lastStep() instanceof StyleChangeAction);
        app.click(R.id.toolExtraButton);
        assertEquals(unfilled, area.getStyle().getFillColor());

        // A long tap on a swatch opens the picker, and so does a second tap on the chosen one; the picked colour
        // keeps the opacity of the bar.
        app.click(R.id.toolColorButton);
        app.click(R.id.q_color_four);
        // Tapping the already selected swatch again opens the picker, which is cancelled here.
        slide(R.id.q_opacity_bar, 0.5f);
        app.click(R.id.q_color_four);
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(second.isShowing());
        second.cancel();
        app.activity.findViewById(R.id.q_color_four).performLongClick();
        // The picker then picks pure red while the bar is still at 50 %.
        pickRed();
        app.click(R.id.toolColorButton);
        tap(220, 150, 500, 20);
        // The alpha of 127 is about half of 255, from the bar at 50 %.
        assertEquals(Color.argb(127, 255, 0, 0), area.getStyle().getFillColor());
    }

    @Test
    public void thePenPanelSetsColourThicknessTransparencyAndDashOfTheNextStroke() throws InterruptedException {
        app.click(R.id.toolPenButton);
        assertTrue(app.activity.findViewById(R.id.pen_panel_container).isShown());
        app.click(R.id.colorGreen);
        slide(R.id.thicknessSlider, 0.5f);
        slide(R.id.alphaSlider, 0.4f);
        slide(R.id.scaleSlider, 0.3f);
        StrokeStyle pen = app.editor().getPainter();
        float density = app.activity.getResources().getDisplayMetrics().density;
        // The green swatch is 0x00cc00, and alpha 153 is 60 % of 255, matching the 40 % label.
        assertEquals(Color.argb(153, 0, 0xcc, 0), pen.getStrokeColor());
        // The width is in px: the 26 shown, scaled by the display density.
        assertEquals(26 * density, pen.getStrokeWidth(), 0.01);
        assertEquals(15, pen.getDashEffect().getIntervals()[0], 0);
        assertEquals("26", ((TextView) app.activity.findViewById(R.id.thicknessLabel)).getText().toString());
        assertEquals("40%", ((TextView) app.activity.findViewById(R.id.alphaLabel)).getText().toString());

        // The preview draws the wave in the pen's style.
        ImageView sample = app.activity.findViewById(R.id.lineSample);
        // Drawn into a 60 × 40 bitmap of its own; the centre pixel must be green with little red.
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        sample.getDrawable().setBounds(0, 0, 60, 40);
        sample.getDrawable().draw(new Canvas(bitmap));
        assertTrue(Color.green(bitmap.getPixel(30, 20)) > 200 && Color.red(bitmap.getPixel(30, 20)) < 150);

        // A long tap on a swatch opens the picker; its colour takes the transparency of the slider.
        app.activity.findViewById(R.id.colorBlack).performLongClick();
        pickRed();
        // The slider's alpha of 153 carries over onto the picked red.
        assertEquals(Color.argb(153, 255, 0, 0), app.editor().getPainter().getStrokeColor());
        app.click(R.id.colorBlue);
        app.click(R.id.toolPenButton);
        assertFalse(app.activity.findViewById(R.id.pen_panel_container).isShown());

        StrokeStyle drawn = find(draw(line(40, 300, 220, 300)), LineShape.class).getStyle();
        // Blue, chosen after red, still has alpha 153 and keeps the earlier width and dash.
        assertEquals(Color.argb(153, 0, 0x8c, 0xff), drawn.getStrokeColor());
        assertEquals(26 * density, drawn.getStrokeWidth(), 0.01);
        assertEquals(15, drawn.getDashEffect().getIntervals()[0], 0);

        // Opened again, the panel shows the pen's values; the dash slider at 0 turns dashing off.
        app.click(R.id.toolPenButton);
        assertEquals("26", ((TextView) app.activity.findViewById(R.id.thicknessLabel)).getText().toString());
        assertEquals("40%", ((TextView) app.activity.findViewById(R.id.alphaLabel)).getText().toString());
        slide(R.id.scaleSlider, 0);
        assertNull(app.editor().getPainter().getDashEffect());
    }

    @Test
    public void theHintLinesDoneShowsOverAnOpenPanelOrTheUndoBarAndAFingerOnItClosesIt() throws Exception {
        // A four-point stroke; awaitShape and settle let it finish before the panel opens.
        app.stroke(40, 300, 100, 300, 160, 300, 220, 300);
        app.awaitShape();
        app.settle();
        app.click(R.id.toolPenButton);
        assertTrue(app.activity.findViewById(R.id.pen_panel_container).isShown());
        tapDone();
        assertFalse(app.activity.findViewById(R.id.pen_panel_container).isShown());
        app.click(R.id.toolColorButton);
        app.click(R.id.toolColorButton);
        assertTrue(app.activity.findViewById(R.id.color_panel_container).isShown());
        tapDone();
        assertFalse(app.activity.findViewById(R.id.color_panel_container).isShown());
        // The undo/redo bar, after a redo left its one row "undo drawing": Done closes it and undoes nothing.
        app.click(R.id.toolExtraButton);
        // The undo before this redo leaves the bar open with one row.
        app.click(R.id.redo);
        View bar = app.activity.findViewById(R.id.undo_redo_bar);
        assertTrue(bar.isShown());
        // However wide its label, the bar lies below Done.
        View done = app.activity.findViewById(R.id.done_button);
        int[] barAt = new int[2], doneAt = new int[2];
        bar.getLocationInWindow(barAt);
        done.getLocationInWindow(doneAt);
        // The top of the bar, in window coordinates, must be at or below the bottom of Done.
        assertTrue(barAt[1] >= doneAt[1] + done.getHeight());
        tapDone();
        assertFalse(bar.isShown());
        // Only the redone stroke remains, so Done closed the bar without undoing it.
        assertEquals(1, app.editor().getShapes().size());
    }

    /** A finger on the middle of the hint line's Done, handed down the views as Android does, once it has faded in. */
    private void tapDone() {
        // Advances the main looper 500 ms so that Done has faded in before it is touched.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        View done = app.activity.findViewById(R.id.done_button);
        assertTrue(done.isShown());
        app.tapMiddle(done);
        app.idle();
    }

    @Test
    public void theColourRingStandsOnTheTappedSwatch() {
        app.click(R.id.toolColorButton);
        app.click(R.id.toolColorButton);
        app.click(R.id.q_color_three);
        // The next frames lay the panel out.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // Once the panel is laid out, the ring and the swatch share right and bottom edges; a
        // width above 0 shows that layout ran.
        View ring = app.activity.findViewById(R.id.q_color_selected);
        View swatch = app.activity.findViewById(R.id.q_color_three);
        assertTrue(swatch.getWidth() > 0);
        assertEquals(swatch.getRight(), ring.getRight());
        assertEquals(swatch.getBottom(), ring.getBottom());
    }
}
