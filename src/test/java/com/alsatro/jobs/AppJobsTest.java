/*
 * Robolectric tests that run the app's jobs through AppDriver, calling settle or idle after each
 * step so that queued main-looper work finishes before the checks. A shared text URL becomes a web
 * shape that can be browsed and then swapped for a snapshot image. A shared image that arrives
 * through onNewIntent becomes an image shape scaled into the view. A send with no text, or with a
 * stream that cannot be read, adds nothing. The storage permission request made at start holds
 * back the new-file action until it is granted, an xlarge screen takes the tablet bar height, and
 * settings changed in the help screen reach the editor when it comes back.
 */
package com.alsatro.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.image.ImageItem;
import app.pelvara.PelvaRa;
import app.shape.BaseShape;
import app.undo.AddShapesAction;

import com.alsatro.AppDriver;
import com.alsatro.Page;
import com.alsatro.R;
import com.alsatro.Workspace;
import com.alsatro.ui.menu.SettingHowToActivity;

import dialogs.CreateFileDialog;
import dialogs.StoragePermissionDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The app's own jobs: shared content, the storage permission, orientation and tablet layout, help and settings,
 * the presentation server (in app.server.PresentationServerTest).
 */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    /**
     * Only the action and the MIME type are set; callers add EXTRA_TEXT or EXTRA_STREAM as the
     * payload.
     */
    private static Intent send(String type) {
        return new Intent(Intent.ACTION_SEND).setType(type);
    }


    /**
     * Matches with isInstance, so subclasses of type count too, and keeps the editor's list order.
     */
    private static List<BaseShape> shapes(AppDriver app, Class<?> type) {
        List<BaseShape> found = new ArrayList<BaseShape>();
        for (Object shape : app.editor().getShapes()) if (type.isInstance(shape)) found.add((BaseShape) shape);
        return found;
    }

    @Test
    public void aSharedUrlBecomesAWebShapeToBrowseAndSnapAndASharedImageAnImageShape() throws Exception {
        AppDriver app = new AppDriver(send("text/plain").putExtra(Intent.EXTRA_TEXT, "about:blank"));
        app.settle();
        Workspace editor = app.editor();
        // get(0) throws when no web shape was made, so an ignored share also fails here.
        PelvaRa web = (PelvaRa) shapes(app, PelvaRa.class).get(0);
        assertEquals(1, editor.getShapes().size());
        // The web shape's left edge sits at a quarter of the pad width, converted into page
        // coordinates, within half a pixel.
        assertEquals(editor.toPageX(app.activity.getPadView().getWidth() / 4), web.getX(), 0.5f);
        assertTrue(app.activity.getController().getUndoManager().peekUndo() instanceof AddShapesAction);
        // The WebView is the first child of viewPanel, the panel that is checked to be empty after
        // the snapshot.
        WebView page = (WebView) ((ViewGroup) app.activity.findViewById(R.id.viewPanel)).getChildAt(0);
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());

        // Long-press selects it; its menu's edit button reads Browse, and then touches on the shape reach the page.
        float x = editor.toScreenX(web.getX()) + 30, y = editor.toScreenY(web.getY()) + 40;
        // Held for 900 ms, which makes a long press, then lifted 20 ms later.
        app.hold(x, y, 900);
        app.touch(MotionEvent.ACTION_UP, x, y, 20);
        app.settle();
        List<MotionEvent> reached = new ArrayList<MotionEvent>();
        // Each event is copied with obtain, because the dispatched one can be recycled after the
        // listener returns.
        page.setOnTouchListener((view, event) -> reached.add(MotionEvent.obtain(event)));
        app.clickLabel("Browse");
        assertEquals(Workspace.EditMode.EditPoint, editor.getMode());
        app.touchWindow(MotionEvent.ACTION_DOWN, x, y, 500);
        assertEquals(1, reached.size());
        // The touch was 30 px inside the shape's left edge and reaches the page at x 30 within 1
        // px, so it arrives in the page's own coordinates.
        assertEquals(30, reached.get(0).getX(), 1);

        // The menu button, now Done, ends browsing; selected again, Snap Shot puts an image in the web shape's place.
        app.click(R.id.toolMenuButton);
        app.settle();
        app.hold(x, y, 900);
        app.touch(MotionEvent.ACTION_UP, x, y, 20);
        app.settle();
        app.clickLabel("Snap Shot");
        app.settle();
        assertTrue(shapes(app, PelvaRa.class).isEmpty());
        ImageItem snap = (ImageItem) shapes(app, ImageItem.class).get(0);
        // The bounds are compared with those of the web object that was removed, so the image
        // takes exactly its place.
        assertEquals(web.getBounds(), snap.getBounds());
        assertTrue(editor.getOverlay().getSelection().contains(snap));
        assertEquals(0, ((ViewGroup) app.activity.findViewById(R.id.viewPanel)).getChildCount());

        // An image shared while the app runs comes through onNewIntent.
        app.lifecycle.newIntent(send("image/png").putExtra(Intent.EXTRA_STREAM, AppDriver.galleryImage(1000, 800)));
        app.settle();
        assertEquals(2, shapes(app, ImageItem.class).size());
        // 1000x800 halves until it fits 3/4 of the 320x470 view: 125x100, at a quarter of the view.
        assertEquals(new Rect(80, 117, 205, 217), shapes(app, ImageItem.class).get(1).getBounds());
    }

    @Test
    public void aSendWithoutTextAddsNothingAndAnImageThatCannotBeReadIsReported() throws Exception {
        AppDriver app = new AppDriver(send("text/plain"));
        app.settle();
        assertTrue(app.editor().getShapes().isEmpty());
        // Nothing in this test provides content for this URI, so reading the stream fails and the
        // loading hint appears.
        app.lifecycle.newIntent(send("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://nowhere/1.jpg")));
        app.settle();
        assertTrue(app.editor().getShapes().isEmpty());
        assertEquals("Problem with loading file", app.hint());
    }

    @Test
    public void storageIsAskedAtStartARefusalIsExplainedAndAGrantRunsTheWaitingAction() {
        AppDriver app = new AppDriver();
        // The request code that answer() sends back with the result.
        assertEquals(8888, shadowOf(app.activity).getLastRequestedPermission().requestCode);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.activity.getRequestedOrientation());
        FragmentManager fragments = app.activity.getSupportFragmentManager();

        // Save waits for the answer, which comes while the system's dialog has the app paused.
        app.click(R.id.toolMenuButton);
        app.click(R.id.newButton);
        answer(app, PackageManager.PERMISSION_DENIED);
        // After a refusal the explaining dialog is shown under the tag export, and the create
        // dialog never opens.
        assertTrue(fragments.findFragmentByTag("export") instanceof StoragePermissionDialog);
        assertNull(fragments.findFragmentByTag("file create"));

        app.click(R.id.toolMenuButton);
        app.click(R.id.newButton);
        answer(app, PackageManager.PERMISSION_GRANTED);
        // After a grant the same menu path opens the create dialog.
        assertTrue(fragments.findFragmentByTag("file create") instanceof CreateFileDialog);
    }

    private static void answer(AppDriver app, int result) {
        // The result arrives first and the pause and resume follow it; idle then runs whatever
        // that posted to the main looper.
        app.activity.onRequestPermissionsResult(8888, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{result});
        app.lifecycle.pause().resume();
        app.idle();
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void aLargeScreenTakesTheTabletLayout() {
        AppDriver app = new AppDriver();
        // The bar's blocker view takes the tablet bar height only when the xlarge qualifier
        // selected the tablet layout.
        assertEquals(app.activity.getResources().getDimensionPixelSize(R.dimen.tool_bar_height_tablet),
                app.activity.findViewById(R.id.touch_blocker).getHeight());
    }

    // Help from the main menu opens the settings over the editor; the labels are clicked there, then back to the editor.
    private static void inSettings(AppDriver app, String... labels) throws Exception {
        app.click(R.id.toolMenuButton);
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.mainPop).getVisibility());
        app.click(R.id.helpButton);
        // Robolectric records the started intent instead of launching it, so the test builds the
        // settings activity itself from that intent.
        Intent help = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(SettingHowToActivity.class.getName(), help.getComponent().getClassName());
        // The editor is paused and stopped before the settings screen is set up, and it is
        // restarted only after that screen is destroyed, as when one activity covers another.
        app.lifecycle.pause().stop();
        ActivityController<SettingHowToActivity> settings = Robolectric.buildActivity(SettingHowToActivity.class, help).setup();
        // Each label is found by its text and clicked once, in the order given.
        for (String label : labels) AppDriver.labelled(settings.get().getWindow().getDecorView(), label).performClick();
        settings.pause().stop().destroy();
        // The editor comes back through restart, start and resume, and settle lets what that
        // queued finish before the checks.
        app.lifecycle.restart().start().resume();
        app.settle();
    }

    @Test
    public void helpOpensTheSettingsAndTheEditorReadsThemWhenItComesBack() throws Exception {
        AppDriver app = new AppDriver();
        View hintImage = app.activity.findViewById(R.id.hint_image);
        // The hint image shows on a first start.
        assertTrue(hintImage.getVisibility() != View.GONE);

        inSettings(app, "Horizontal", "Show tips for beginners", "New papers are 16:9 whiteboards");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.activity.getRequestedOrientation());
        assertEquals(View.GONE, hintImage.getVisibility());
        app.click(R.id.toolMenuButton);
        // Clearing the paper makes a new page, and that page follows the 16:9 setting.
        app.click(R.id.deleteButton);
        Page page = app.editor().getPage();
        assertEquals(16 / 9f, page.getWidth() / page.getHeight(), 0.01f);

        // "Show the hints again" shows them on the next return only, even with the tips off.
        inSettings(app, "Show the hints again");
        assertTrue(hintImage.getVisibility() != View.GONE);
        // The default here is true, so the check passes only if the key was written back as false
        // after the hints were shown.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app.activity).getBoolean("force_example", true));
    }
}
