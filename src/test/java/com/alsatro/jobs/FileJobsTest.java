/*
 * Drives file work end to end through AppDriver under Robolectric: saving papers, the open screen,
 * sharing exports, auto-save and restore, and the quit dialog. Before each test, storage
 * permission is granted and the papers folder is emptied. Save times and the editors' auto-save
 * timers live on across tests, so each test first moves the clock a day ahead and afterwards
 * clears every editor it started. Helpers open dialogs from the tool menu, then wait through
 * settle and idle for background writes and queued events to finish before checking the files.
 */
package com.alsatro.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alsatro.AppDriver;
import com.alsatro.R;
import com.alsatro.Workspace;
import com.alsatro.file.FileLoaderActivity;

import app.events.Event;
import app.events.EventManager;
import app.export.FileUtil;
import app.image.ImageItem;
import app.handlers.ContactBase;
import app.handlers.FileSaveListener;
import app.shape.LineShape;
import app.shape.StrokeStyle;
import app.storage.StoragePaths;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Save, open, share and export, auto-save and the quit guard, each driven from the started editor.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileJobsTest {

    /**
     * The folder that papers are saved into and that the open screen lists.
     */
    private static final File PAPERS = new File(StoragePaths.svgFilesDirectory);
    /**
     * The file that pause and the timer auto-save into, and that the next start restores from.
     */
    private static final File AUTO_SAVE = new File(StoragePaths.tempsDirectory, "auto_save_svg.psim");

    /**
     * Every editor a test starts, so the After step can clear each one of them.
     */
    private final List<AppDriver> started = new ArrayList<>();

    @Before
    public void newProcessWithStorageGranted() throws Exception {
        AppDriver.noLastSession();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The storage paths and save times are static, and the auto-save timers of earlier tests' editors still
        // run: the clock goes past all their shapes, so none of them counts as newer than the last save.
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        FileSaveListener.lastSaveTime = FileSaveListener.lastAutoSaveTime = SystemClock.elapsedRealtime();
        FileUtil.deleteRecursively(PAPERS, false);
    }

    @After
    public void noTimerOfThisTestSavesLater() {
        // The timers outlive the editors: emptied, they have nothing to save into a later test's start, and
        // until the next auto-save no timer finds a shape newer than the last one.
        for (AppDriver app : started) app.click(R.id.deleteButton);
        FileSaveListener.lastSaveTime = 0;
        FileSaveListener.lastAutoSaveTime = Long.MAX_VALUE;
    }

    private AppDriver start() {
        AppDriver app = new AppDriver();
        started.add(app);
        return app;
    }

    private AppDriver startAndDraw() throws Exception {
        AppDriver app = start();
        // The second before the stroke puts the shape after the save times set in the Before step.
        // The second after it lets a later save count as newer than the stroke.
        later(app);
        app.stroke(40, 60, 100, 80, 160, 100, 220, 120);
        assertNotNull(app.awaitShape());
        later(app);
        return app;
    }

    /** Time moves on (the save times compare with it) without running the hints' timers. */
    private static void later(AppDriver app) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        app.idle();
    }

    /** Waits until the file's background write is done: it has a size that stays. */
    private static File await(AppDriver app, File file) throws Exception {
        long size = -1;
        // The loop stops once two reads in a row agree on a size that isn't zero, or after 30
        // rounds. Sizes 0, 512, 512 stop after the third read; the first pass always runs because
        // size starts at -1.
        for (int i = 0; i < 30 && (file.length() == 0 || file.length() != size); i++) {
            size = file.length();
            app.settle();
        }
        return file;
    }

    private static AlertDialog menuDialog(AppDriver app, int button, String tag) {
        app.click(R.id.toolMenuButton);
        app.click(button);
        return (AlertDialog) ((DialogFragment) app.activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static File save(AppDriver app, String name, boolean png) throws Exception {
        // Opens the save dialog from the menu's new button, fills in the name and sets the PNG box
        // from png. The returned file may not be written yet, so callers pass it to await.
        AlertDialog dialog = menuDialog(app, R.id.newButton, "file create");
        ((EditText) dialog.findViewById(R.id.name_edit_text)).setText(name);
        ((CheckBox) dialog.findViewById(R.id.cb_save_png)).setChecked(png);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        return new File(PAPERS, name + ".psim");
    }

    private static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    private static void open(AppDriver app, Intent request, int result, Intent data) throws Exception {
        // The loader's result is handed to the editor as if it came back from the started
        // activity. The second settle lets work queued during the first one run too.
        shadowOf(app.activity).receiveResult(request, result, data);
        app.settle();
        app.settle();
    }

    @Test
    public void saveWritesTheNamedPaperWithAGalleryCopyAndABlankNameWritesNothing() throws Exception {
        AppDriver app = startAndDraw();
        // A stroke made fully transparent keeps its colour, written apart from its opacity.
        ((StrokeStyle) app.awaitShape().getStyle()).setStrokeAlpha(0);
        String svg = text(await(app, save(app, "paper1", true)));
        assertTrue(svg.startsWith("<svg") && svg.contains("<thumbnail") && svg.contains("<line"));
        assertTrue(svg.contains("stroke=\"#000000\"") && svg.contains("stroke-opacity=\"0.0\""));
        assertEquals("paper1", app.editor().getPage().getTitle());
        // With the PNG box checked, the gallery gets an insert named after the paper, without the
        // .psim ending.
        assertEquals("paper1", shadowOf(app.activity.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));

        // The dialog starts with the page's name; a blank name saves no file and leaves no "Saving" dialog up.
        AlertDialog dialog = menuDialog(app, R.id.newButton, "file create");
        EditText name = dialog.findViewById(R.id.name_edit_text);
        assertEquals("paper1", name.getText().toString());
        name.setText(" ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        // Still only paper1: the blank name wrote nothing.
        assertEquals(1, PAPERS.list().length);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void openListsSearchesDeletesPreviewsAndLoadsThePaperTapped() throws Exception {
        AppDriver app = startAndDraw();
        await(app, save(app, "alpha", false));
        app.click(R.id.deleteButton);
        await(app, save(app, "beta", false));

        app.click(R.id.toolMenuButton);
        app.click(R.id.openButton);
        ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
        // 1234 is the request code the editor starts the loader with. The same intent later
        // carries the loader's result back.
        assertEquals(1234, started.requestCode);
        // The loader is built from the started intent, as the system would build it.
        FileLoaderActivity loader = Robolectric.buildActivity(FileLoaderActivity.class, started.intent).setup().get();
        assertEquals("Total 2 Papers.", ((TextView) loader.findViewById(R.id.totalPaperTextView)).getText().toString());
        RecyclerView list = loader.findViewById(R.id.paper_list_view);
        // Settling lets the thumbnails load before the first row is checked.
        app.settle();
        View row = list.getChildAt(0);
        assertNotNull(((ImageView) row.findViewById(R.id.thumbnail)).getDrawable());

        EditText search = loader.findViewById(R.id.searchTextBox);
        search.setText("alp");
        // The search is case-sensitive: "alp" finds alpha, while "Alp" finds nothing.
        assertEquals(1, list.getAdapter().getItemCount());
        search.setText("Alp");
        assertEquals(0, list.getAdapter().getItemCount());
        search.setText("");
        app.settle();

        // Long-press: the row is selected; its details icon zooms the preview, BACK closes it.
        row = list.getChildAt(0);
        // The order of the rows isn't assumed; the pressed row's title is read so its file can be
        // checked later.
        String pressed = ((TextView) row.findViewById(R.id.title)).getText().toString();
        longPress(app, row);
        View delete = loader.findViewById(R.id.deleteLayout);
        assertEquals(View.VISIBLE, delete.getVisibility());
        row.findViewWithTag("details").performClick();
        assertEquals(View.VISIBLE, loader.findViewById(R.id.paperList).getVisibility());
        assertNotNull(((ImageView) loader.findViewById(R.id.full_screen_image_view)).getDrawable());
        loader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // BACK closes only the preview. The loader itself stays open.
        later(app);
        assertEquals(View.GONE, loader.findViewById(R.id.paperList).getVisibility());
        assertFalse(loader.isFinishing());
        delete.performClick();
        // Confirms the delete in the alert it raises.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        assertFalse(new File(PAPERS, pressed + ".psim").exists());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Total 1 Papers.", ((TextView) loader.findViewById(R.id.totalPaperTextView)).getText().toString());
        app.settle();

        // A tap hands the paper back to the editor, which shows its shapes.
        row = list.getChildAt(0);
        String tapped = ((TextView) row.findViewById(R.id.title)).getText().toString();
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue(loader.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(loader).getResultCode());
        // The editor is cleared first, so the shapes counted after loading come from the paper
        // alone.
        app.click(R.id.deleteButton);
        open(app, started.intent, shadowOf(loader).getResultCode(), shadowOf(loader).getResultIntent());
        assertEquals(tapped + ".psim", app.editor().getPage().getTitle());
        // alpha was saved with the stroke on it, while beta was saved after the delete button had
        // cleared the drawing, so beta loads with no shapes.
        assertEquals(tapped.equals("alpha") ? 1 : 0, app.editor().getShapes().size());
    }

    /** A long press selects the row: its details icon shows. */
    private static void longPress(AppDriver app, View row) {
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        later(app);
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void theDetailsIconOfAPaperWithNoThumbnailPreviewsThePlaceholder() throws Exception {
        AppDriver app = start();
        // A cut-off SVG, from which no thumbnail can be read.
        Files.write(new File(PAPERS, "bad.psim").toPath(), "<svg><line x1=".getBytes());
        FileLoaderActivity loader = Robolectric.buildActivity(FileLoaderActivity.class).setup().get();
        app.settle();
        View row = ((RecyclerView) loader.findViewById(R.id.paper_list_view)).getChildAt(0);
        longPress(app, row);
        row.findViewWithTag("details").performClick();
        assertEquals(View.VISIBLE, loader.findViewById(R.id.paperList).getVisibility());
        ImageView preview = loader.findViewById(R.id.full_screen_image_view);
        // The preview still holds a bitmap, the placeholder, instead of staying empty.
        assertNotNull(((BitmapDrawable) preview.getDrawable()).getBitmap());
    }

    @Test
    public void aPaperThatFailsToParseOrIsMissingLeavesTheDrawingAsItWas() throws Exception {
        AppDriver app = startAndDraw();
        FileLoaderActivity loader = Robolectric.buildActivity(FileLoaderActivity.class).setup().get();
        // The folder is empty here because the Before step cleared it.
        assertEquals("No paper is created yet.", ((TextView) loader.findViewById(R.id.totalPaperTextView)).getText().toString());

        File bad = new File(PAPERS, "bad.psim");
        Files.write(bad.toPath(), "<svg><line x1=".getBytes());
        // Both an unparseable paper and a path with no file behind it take the same failure path.
        for (File file : new File[] {bad, new File(PAPERS, "gone.psim")}) {
            app.click(R.id.toolMenuButton);
            app.click(R.id.openButton);
            open(app, shadowOf(app.activity).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().putExtra("filePath", file.getAbsolutePath()));
            assertEquals("Failed to load file", app.hint());
            // After each failure the drawn stroke stays, and the page still has no title.
            assertEquals(1, app.editor().getShapes().size());
            assertNull(app.editor().getPage().getTitle());
        }
        // The event queue still runs: a new stroke is recognised.
        app.stroke(40, 200, 100, 220, 160, 240, 220, 260);
        // Recognition runs off the event queue, so up to 20 settles wait for the new line to
        // appear.
        for (int i = 0; i < 20 && !(app.editor().getShapes().getLast() instanceof LineShape); i++) app.settle();
        assertTrue(app.editor().getShapes().getLast() instanceof LineShape);
    }

    private static Intent share(AppDriver app, int option) throws Exception {
        AlertDialog dialog = menuDialog(app, R.id.saveButton, "export");
        ListView options = dialog.getListView();
        // option serves as both the clicked position and the id. The test below uses 0, 1 and 2
        // for JPG, PNG and SVG.
        options.performItemClick(options.getChildAt(option), option, option);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The export is written in the background. The chooser is polled for up to 30 settles, and
        // null means none came.
        for (int i = 0; i < 30; i++) {
            app.settle();
            Intent chooser = shadowOf(app.activity).getNextStartedActivity();
            if (chooser != null) {
                assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
                // The chooser wraps the SEND intent that carries the file.
                return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            }
        }
        return null;
    }

    private static File sent(AppDriver app, Intent send, String type) throws Exception {
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        // The stream's URI path is the written file, which is awaited before its content is read.
        return await(app, new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
    }

    private static Bitmap image(File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Test
    public void shareWritesAJpgOnThePaperATransparentPngAndAnSvgAndSendsEach() throws Exception {
        AppDriver app = startAndDraw();
        File jpg = sent(app, share(app, 0), "image/jpeg");
        assertTrue(jpg.getName().startsWith("IMG_") && jpg.getName().endsWith(".jpg"));
        // OR-ing with 0x0f0f0f ignores the low four bits of each colour channel to allow for
        // JPEG's small errors. 0xFFF8F9FA | 0x0F0F0F gives 0xFFFFFFFF, which is white; alpha must
        // still be 0xFF.
        assertEquals(Color.WHITE, image(jpg).getPixel(0, 0) | 0x0f0f0f);

        File png = sent(app, share(app, 1), "image/png");
        assertTrue(png.getName().endsWith(".png"));
        // The PNG leaves the paper out, so its corner pixel is fully transparent.
        assertEquals(Color.TRANSPARENT, image(png).getPixel(0, 0));

        File svg = sent(app, share(app, 2), "image/svg+xml");
        // The SVG takes its name from the folder it is written into.
        assertEquals("SVG_" + svg.getParentFile().getName() + ".svg", svg.getName());
        assertTrue(text(svg).contains("<line"));
    }

    @Test
    public void pauseAndTheTimerAutoSaveAndTheNextStartRestoresOnlyAReadablePage() throws Exception {
        AppDriver app = startAndDraw();
        // The timer's task saves only when a shape changed after the last auto-save.
        Constructor<?> task = Class.forName("com.alsatro.Workspace$AutoSaveTask").getDeclaredConstructor(Workspace.class);
        task.setAccessible(true);
        ((Runnable) task.newInstance(app.editor())).run();
        assertTrue(text(await(app, AUTO_SAVE)).contains("<line"));
        assertTrue(AUTO_SAVE.delete());
        ((Runnable) task.newInstance(app.editor())).run();
        app.settle();
        assertFalse(AUTO_SAVE.exists());

        // An image goes beside the page, into temps/images, and comes back with it.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 40 by 30 PNG is imported as an image shape beside the stroke.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        app.editor().addShape(app.activity.getController().getImporter().loadBytes(png.toByteArray()), false, false);
        // Pausing auto-saves the same way the timer does.
        app.lifecycle.pause();
        assertTrue(text(await(app, AUTO_SAVE)).contains("<line"));
        app.lifecycle.stop().destroy();
        // A new editor in the same process restores from the auto-save: the line and the image
        // both come back, and the temps folder is gone afterwards.
        app = start();
        assertEquals(2, app.editor().getShapes().size());
        Set<Class<?>> kinds = new HashSet<>();
        for (Object shape : app.editor().getShapes()) kinds.add(shape.getClass());
        assertEquals(new HashSet<>(Arrays.asList(LineShape.class, ImageItem.class)), kinds);
        assertFalse(new File(StoragePaths.tempsDirectory).exists());

        // A temps file that can't be read gives a new empty page, and is dropped.
        AUTO_SAVE.getParentFile().mkdirs();
        // A cut-off SVG that can't be parsed.
        Files.write(AUTO_SAVE.toPath(), "<svg><line".getBytes());
        app = start();
        assertTrue(app.editor().getShapes().isEmpty());
        assertNotNull(app.editor().getPage());
        assertFalse(AUTO_SAVE.exists());
    }

    private static void back(Object target, int... actions) {
        for (int action : actions) {
            // Each action is sent as a BACK key; DOWN followed by UP makes one press.
            KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
            if (target instanceof Activity) ((Activity) target).dispatchKeyEvent(key);
            else ((android.app.Dialog) target).dispatchKeyEvent(key);
        }
    }

    private static android.app.AlertDialog quitDialog(AppDriver app) {
        back(app.activity, KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP);
        app.idle();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Ready to quit?", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void backAsksBeforeQuittingWithUnsavedChangesAndClosesAtOnceWithout() throws Exception {
        AppDriver app = start();
        back(app.activity, KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP);
        // An untouched editor quits at once, with no dialog.
        assertTrue(app.activity.isFinishing());

        app = startAndDraw();
        android.app.AlertDialog dialog = quitDialog(app);
        // The negative button closes the dialog and keeps the editor open.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.idle();
        assertFalse(dialog.isShowing() || app.activity.isFinishing());

        // Saved under a generated name when the field is emptied.
        dialog = quitDialog(app);
        ((EditText) dialog.findViewById(R.id.file_save_holder)).setText("");
        // An empty name field saves under a generated name.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 20 && !app.activity.isFinishing(); i++) app.settle();
        assertTrue(app.activity.isFinishing());
        File saved = PAPERS.listFiles()[0];
        // The generated name is eight digits, an underscore and six digits, with an optional _n
        // suffix.
        assertTrue(saved.getName().matches("\\d{8}_\\d{6}(_\\d+)?\\.psim"));
        assertTrue(text(await(app, saved)).contains("<line"));

        // Discarding drops the auto-saved page too.
        app = startAndDraw();
        // Pause writes the auto-save, and resume keeps the editor running.
        app.lifecycle.pause().resume();
        await(app, AUTO_SAVE);
        // The neutral button discards: the editor quits, the auto-save goes, and only the earlier
        // paper stays.
        quitDialog(app).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        app.idle();
        assertTrue(app.activity.isFinishing());
        assertFalse(AUTO_SAVE.exists());
        assertEquals(1, PAPERS.list().length);

        // BACK inside the dialog cancels it, in a later dialog too.
        app = startAndDraw();
        android.app.AlertDialog first = quitDialog(app);
        // BACK inside the dialog cancels it without quitting.
        back(first, KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP);
        assertFalse(first.isShowing() || app.activity.isFinishing());
        // A second dialog answers BACK the same way.
        android.app.AlertDialog second = quitDialog(app);
        back(second, KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP);
        assertFalse(second.isShowing() || app.activity.isFinishing());
        assertEquals(1, PAPERS.list().length);
    }

    /** An event that holds the event thread until go opens; came opens when it starts. */
    private static Event waitingFor(CountDownLatch go, CountDownLatch came) {
        return new Event() {
            @Override
            public void dispatch(ContactBase handler) {
                // came opens first, so the test knows the event thread has entered this event.
                came.countDown();
                try {
                    // The wait gives up after ten seconds, so a go that never opens holds the
                    // thread only that long.
                    go.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // An interrupt is rethrown unchecked, with the InterruptedException as its
                    // cause.
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    @Test
    public void quitWithSaveBehindOtherEventsClosesOnlyOnceThePaperIsSaved() throws Exception {
        AppDriver app = startAndDraw();
        // The auto-save is made first, so its still being there shows the quit hasn't finished.
        app.lifecycle.pause().resume();
        await(app, AUTO_SAVE);
        EventManager events = app.activity.getController().getTaskQueue();
        CountDownLatch first = new CountDownLatch(1), second = new CountDownLatch(1), secondCame = new CountDownLatch(1);
        // The first event holds the queue, so everything the quit posts waits behind it.
        events.post(waitingFor(first, new CountDownLatch(1)));
        android.app.AlertDialog dialog = quitDialog(app);
        ((EditText) dialog.findViewById(R.id.file_save_holder)).setText("kept");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        // Another event waits behind the save, so the save, coming off the queue, goes behind it.
        events.post(waitingFor(second, secondCame));
        first.countDown();
        // Once the second event has started, the first one is done.
        assertTrue(secondCame.await(10, TimeUnit.SECONDS));
        app.idle();
        // While the second event holds the thread, the editor is not yet closing and the auto-save
        // is still there.
        assertFalse(app.activity.isFinishing());
        assertTrue(AUTO_SAVE.exists());

        second.countDown();
        // Once released, the rest of the queue runs; up to 20 settles wait for the activity to
        // finish.
        for (int i = 0; i < 20 && !app.activity.isFinishing(); i++) app.settle();
        assertTrue(app.activity.isFinishing());
        // The paper is saved under the name typed into the dialog.
        assertTrue(text(await(app, new File(PAPERS, "kept.psim"))).contains("<line"));
    }
}
