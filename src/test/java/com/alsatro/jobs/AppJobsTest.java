package com.alsatro.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.image.ImageItem;
import app.pelvara.PelvaRa;
import app.shape.BaseShape;
import app.undo.AddShapesAction;

import com.alsatro.AppDriver;
import com.alsatro.R;
import com.alsatro.Workspace;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's own jobs: shared content, the storage permission, orientation and tablet layout, help and settings,
 * the presentation server (in app.server.PresentationServerTest).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppJobsTest {

    private static Intent send(String type) {
        return new Intent(Intent.ACTION_SEND).setType(type);
    }

    private static Uri png(int width, int height) throws Exception {
        File file = File.createTempFile("shared", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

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
        PelvaRa web = (PelvaRa) shapes(app, PelvaRa.class).get(0);
        assertEquals(1, editor.getShapes().size());
        assertEquals(editor.toPageX(app.activity.getPadView().getWidth() / 4), web.getX(), 0.5f);
        assertTrue(app.activity.getController().getUndoManager().peekUndo() instanceof AddShapesAction);
        WebView page = (WebView) ((ViewGroup) app.activity.findViewById(R.id.viewPanel)).getChildAt(0);
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());

        // Long-press selects it; its menu's edit button reads Browse, and then touches on the shape reach the page.
        float x = editor.toScreenX(web.getX()) + 30, y = editor.toScreenY(web.getY()) + 40;
        app.hold(x, y, 900);
        app.touch(MotionEvent.ACTION_UP, x, y, 20);
        app.settle();
        List<MotionEvent> reached = new ArrayList<MotionEvent>();
        page.setOnTouchListener((view, event) -> reached.add(MotionEvent.obtain(event)));
        app.clickLabel("Browse");
        assertEquals(Workspace.EditMode.EditPoint, editor.getMode());
        app.touchWindow(MotionEvent.ACTION_DOWN, x, y, 500);
        assertEquals(1, reached.size());
        assertEquals(30, reached.get(0).getX(), 1);

        // A tap on empty paper ends browsing; selected again, Snap Shot puts an image in the web shape's place.
        app.touch(MotionEvent.ACTION_DOWN, 20, 300, 500);
        app.touch(MotionEvent.ACTION_UP, 20, 300, 50);
        app.settle();
        System.out.println("mode " + editor.getMode() + " sel " + editor.getOverlay().getSelection());
        app.hold(x, y, 900);
        app.touch(MotionEvent.ACTION_UP, x, y, 20);
        app.settle();
        app.clickLabel("Snap Shot");
        app.settle();
        assertTrue(shapes(app, PelvaRa.class).isEmpty());
        ImageItem snap = (ImageItem) shapes(app, ImageItem.class).get(0);
        assertEquals(0, ((ViewGroup) app.activity.findViewById(R.id.viewPanel)).getChildCount());

        // An image shared while the app runs comes through onNewIntent.
        app.lifecycle.newIntent(send("image/png").putExtra(Intent.EXTRA_STREAM, png(40, 30)));
        app.settle();
        assertEquals(2, shapes(app, ImageItem.class).size());
    }
}
