package com.alsatro.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import app.editor.EditorView;
import app.editor.TextShape;

import com.alsatro.AppDriver;
import com.alsatro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextInsertJobsTest {

    static View focus(AppDriver app) {
        View v = app.activity.getWindow().getDecorView().findFocus();
        shadowOf(app.activity).setCurrentFocus(v);
        return v;
    }

    @Test
    public void explore() throws Exception {
        AppDriver app = new AppDriver();
        app.click(R.id.toolTextButton);
        System.out.println("tool " + app.editor().getTool() + " focus " + focus(app));
        app.touch(MotionEvent.ACTION_DOWN, 200, 300, 500);
        app.touch(MotionEvent.ACTION_UP, 200, 300, 50);
        app.settle();
        EditorView ev = (EditorView) focus(app);
        System.out.println("focus " + ev + " shapes " + app.editor().getShapes());
        InputConnection ic = ev.onCreateInputConnection(new EditorInfo());
        ic.commitText("Hello", 1);
        app.settle();
        ic.commitText(" world, more words", 1);
        app.settle();
        System.out.println("text " + ev.getText() + " shapes " + app.editor().getShapes() + " undo " + app.activity.getController().getUndoManager().peekUndo());
        TextShape ts = ev.state;
        System.out.println("bounds " + ts.getBounds() + " pts " + java.util.Arrays.toString(ts.getControlPoints()) + " layout " + ev.getLayout()+ " w " + ev.getWidth() + "x" + ev.getHeight());
        app.click(R.id.toolTextButton);
        System.out.println("menu showing " + app.activity.getController().getFileOps().getMenu().isShowing());
        android.widget.Spinner fam = app.activity.findViewById(R.id.fontSpinner);
        for (int i = 0; i < fam.getAdapter().getCount(); i++) System.out.println("fam " + ((app.editor.FontItem) fam.getAdapter().getItem(i)).getFamily().getName());
        System.out.println("assets " + java.util.Arrays.toString(app.activity.getAssets().list("fonts")) + java.util.Arrays.toString(app.activity.getAssets().list("")) + java.util.Arrays.toString(app.activity.getAssets().list("Shapes")));
    }
}
