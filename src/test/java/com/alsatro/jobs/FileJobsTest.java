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

    private static void back(AppDriver d) {
        d.activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        d.activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        d.idle();
    }

    @Test
    public void autosave() throws Exception {
        app.handlers.FileSaveListener.lastSaveTime = 0;
        app.handlers.FileSaveListener.lastAutoSaveTime = 0;
        AppDriver d = new AppDriver();
        d.stroke(40, 60, 100, 80, 160, 100, 220, 120);
        assertNotNull(d.awaitShape());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        d.lifecycle.pause();
        File temp = new File(StoragePaths.tempsDirectory, "auto_save_svg.psim");
        for (int i = 0; i < 20 && temp.length() == 0; i++) d.settle();
        System.out.println("TEMP " + temp.length());
        d.lifecycle.stop().destroy();
        AppDriver d2 = new AppDriver();
        d2.settle();
        System.out.println("RESTORED " + d2.editor().getShapes() + " temp exists " + temp.exists() + " " + new File(StoragePaths.tempsDirectory).exists());
        // timer task
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        d2.stroke(40, 200, 100, 220, 160, 240, 220, 260);
        d2.settle();
        Class<?> c = Class.forName("com.alsatro.Workspace$AutoSaveTask");
        java.lang.reflect.Constructor<?> k = c.getDeclaredConstructor(com.alsatro.Workspace.class);
        k.setAccessible(true);
        ((Runnable) k.newInstance(d2.editor())).run();
        for (int i = 0; i < 20 && temp.length() == 0; i++) d2.settle();
        System.out.println("TIMER TEMP " + temp.length());
    }

    @Test
    public void backKey() throws Exception {
        app.handlers.FileSaveListener.lastSaveTime = 0;
        AppDriver d = new AppDriver();
        back(d);
        System.out.println("CLEAN finishing " + d.activity.isFinishing());
        d = new AppDriver();
        d.stroke(40, 60, 100, 80, 160, 100, 220, 120);
        assertNotNull(d.awaitShape());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        back(d);
        android.app.AlertDialog q = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("DIALOG " + q + " " + (q == null ? null : shadowOf(q).getTitle()) + " finishing " + d.activity.isFinishing());
        q.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        d.idle();
        System.out.println("CANCEL showing " + q.isShowing() + " finishing " + d.activity.isFinishing());
        back(d);
        q = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) q.findViewById(R.id.file_save_holder)).setText("quitpaper");
        q.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File file = new File(StoragePaths.svgFilesDirectory, "quitpaper.psim");
        for (int i = 0; i < 20 && !d.activity.isFinishing(); i++) d.settle();
        System.out.println("SAVE finishing " + d.activity.isFinishing() + " file " + file.length());
        d = new AppDriver();
        d.stroke(40, 60, 100, 80, 160, 100, 220, 120);
        assertNotNull(d.awaitShape());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        back(d);
        q = ShadowAlertDialog.getLatestAlertDialog();
        q.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        d.idle();
        System.out.println("DISCARD finishing " + d.activity.isFinishing());
    }
}
