/*
 * Drives the whole started app through AppDriver under Robolectric to check the text tool and the
 * insert panel end to end. Each test builds a fresh AppDriver after the @Before hook has cleared
 * the last session. It then feeds taps, drags and clicks, and calls settle so that queued work
 * runs before it asserts on the editor's shape list, the focused EditorView and that editor's
 * TextShape state. Two helpers cover what Robolectric does not do on its own: focus() copies the
 * real focused view into the shadow activity, and frame() draws the window once so that work
 * driven by drawing takes place. The insert-panel helpers work out touch points from the strip's
 * size and the display density. Saved shapes and fonts are written into storage folders that
 * outlive a test, so the tests that use them clear or delete those files.
 */
package com.alsatro.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.SeekBar;
import android.widget.Spinner;

import app.editor.EditorView;
import app.editor.FontItem;
import app.editor.TextShape;
import app.export.FileUtil;
import app.image.ImageItem;
import app.shape.BaseShape;
import app.shape.PolygonShape;
import app.storage.StoragePaths;

import com.alsatro.AppDriver;
import com.alsatro.R;
import com.alsatro.Workspace;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The text tool (boxes, typing and its undo steps, the font panel, remove, resizing by the border handles) and the
 * insert panel (the shape strip, saved shapes, the camera and the gallery), driven in the started app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextInsertJobsTest {

    /** A new start: an earlier test's auto-save would otherwise come back as this test's drawing. */
    @Before
    public void noLastSession() throws java.io.IOException {
        // Runs before any AppDriver is built, so the new app finds no session to restore.
        AppDriver.noLastSession();
    }

    /**
     * Each test assigns a new driver here, and every helper reads it, so helpers only work after
     * the test has set it.
     */
    private AppDriver app;

    /** The focused view, as the activity reports it on a device (Robolectric only reports one it was given). */
    private View focus() {
        // findFocus walks the view tree for the view that really holds focus, and setCurrentFocus
        // copies it into the shadow so that code asking the activity for its current focus sees
        // the same view.
        View view = app.activity.getWindow().getDecorView().findFocus();
        shadowOf(app.activity).setCurrentFocus(view);
        return view;
    }

    private void tap(float x, float y) throws InterruptedException {
        // A down and an up at one point with no move between them is a tap; settle then lets the
        // app finish what the tap queued before callers inspect focus or shapes.
        app.touch(MotionEvent.ACTION_DOWN, x, y, 500);
        app.touch(MotionEvent.ACTION_UP, x, y, 50);
        app.settle();
    }

    /** A tap with the text tool, then the soft keyboard types into the box it focused. */
    private EditorView type(float x, float y, String text) throws InterruptedException {
        tap(x, y);
        // The cast assumes the tap focused an EditorView; if it focused nothing, the next line
        // fails.
        EditorView box = (EditorView) focus();
        // commitText with a cursor position of 1 leaves the cursor after the inserted text, as a
        // keyboard commit does; typing through the InputConnection exercises the editor's input
        // path rather than setText.
        box.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
        app.settle();
        return box;
    }

    /** One frame of the window, as the device draws it after the views changed (Robolectric draws none). */
    private void frame() {
        View window = app.activity.getWindow().getDecorView();
        // The window-sized bitmap is thrown away, because only the side effects of draw matter; a
        // window of zero size would make createBitmap throw.
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /**
     * Counts the pixels in the area whose red channel is under 100 and whose alpha is over 200, so
     * opaque black text counts and a transparent background, with alpha 0, never does.
     */
    private static int darkPixels(Bitmap bitmap, Rect area) {
        int count = 0;
        // The bounds are clipped to the bitmap so getPixel stays in range; for example, an area
        // with a left edge of -10 starts at 0.
        for (int x = Math.max(0, area.left); x < Math.min(bitmap.getWidth(), area.right); x++) {
            for (int y = Math.max(0, area.top); y < Math.min(bitmap.getHeight(), area.bottom); y++) {
                if (Color.red(bitmap.getPixel(x, y)) < 100 && Color.alpha(bitmap.getPixel(x, y)) > 200) count++;
            }
        }
        return count;
    }

    private List<BaseShape> shapes(Class<?> type) {
        List<BaseShape> found = new ArrayList<BaseShape>();
        // isInstance also keeps subclasses of type, and the editor's list order is kept.
        for (Object shape : app.editor().getShapes()) if (type.isInstance(shape)) found.add((BaseShape) shape);
        return found;
    }

    /**
     * Matches either the family name (family true) or the style (family false) exactly and
     * case-sensitively; a missing font fails the test instead of giving -1.
     */
    private static int indexOf(Spinner spinner, String name, boolean family) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            FontItem font = (FontItem) spinner.getAdapter().getItem(i);
            if (name.equals(family ? font.getFamily().getName() : font.getStyle())) return i;
        }
        throw new AssertionError("no font " + name);
    }

    @Test
    public void aTapMakesABoxTypingShowsAndUndoesInStepsTheFontPanelStylesItAndRemoveDeletesIt() throws Exception {
        app = new AppDriver();
        app.click(R.id.toolTextButton);
        assertTrue(app.editor().isTool(Workspace.Tool.Text));
        EditorView box = type(160, 150, "Hello");
        // state is the TextShape behind the editor, and finding it in the shape list shows that
        // typing put the box into the drawing.
        TextShape text = box.state;
        assertTrue(app.editor().getShapes().contains(text));
        // A later burst of typing, five seconds on, is a step of its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // The six seconds of idling advance Robolectric's clock, so these commits come after the
        // gap.
        InputConnection keyboard = box.onCreateInputConnection(new EditorInfo());
        keyboard.commitText(" wonderful world", 1);
        keyboard.commitText("!", 1);
        app.settle();
        assertEquals("Hello wonderful world!", box.getText().toString());

        // A tap elsewhere starts another box: the first one's editor goes and the page draws its text.
        tap(160, 400);
        // The second tap focuses a new editor, and the old one is hidden, so from now on the pad
        // rather than the EditText must render its text.
        assertNotSame(box, focus());
        assertEquals(View.GONE, box.getVisibility());
        View pad = app.activity.getPadView();
        Bitmap page = Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888);
        pad.draw(new Canvas(page));
        // More than 100 dark pixels inside the TextShape's bounds show that the page itself paints
        // the committed text.
        assertTrue(darkPixels(page, text.getBounds()) > 100);

        // The tool bar's undo goes back to the step, the bar's undo to before the first letter: the box leaves.
        app.click(R.id.toolExtraButton);
        // The tool bar's undo removed only the last commit, the "!".
        assertEquals("Hello wonderful world", box.getText().toString());
        app.click(R.id.undo);
        app.settle();
        // The bar's undo then drops the whole box: the text is emptied and the shape leaves the
        // list, and redo brings back the text and the shape together, still without the "!".
        assertEquals("", box.getText().toString());
        assertFalse(app.editor().getShapes().contains(text));
        app.click(R.id.redo);
        app.settle();
        assertEquals("Hello wonderful world", box.getText().toString());
        assertTrue(app.editor().getShapes().contains(text));

        // The font panel: a tap on the box edits it again, the tool button opens the panel.
        tap(160, 150);
        // A tap on the existing box refocuses the same EditorView instead of making a new box.
        assertSame(box, focus());
        app.click(R.id.toolTextButton);
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.textSizeLayout).getVisibility());
        Spinner family = app.activity.findViewById(R.id.fontSpinner);
        Spinner face = app.activity.findViewById(R.id.fontFaceSpinner);
        // The family is chosen and settled before the face, because the face spinner's entries
        // follow the chosen family, as the font-folder test shows with its count of two.
        family.setSelection(indexOf(family, "Serif", true));
        app.settle();
        face.setSelection(indexOf(face, "Bold", false));
        app.settle();
        // The box's fill pattern carries the chosen FontItem, named family-face, and loadTypeface
        // must return the very instance already set on the editor.
        FontItem serifBold = text.getStyle().getFillPattern();
        assertEquals("Serif-Bold", serifBold.getName());
        assertSame(serifBold.loadTypeface(app.activity), box.getTypeface());
        // The size bar runs 2^((p+15)/5): 10 gives 32, and the box keeps its size in font sizes.
        int width = text.getWidth();
        float size = text.getTextSize();
        ((SeekBar) app.activity.findViewById(R.id.textSizeSeekBar)).setProgress(10);
        app.settle();
        assertEquals(32, text.getTextSize(), 0);
        // The width scales with the size: a box 100 wide at size 16 becomes 100 * 32 / 16 = 200,
        // within one pixel for rounding.
        assertEquals(width * 32 / size, text.getWidth(), 1);

        app.click(R.id.removeText);
        app.settle();
        // Remove takes the box off the page, and the tool bar's undo button then puts the same
        // TextShape back.
        assertFalse(app.editor().getShapes().contains(text));
        app.click(R.id.toolExtraButton);
        app.settle();
        assertTrue(app.editor().getShapes().contains(text));
    }

    @Test
    public void openingTheFontPanelOnABoxLeavesEveryBoxItsFace() throws Exception {
        app = new AppDriver();
        app.click(R.id.toolTextButton);
        Spinner family = app.activity.findViewById(R.id.fontSpinner);
        Spinner face = app.activity.findViewById(R.id.fontFaceSpinner);
        // Each box gets its own family and face, so a panel that rewrote one box's face would show
        // up in the assertSame checks.
        String[][] fonts = {{"Sans Serif", "Italic"}, {"MonoSpace", "Bold"}};
        TextShape[] boxes = new TextShape[2];
        FontItem[] faces = new FontItem[2];
        for (int i = 0; i < 2; i++) {
            // The boxes sit 250 apart, at y 150 and y 400, so each tap lands clear of the other
            // box.
            boxes[i] = type(160, 150 + 250 * i, "Box").state;
            app.click(R.id.toolTextButton);
            family.setSelection(indexOf(family, fonts[i][0], true));
            app.settle();
            face.setSelection(indexOf(face, fonts[i][1], false));
            app.settle();
            app.click(R.id.toolTextButton);
            // Taken after both spinners have settled, this is the FontItem that each box ended up
            // with.
            faces[i] = boxes[i].getStyle().getFillPattern();
        }
        // On a device the activity already reports box 1 focused when its focus change syncs the panel.
        shadowOf(app.activity).setCurrentFocus(boxes[0].getEditText());
        tap(160, 150);
        assertSame(boxes[0], ((EditorView) focus()).state);
        app.click(R.id.toolTextButton);
        app.settle();
        // The FontItem's name uses "sans-serif", not the spinner's "Sans Serif" label.
        assertEquals("sans-serif-Italic", faces[0].getName());
        // Opening the panel on box 1 must not push the spinners' last choice, box 2's MonoSpace
        // Bold, into it; instead, the face spinner takes box 1's face.
        assertSame(faces[0], boxes[0].getStyle().getFillPattern());
        assertSame(faces[1], boxes[1].getStyle().getFillPattern());
        assertSame(faces[0], face.getSelectedItem());
    }

    @Test
    public void theBottomBorderHandleOfAnEditedBoxGrowsItAlongItsAxisOnly() throws Exception {
        app = new AppDriver();
        app.click(R.id.toolTextButton);
        TextShape text = type(160, 250, "Hello").state;
        int width = text.getWidth();
        int height = text.getHeight2();
        // Selected with the pen tool by a long press, then Edit shows the box's handles.
        app.click(R.id.toolPenButton);
        // hold followed by an up at the same point is the long press; the pen tool turns it into a
        // selection rather than a stroke.
        app.hold(160, 250, 900);
        app.touch(MotionEvent.ACTION_UP, 160, 250, 20);
        app.settle();
        app.clickLabel("Edit");
        app.settle();
        assertTrue(app.editor().isMode(Workspace.EditMode.EditPoint));
        ViewGroup handles = app.activity.findViewById(R.id.editButtonGroup);
        View bottom = null;
        // The bottom handle is the last child whose class is exactly ImageButton; if there were
        // none, bottom would stay null and the next line would fail.
        for (int i = 0; i < handles.getChildCount(); i++) {
            if (handles.getChildAt(i).getClass() == android.widget.ImageButton.class) bottom = handles.getChildAt(i);
        }
        // This is the handle's centre, built from its position plus half its size; touchWindow
        // delivers it to the whole window, not just the pad.
        float x = bottom.getX() + bottom.getWidth() / 2f, y = bottom.getY() + bottom.getHeight() / 2f;
        // Dragged 40 down and 75 aside: the centred box grows by twice the 40 and keeps its width.
        app.touchWindow(MotionEvent.ACTION_DOWN, x, y, 500);
        // Five moves of (15, 8) each carry the finger to (x + 75, y + 40).
        for (int i = 1; i <= 5; i++) app.touchWindow(MotionEvent.ACTION_MOVE, x + 15 * i, y + 8 * i, 20);
        app.touchWindow(MotionEvent.ACTION_UP, x + 75, y + 40, 20);
        app.settle();
        // For example, a box 60 tall ends up 140 tall, while the sideways 75 leaves the width
        // unchanged.
        assertEquals(height + 80, text.getHeight2());
        assertEquals(width, text.getWidth());
    }

    @Test
    public void aDragWithTheTextToolMakesNoBoxAndNoInkButATapMakesABox() throws Exception {
        app = new AppDriver();
        app.click(R.id.toolTextButton);
        app.touch(MotionEvent.ACTION_DOWN, 60, 400, 500);
        // Each move goes 40 pixels along y 400, 200 in all, so the gesture is clearly a drag and
        // not a tap.
        for (int i = 1; i <= 5; i++) app.touch(MotionEvent.ACTION_MOVE, 60 + 40 * i, 400, 20);
        app.touch(MotionEvent.ACTION_UP, 260, 400, 20);
        app.settle();
        // Nothing at all is added: no box and no ink stroke.
        assertTrue(app.editor().getShapes().isEmpty());
        tap(160, 150);
        assertEquals(1, app.editor().getShapes().size());
        // Exactly one shape exists and it is a TextShape, so the tap alone made the box.
        assertEquals(1, shapes(TextShape.class).size());
    }

    /** The size bar grows the box; More, Copy then gives a copy of that size. */
    @Test
    public void aCopyOfAResizedBoxKeepsItsSize() throws Exception {
        app = new AppDriver();
        app.click(R.id.toolTextButton);
        TextShape text = type(160, 250, "Hello").state;
        // A second click on the text tool, with the box focused, opens the font panel so that the
        // size bar is available.
        app.click(R.id.toolTextButton);
        ((SeekBar) app.activity.findViewById(R.id.textSizeSeekBar)).setProgress(10);
        app.settle();
        app.click(R.id.toolPenButton);
        app.hold(160, 250, 900);
        app.touch(MotionEvent.ACTION_UP, 160, 250, 20);
        app.settle();
        app.clickLabel("More");
        app.clickLabel("Copy");
        // The copy is read from the overlay's primary shape, which is where More and then Copy
        // leave it.
        TextShape copy = (TextShape) app.editor().getOverlay().getPrimaryShape();
        assertNotSame(text, copy);
        // The copy is compared with the resized box, so a copy made at the default size would
        // differ.
        assertEquals(text.getWidth(), copy.getWidth());
        assertEquals(text.getHeight2(), copy.getHeight2());
    }

    // ---- insert panel ----------------------------------------------------------------------------------------

    private View strip() {
        return app.activity.findViewById(R.id.object_panel);
    }

    /** The strip's cells are a quarter of the panel's smaller side. */
    private float cell() {
        // For example, a 480 x 320 panel gives cells of 80.
        return Math.min(strip().getWidth(), strip().getHeight()) / 4f;
    }

    /** The strip's top: a cell and an 11sp label line above the panel's bottom. */
    private float baseline() {
        // For example, a height of 320, a cell of 80 and a scaledDensity of 2 give 320 - 80 - 22 =
        // 218; callers add half a cell to aim at the middle of the tiles.
        return strip().getHeight() - cell() - 11 * app.activity.getResources().getDisplayMetrics().scaledDensity;
    }

    /** The delete mark's middle: the 48dp mark sits 5dp in from the right and above the strip. */
    private float[] deleteMark() {
        // At a density of 2, (5 + 24) * 2 = 58 pixels in from the right edge and up from the
        // strip's top.
        float inset = (5 + 24) * app.activity.getResources().getDisplayMetrics().density;
        return new float[] {strip().getWidth() - inset, baseline() - inset};
    }

    /** Draws frames until the strip's shapes have loaded and show. */
    private void loadStrip() throws InterruptedException {
        // The number of rounds is fixed at three; the test does not check whether the tiles have
        // loaded.
        for (int i = 0; i < 3; i++) {
            frame();
            app.settle();
        }
    }

    /** A finger drags from (x0,y0) to (x1,y1) in window coordinates, the window drawn after each move. */
    private void drag(float x0, float y0, float x1, float y1) throws InterruptedException {
        app.touchWindow(MotionEvent.ACTION_DOWN, x0, y0, 500);
        for (int i = 1; i <= 5; i++) {
            // Each move covers a fifth of the way, so going from 0 to 100 gives 20, 40, 60, 80 and
            // 100; a frame after each move draws the drag as a device would.
            app.touchWindow(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 20);
            frame();
        }
        app.touchWindow(MotionEvent.ACTION_UP, x1, y1, 20);
        app.settle();
        frame();
    }

    /** Removes every saved shape: the storage folder outlives a test. */
    private static void clearSavedShapes() {
        File[] saved = new File(StoragePaths.svgShapesDirectory).listFiles();
        // listFiles gives null when the folder does not exist, and the loop condition covers that
        // case.
        for (int i = 0; saved != null && i < saved.length; i++) saved[i].delete();
    }

    private File saveShape(String name, String asset) throws Exception {
        // Copies a bundled asset from Shapes/ into the saved-shapes folder under a new name,
        // creating the folder first; both streams close even when the copy fails.
        File file = new File(StoragePaths.svgShapesDirectory, name);
        file.getParentFile().mkdirs();
        try (InputStream in = app.activity.getAssets().open("Shapes/" + asset); FileOutputStream out = new FileOutputStream(file)) {
            out.write(in.readAllBytes());
        }
        return file;
    }

    @Test
    public void aShapeDraggedOutOfTheStripLandsWhereDroppedAndUndoesAndASavedOneDroppedOnTheDeleteMarkLosesItsFile() throws Exception {
        // Clearing first leaves only the bundled shapes in the strip, so the tile positions below
        // hold.
        clearSavedShapes();
        app = new AppDriver();
        app.click(R.id.toolInsertButton);
        loadStrip();
        // strip is the y of the tiles' centres; for example, a baseline of 218 and a cell of 80
        // give 258, and tile n is centred at x = (n - 0.5) * cell.
        float cell = cell(), strip = baseline() + cell / 2;
        // The third bundled shape, the square (100 x 100), dropped at (160, 200).
        drag(2.5f * cell, strip, 160, 200);
        // The square is the only shape on the page at this point.
        BaseShape square = (BaseShape) app.editor().getShapes().peekFirst();
        Rect bounds = square.getBounds();
        // It is centred on the drop point within one pixel and keeps its natural width of 100.
        assertEquals(160, bounds.centerX(), 1);
        assertEquals(200, bounds.centerY(), 1);
        assertEquals(100, bounds.width(), 1);
        // After the drag, a plain tap on another tile inserts nothing.
        int count = app.editor().getShapes().size();
        // A down and an up with no move on the second tile.
        app.touchWindow(MotionEvent.ACTION_DOWN, 1.5f * cell, strip, 500);
        app.touchWindow(MotionEvent.ACTION_UP, 1.5f * cell, strip, 20);
        app.settle();
        assertEquals(count, app.editor().getShapes().size());
        app.click(R.id.toolExtraButton);
        app.settle();
        // The tool bar's undo removes the dropped square and leaves the page empty.
        assertTrue(app.editor().getShapes().isEmpty());

        // Undo closed the strip; the insert button opens it again. A shape saved since it first opened shows after
        // Reload, fifth: the strip scrolls by a cell to reach it.
        File saved = saveShape("mine.psim", "triangle.psim");
        app.click(R.id.toolInsertButton);
        assertTrue(strip().isShown());
        app.click(R.id.q_insert_refresh);
        loadStrip();
        // This drag moves from the third tile to the second, which scrolls the strip by one cell.
        drag(2.5f * cell, strip, 1.5f * cell, strip);
        // After the scroll, the saved shape sits at 3.5 cells; dropping it on the mark deletes its
        // file and inserts nothing.
        drag(3.5f * cell, strip, deleteMark()[0], deleteMark()[1]);
        assertFalse(saved.exists());
        assertTrue(app.editor().getShapes().isEmpty());
    }


    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void theCameraAndTheGalleryBringImagesAndACancelOrNoGalleryBringsNothing() throws Exception {
        app = new AppDriver();
        app.click(R.id.toolInsertButton);
        loadStrip();
        // Taking that request out of the queue leaves the camera request as the next one.
        shadowOf(app.activity).getNextStartedActivityForResult(); // the storage permission asked at start
        // The camera writes its photo to the file the intent names; its result puts the photo on the page, but a
        // cancelled one does not.
        app.click(R.id.q_insert_photo);
        IntentForResult camera = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera's result comes back under this request code, and the value is asserted as it
        // stands.
        assertEquals(11111, camera.requestCode);
        // A 200 x 100 PNG is written to the path named by the intent's EXTRA_OUTPUT Uri, as a
        // camera app would write it.
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(photo.getPath())) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(app.activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        app.settle();
        // A cancelled result is ignored even though the photo file already exists.
        assertTrue(app.editor().getShapes().isEmpty());
        shadowOf(app.activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The image may load later, so settle is tried up to 20 times until an ImageItem appears.
        for (int i = 0; i < 20 && shapes(ImageItem.class).isEmpty(); i++) app.settle();
        assertEquals(1, shapes(ImageItem.class).size());
        // The inserted image keeps the photo's width of 200.
        assertEquals(200, shapes(ImageItem.class).get(0).getBounds().width());

        // Without a gallery on the device Gallery asks nothing; with one, it asks for an image through a chooser
        // and the Uri that comes back is loaded.
        app.click(R.id.q_insert_pick);
        // With no activity to handle the pick, nothing is started.
        assertNull(shadowOf(app.activity).getNextStartedActivityForResult());
        ComponentName gallery = new ComponentName("org.gallery", "org.gallery.Pick");
        shadowOf(app.activity.getPackageManager()).addActivityIfNotPresent(gallery);
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(app.activity.getPackageManager()).addIntentFilterForActivity(gallery, filter);
        app.click(R.id.q_insert_pick);
        IntentForResult pick = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(22222, pick.requestCode);
        // The intent that was started is a chooser, and the real request sits in EXTRA_INTENT.
        Intent asked = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        assertEquals("image/*", asked.getType());
        shadowOf(app.activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(AppDriver.galleryImage(120, 60)));
        for (int i = 0; i < 20 && shapes(ImageItem.class).size() < 2; i++) app.settle();
        assertEquals(2, shapes(ImageItem.class).size());
        // The gallery image is second in the list, after the photo, and keeps its width of 120.
        assertEquals(120, shapes(ImageItem.class).get(1).getBounds().width());
    }

    @Test
    public void aTapReusesTheEmptyBoxSelectsANearOneCentresInAClosedShapeAndFollowsALine() throws Exception {
        app = new AppDriver();
        // A closed loop around the rectangle from (100, 150) to (220, 270), ending at (100, 152),
        // two pixels from where it began.
        app.stroke(100, 150, 160, 150, 220, 150, 220, 210, 220, 270, 160, 270, 100, 270, 100, 210, 100, 152);
        app.awaitShape();
        // A straight line that drops 16 in y for every 48 in x, from (40, 330) to (280, 410).
        app.stroke(40, 330, 88, 346, 136, 362, 184, 378, 232, 394, 280, 410);
        // This waits for the loop to become a PolygonShape, and get(0) below relies on it having
        // done so.
        for (int i = 0; i < 20 && shapes(PolygonShape.class).isEmpty(); i++) app.settle();
        app.settle();
        BaseShape area = shapes(PolygonShape.class).get(0);
        app.click(R.id.toolTextButton);

        // An empty box moves to the next tap instead of a second one being made; a box with text is selected by a
        // tap beside it.
        tap(40, 100);
        TextShape box = ((EditorView) focus()).state;
        EditorView editor = type(280, 120, "Hi");
        // The empty box made by the tap at (40, 100) is the one that moves to (280, 120) and takes
        // the text; no second box is made.
        assertSame(box, editor.state);
        // A tap 5 pixels right of the box's edge still selects that box.
        tap(box.getBounds().right + 5, box.getBounds().centerY());
        assertSame(editor, focus());
        assertEquals(1, shapes(TextShape.class).size());

        // Inside a closed shape the new box takes the shape's bounds.
        tap(165, 215);
        TextShape inside = ((EditorView) focus()).state;
        // The rectangle spans roughly 100 to 220 by 150 to 270, so the box is about 120 wide and
        // centred near (160, 210).
        assertEquals(area.getBounds().width(), inside.getWidth(), 1);
        assertEquals(area.getBounds().exactCenterX(), inside.getCenterX(), 1);
        assertEquals(area.getBounds().exactCenterY(), inside.getCenterY(), 1);

        // Beside a long line the box turns to the line's angle.
        type(165, 215, "Box");
        // (160, 342) lies 28 above the line, which passes through (160, 370).
        tap(160, 342);
        TextShape along = ((EditorView) focus()).state;
        // atan2(16, 48) is about 18.4 degrees, the line's slope; the editor's rotation must match
        // it within half a degree.
        assertEquals(Math.toDegrees(Math.atan2(16, 48)), along.getEditText().getRotation(), 0.5);
    }

    @Test
    public void fontsInTheUsersFontFolderAreFamiliesNamedByTheirFilesAndSetTheBoxTypeface() throws Exception {
        // Family before the last dash, style after it, Regular without one; folders inside are searched too.
        byte[] ttf;
        // Any real TTF serves here: the bundled mono face is copied under two names.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("fonts/DejaVuSansMono/DejaVuSansMono-Regular.ttf")) {
            ttf = in.readAllBytes();
        }
        File folder = new File(StoragePaths.fontDirectory, "more");
        folder.mkdirs();
        // Mono-Bold.ttf in a subfolder and Mono.ttf at the top make one family, "mono", with the
        // faces Bold and Regular.
        try (FileOutputStream out = new FileOutputStream(new File(folder, "Mono-Bold.ttf"))) {
            out.write(ttf);
        }
        try (FileOutputStream out = new FileOutputStream(new File(StoragePaths.fontDirectory, "Mono.ttf"))) {
            out.write(ttf);
        }
        app = new AppDriver();
        app.click(R.id.toolTextButton);
        EditorView box = type(160, 150, "Hello");
        app.click(R.id.toolTextButton);
        Spinner family = app.activity.findViewById(R.id.fontSpinner);
        Spinner face = app.activity.findViewById(R.id.fontFaceSpinner);
        family.setSelection(indexOf(family, "mono", true));
        app.settle();
        // Exactly two faces are listed, Bold and Regular.
        assertEquals(2, face.getAdapter().getCount());
        face.setSelection(indexOf(face, "Bold", false));
        app.settle();
        FontItem bold = box.state.getStyle().getFillPattern();
        assertEquals("Mono-Bold", bold.getName());
        // Not the default typeface, so the file was actually loaded.
        assertNotSame(Typeface.DEFAULT, box.getTypeface());
        assertSame(bold.loadTypeface(app.activity), box.getTypeface());
        // The files are removed because the font folder outlives the test.
        new File(folder, "Mono-Bold.ttf").delete();
        new File(StoragePaths.fontDirectory, "Mono.ttf").delete();
    }

    @Test
    public void aBundledShapeIsNotDeletedByTheMarkAndASavedFileThatDoesNotParseCannotBeDragged() throws Exception {
        clearSavedShapes();
        app = new AppDriver();
        File bad = new File(StoragePaths.svgShapesDirectory, "bad.psim");
        bad.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(bad)) {
            // Cut-off SVG that the reader cannot turn into a shape.
            out.write("<svg><g>not a shape".getBytes());
        }
        app.click(R.id.toolInsertButton);
        loadStrip();
        // The unreadable file is the fifth, empty tile, reached by scrolling the strip a cell: it drags nothing.
        float cell = cell(), strip = baseline() + cell / 2;
        drag(2.5f * cell, strip, 1.5f * cell, strip);
        drag(3.5f * cell, strip, 160, 200);
        assertTrue(app.editor().getShapes().isEmpty());
        // The failed drag does not delete the unparsable file.
        assertTrue(bad.exists());

        // The square, now second on the scrolled strip, dropped on the mark stays listed and is not inserted.
        drag(1.5f * cell, strip, deleteMark()[0], deleteMark()[1]);
        assertTrue(app.editor().getShapes().isEmpty());
        drag(1.5f * cell, strip, 160, 200);
        // The square still drags in after its drop on the mark and arrives 100 wide.
        assertEquals(100, ((BaseShape) app.editor().getShapes().peekFirst()).getBounds().width(), 1);
        // Cleared again so that later tests do not see the bad file.
        clearSavedShapes();
    }
}
