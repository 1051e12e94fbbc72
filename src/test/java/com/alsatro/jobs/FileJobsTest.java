package com.alsatro.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsatro.AppDriver;
import com.alsatro.R;
import com.alsatro.file.FileLoaderActivity;

import app.storage.StoragePaths;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileJobsTest {

    @Before
    public void grant() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static File save(AppDriver d, String name) throws Exception {
        d.click(R.id.toolMenuButton);
        d.click(R.id.newButton);
        DialogFragment f = (DialogFragment) d.activity.g().findFragmentByTag("file create");
        AlertDialog dialog = (AlertDialog) f.getDialog();
        ((EditText) dialog.findViewById(R.id.name_edit_text)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d.idle();
        File file = new File(StoragePaths.svgFilesDirectory, name + ".psim");
        for (int i = 0; i < 50 && file.length() == 0; i++) d.settle();
        d.settle();
        return file;
    }

    private static void touch(View v, int action, long down, long t) {
        MotionEvent e = MotionEvent.obtain(down, t, action, 5, 5, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void badFiles() throws Exception {
        AppDriver d = new AppDriver();
        d.stroke(40, 60, 100, 80, 160, 100, 220, 120);
        assertNotNull(d.awaitShape());
        File bad = new File(StoragePaths.svgFilesDirectory, "bad.psim");
        java.nio.file.Files.write(bad.toPath(), "<svg><line x1=".getBytes());
        Intent data = new Intent().putExtra("filePath", bad.getAbsolutePath());
        d.click(R.id.toolMenuButton);
        d.click(R.id.openButton);
        shadowOf(d.activity).receiveResult(shadowOf(d.activity).getNextStartedActivity(), Activity.RESULT_OK, data);
        d.settle(); d.settle();
        System.out.println("HINT " + ((TextView) d.activity.findViewById(R.id.hint_text)).getText());
        System.out.println("BAD SHAPES " + d.editor().getShapes() + " title " + d.editor().getPage().getTitle());
        data = new Intent().putExtra("filePath", new File(StoragePaths.svgFilesDirectory, "none.psim").getAbsolutePath());
        d.click(R.id.toolMenuButton);
        d.click(R.id.openButton);
        shadowOf(d.activity).receiveResult(shadowOf(d.activity).getNextStartedActivity(), Activity.RESULT_OK, data);
        d.settle(); d.settle();
        System.out.println("MISSING SHAPES " + d.editor().getShapes() + " title " + d.editor().getPage().getTitle());
        d.stroke(40, 200, 100, 220, 160, 240, 220, 260);
        d.settle(); d.settle();d.settle(); d.settle();
        System.out.println("AFTER SHAPES " + d.editor().getShapes());
    }

    @Test
    public void open() throws Exception {
        AppDriver d = new AppDriver();
        d.stroke(40, 60, 100, 80, 160, 100, 220, 120);
        assertNotNull(d.awaitShape());
        System.out.println("SHAPES " + d.editor().getShapes());
        save(d, "alpha");
        d.click(R.id.deleteButton);
        save(d, "beta");
        System.out.println("FILES " + java.util.Arrays.toString(new File(StoragePaths.svgFilesDirectory).list()));
        d.click(R.id.toolMenuButton);
        d.click(R.id.openButton);
        ShadowActivity.IntentForResult started = shadowOf(d.activity).getNextStartedActivityForResult();
        System.out.println("STARTED " + started.intent + " " + started.requestCode);
        FileLoaderActivity loader = Robolectric.buildActivity(FileLoaderActivity.class, started.intent).setup().get();
        RecyclerView list = loader.findViewById(R.id.paper_list_view);
        for (int i = 0; i < 20; i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
        System.out.println("COUNT " + ((TextView) loader.findViewById(R.id.totalPaperTextView)).getText() + " " + list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            ImageView img = list.getChildAt(i).findViewById(R.id.thumbnail);
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            System.out.println("ROW " + title.getText() + " " + img.getDrawable());
        }
        ((EditText) loader.findViewById(R.id.searchTextBox)).setText("bet");
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("FILTER " + list.getAdapter().getItemCount() + " " + list.getChildCount());
        ((EditText) loader.findViewById(R.id.searchTextBox)).setText("");
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 20; i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
        View row = list.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        touch(row, MotionEvent.ACTION_DOWN, t, t);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        touch(row, MotionEvent.ACTION_UP, t, SystemClock.uptimeMillis());
        System.out.println("DELETE VIS " + loader.findViewById(R.id.deleteLayout).getVisibility());
        View details = row.findViewWithTag("details");
        System.out.println("DETAILS VIS " + details.getVisibility());
        details.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("ZOOM VIS " + loader.findViewById(R.id.paperList).getVisibility() + " " + ((ImageView) loader.findViewById(R.id.full_screen_image_view)).getDrawable());
        loader.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        System.out.println("ZOOM VIS after " + loader.findViewById(R.id.paperList).getVisibility() + " finishing " + loader.isFinishing());
        loader.findViewById(R.id.deleteLayout).performClick();
        android.app.AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("CONFIRM " + confirm);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("AFTER DELETE FILES " + java.util.Arrays.toString(new File(StoragePaths.svgFilesDirectory).list()) + " adapter " + list.getAdapter().getItemCount());
        for (int i = 0; i < 20; i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
        row = list.getChildAt(0);
        t = SystemClock.uptimeMillis();
        touch(row, MotionEvent.ACTION_DOWN, t, t);
        touch(row, MotionEvent.ACTION_UP, t, t + 50);
        System.out.println("FINISH " + loader.isFinishing() + " " + shadowOf(loader).getResultCode() + " " + shadowOf(loader).getResultIntent());
        d.click(R.id.deleteButton);
        shadowOf(d.activity).receiveResult(started.intent, shadowOf(loader).getResultCode(), shadowOf(loader).getResultIntent());
        d.settle(); d.settle();
        System.out.println("SHAPES " + d.editor().getShapes() + " title " + d.editor().getPage().getTitle());
    }
}
