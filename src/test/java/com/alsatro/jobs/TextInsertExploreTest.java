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
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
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
import app.image.ImageItem;
import app.shape.BaseShape;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The text tool (boxes, typing and its undo steps, the font panel, remove, resizing by the border handles) and the
 * insert panel (the shape strip, saved shapes, the camera and the gallery), driven in the started app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextInsertExploreTest {

    private AppDriver app;

    /** The focused view, as the activity reports it on a device (Robolectric only reports one it was given). */
    private View focus() {
        View view = app.activity.getWindow().getDecorView().findFocus();
        shadowOf(app.activity).setCurrentFocus(view);
        return view;
    }

    private void tap(float x, float y) throws InterruptedException {
        app.touch(MotionEvent.ACTION_DOWN, x, y, 500);
        app.touch(MotionEvent.ACTION_UP, x, y, 50);
        app.settle();
    }

    /** A tap with the text tool, then the soft keyboard types into the box it focused. */
    private EditorView type(float x, float y, String text) throws InterruptedException {
        tap(x, y);
        EditorView box = (EditorView) focus();
        box.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
        app.settle();
        return box;
    }

    /** One frame of the window, as the device draws it after the views changed. */
    private Bitmap frame() {
        View window = app.activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static int darkPixels(Bitmap bitmap, Rect area) {
        int count = 0;
        for (int x = Math.max(0, area.left); x < Math.min(bitmap.getWidth(), area.right); x++) {
            for (int y = Math.max(0, area.top); y < Math.min(bitmap.getHeight(), area.bottom); y++) {
                if (Color.red(bitmap.getPixel(x, y)) < 100 && Color.alpha(bitmap.getPixel(x, y)) > 200) count++;
            }
        }
        return count;
    }

    private List<BaseShape> shapes(Class<?> type) {
        List<BaseShape> found = new ArrayList<BaseShape>();
        for (Object shape : app.editor().getShapes()) if (type.isInstance(shape)) found.add((BaseShape) shape);
        return found;
    }

    private static int indexOf(Spinner spinner, String name, boolean family) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            FontItem font = (FontItem) spinner.getAdapter().getItem(i);
            if (name.equals(family ? font.getFamily().getName() : font.getStyle())) return i;
        }
        throw new AssertionError("no font " + name);
    }


    @Test
    public void explore() throws Exception {
        File dir = new File(StoragePaths.fontDirectory, "more");
        dir.mkdirs();
        byte[] ttf;
        try (InputStream in = org.robolectric.RuntimeEnvironment.getApplication().getAssets().open("fonts/DejaVuSansMono/DejaVuSansMono-Regular.ttf")) { ttf = in.readAllBytes(); }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "Mono-Bold.ttf"))) { out.write(ttf); }
        try (FileOutputStream out = new FileOutputStream(new File(StoragePaths.fontDirectory, "Mono.ttf"))) { out.write(ttf); }
        app = new AppDriver();
        app.click(R.id.toolTextButton);
        EditorView box = type(160, 150, "Hello");
        app.click(R.id.toolTextButton);
        Spinner family = app.activity.findViewById(R.id.fontSpinner);
        Spinner face = app.activity.findViewById(R.id.fontFaceSpinner);
        for (int i = 0; i < family.getAdapter().getCount(); i++) System.out.println("fam " + ((FontItem) family.getAdapter().getItem(i)).getFamily().getName());
        family.setSelection(indexOf(family, "mono", true));
        app.settle();
        for (int i = 0; i < face.getAdapter().getCount(); i++) System.out.println("face " + ((FontItem) face.getAdapter().getItem(i)).getStyle() + " " + ((FontItem) face.getAdapter().getItem(i)).getName());
        FontItem f = box.state.getStyle().getFillPattern();
        System.out.println("font " + f.getName() + " tf " + box.getTypeface() + " def " + android.graphics.Typeface.DEFAULT + " same " + (box.getTypeface() == f.loadTypeface(app.activity)));
    }
}
