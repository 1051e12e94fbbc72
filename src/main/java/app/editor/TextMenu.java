/*
 * Binds the text panel to the default text style and to the text box whose EditorView has focus.
 * The panel holds a font family spinner, a face spinner, a size seek bar and a delete button.
 * setUp() must run before show(), hide(), isShowing() or syncWith(), because it looks up the views
 * and installs every listener. A new family rebuilds the face list, and a face or size choice is
 * written to the painter and, when a text box has focus, to that box. syncWith() goes the other
 * way, moving the spinners and the seek bar to match a selected box.
 */
package app.editor;

import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.alsatro.AppController;
import com.alsatro.MainAndroidActivity;
import com.alsatro.R;
import com.alsatro.Workspace;

import app.shape.BaseShape;
import app.undo.RemoveShapeAction;
import dialogs.PaperItemAdapter;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class TextMenu {
    private View panel;
    private SeekBar sizeSeekBar;
    private Spinner familySpinner, faceSpinner;
    private TextView sizeLabel;
    private PaperItemAdapter familyAdapter;
    private PaperItemAdapter faceAdapter;
    private MainAndroidActivity activity;
    private AppController app;
    private Workspace document;
    private Button removeButton;
    private TextTool tool;

    /**
     * Only stores references; no view is looked up until setUp().
     */
    public TextMenu(AppController app,
                    Workspace document,
                    MainAndroidActivity activity) {
        this.app = app;
        this.activity = activity;
        this.document = document;
    }

    private void resetFields() {

    }

    /**
     * Skips setFont() when the box already holds this same font object.
     */
    private void applyFontFace(TextShape text, FontItem font) {
        if (text.getStyle().getFillPattern() == font) { return; }
        text.setFont(font);
    }

    /**
     * An exact float match skips setting the size again; otherwise the size goes through the
     * clamped setter.
     */
    private void applySize(TextShape text, float size) {
        text.getStyle();
        if (text.getTextSize() == size) { return; }
        text.setTextSizeClamped(size);
    }

    /**
     * The size is kept as the painter's spacing, which TextTool.scaledFontSize() later reads, and
     * is shown in the label.
     */
    private void showSize(int size) {
        document.getPainter().setSpacing(size);
        sizeLabel.setText("" + size);
    }

    public void hide() {
        resetFields();
        panel.setVisibility(View.GONE);
    }

    public void setUp() {
        tool = app.getFileOps();
        panel = activity.findViewById(R.id.textSizeLayout);
        familySpinner = (Spinner) activity.findViewById(R.id.fontSpinner);
        faceSpinner = (Spinner) activity.findViewById(R.id.fontFaceSpinner);
        sizeLabel = (TextView) activity.findViewById(R.id.sizeLabel);
        familyAdapter = new PaperItemAdapter(app,
                R.layout.spinner, R.id.spinnerText, true, activity);

        // Families appear in the spinner in the order the collection iterates them.
        Collection<FontItem.FontGroup> groups = app.getCamera().getFamilies();
        FontItem[] familyItems = new FontItem[groups.size()];
        int i = 0;
        for (FontItem.FontGroup group : groups) {
            // Each family is represented in its spinner by its first face. syncWith() matches
            // families by the group name of that face.
            familyItems[i] = group.getFonts().get(0);
            i++;
        }
        familyAdapter.setItems(familyItems);
        familySpinner.setAdapter(familyAdapter);
        faceAdapter = new PaperItemAdapter(app,
                R.layout.spinner, R.id.spinnerText, false, activity);

        // The face spinner starts with the faces of the group named "default", whatever family is
        // selected first.
        FontItem.FontGroup initialFaces = app.getCamera().getFamily("default");
        FontItem[] faces = new FontItem[initialFaces.getFonts().size()];
        i = 0;
        for (FontItem face : initialFaces.getFonts()) {
            faces[i] = face;
            i++;
        }
        faceAdapter.setItems(faces);
        faceSpinner.setAdapter(faceAdapter);
        faceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView adapterView,
                                       View view, int i, long l) {
                FontItem item = (FontItem) adapterView.getItemAtPosition(i);
                Typeface face = item.loadTypeface(activity);
                // Looks up the first view with id spinnerText in the activity and gives it the
                // chosen typeface.
                TextView label = (TextView) activity.findViewById(R.id.spinnerText);
                label.setTypeface(face);
                // The painter's fill pattern is the font that text styled from the painter
                // receives.
                document.getPainter().setFillPattern(item);
                View focus = activity.getCurrentFocus();
                if (focus != null && focus instanceof EditorView) {
                    EditorView editor = (EditorView) focus;
                    applyFontFace(editor.state, item);
                }
            }

            @Override
            public void onNothingSelected(AdapterView adapterView) {

            }
        });
        familySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(
                    AdapterView adapterView,
                    View view,
                    int i,
                    long l) {
                Log.d("TextMenu", "Change font family");
                FontItem item = (FontItem) adapterView.getItemAtPosition(i);
                FontItem.FontGroup group = item.getFamily();
                List<FontItem> faces = group.getFonts();
                // A new adapter is built for every family change, holding that family's faces.
                PaperItemAdapter familyAdapter2 = new PaperItemAdapter(app,
                        R.layout.spinner, R.id.spinnerText, false, activity);


                // Changing family resets the face list and the painter font to the family's first
                // face; a focused box already in this family (syncWith chose it) keeps its own face.
                View focus = activity.getCurrentFocus();
                FontItem own = focus instanceof EditorView ? ((EditorView) focus).state.getStyle().getFillPattern() : null;
                FontItem face = faces.contains(own) ? own : faces.get(0);
                familyAdapter2.setItems(faces.toArray(new FontItem[0]));
                faceSpinner.setAdapter(familyAdapter2);
                // Moving the face spinner here can in turn fire the face listener above, which
                // applies the same face.
                faceSpinner.setSelection(faces.indexOf(face));
                Typeface tface = face.loadTypeface(activity);
                document.getPainter().setFillPattern(face);
                if (focus != null && focus instanceof EditorView) {
                    EditorView editor = (EditorView) focus;
                    applyFontFace(editor.state, face);
                }

            }

            @Override
            public void onNothingSelected(AdapterView adapterView) {

            }
        });
        sizeSeekBar = (SeekBar) activity.findViewById(R.id.textSizeSeekBar);
        sizeSeekBar.setOnSeekBarChangeListener(new android.widget.SeekBar
                .OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress,
                                          boolean fromUser) {
                // Progress maps to size exponentially: progress 0 gives 8, 5 gives 16 and 20 gives
                // 128.
                int newSize = tool.progressToSize(progress);
                showSize(newSize);
                View focus = activity.getCurrentFocus();
                if (focus == null) { return; }
                if (!(focus instanceof EditorView)) { return; }
                EditorView editorView = (EditorView) focus;
                TextShape text = editorView.state;
                // The box is scaled by newSize / oldSize so its size keeps pace with the text; a
                // 200-wide box at size 16 becomes 400 wide at size 32.
                float oldSize = text.getTextSize();
                float relativeWidth = text.getWidth() / oldSize;
                float relativeHeight = text.getHeight2() / oldSize;
                float width = newSize * relativeWidth;
                float height = relativeHeight * newSize;
                // The selection marks are cleared before the resize and rebuilt after it, so they
                // match the new box size.
                tool.clearPath();
                text.resizeTo((int) width, (int) height);
                tool.onSelectionChanged();
                applySize(text, newSize);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        removeButton = (Button) activity.findViewById(R.id.removeText);
        removeButton.setOnClickListener(new TextMenu.DeleteClickListener());
        // Shows the size for the seek bar's starting progress, so the label and the painter agree
        // with the bar before any change.
        showSize(tool.progressToSize(sizeSeekBar.getProgress()));
    }

    public void show() {
        panel.setVisibility(View.VISIBLE);
    }

    /**
     * Moves the controls to the selected box's font and size. Family is matched by group name and
     * face by font name in whatever adapters the spinners hold now; a spinner with no match keeps
     * its selection.
     */
    void syncWith(TextShape selected) {
        FontItem font = selected.getStyle().getFillPattern();
        Spinner familySpinner = (Spinner) activity.findViewById(R.id.fontSpinner);
        Spinner faceSpinner = (Spinner) activity.findViewById(R.id.fontFaceSpinner);
        String family = font.getFamily().getName();
        String face = font.getName();
        Adapter adapter = familySpinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (family.equals(((FontItem) adapter.getItem(i)).getFamily().getName())) {
                familySpinner.setSelection(i);
                break;
            }
        }
        adapter = faceSpinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (face.equals(((FontItem) adapter.getItem(i)).getName())) {
                faceSpinner.setSelection(i);
                break;
            }
        }
        // scaleToProgress() rounds and clamps to 0..20; size 20 gives log2(20) * 5 - 15 = 6.6, so
        // progress 7. A changed progress is reported to the listener above, which then resizes the
        // focused box to the mapped size.
        sizeSeekBar.setProgress(tool.scaleToProgress(
                selected.getTextSize()));
        resetFields();
    }

    public boolean isShowing() {
        return panel.getVisibility() == View.VISIBLE;
    }

    /**
     * Deletes the focused text box. It does nothing unless the focus is an EditorView.
     */
    private class DeleteClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            View focus = activity.getCurrentFocus();
            if (focus != null) {
                if (!(focus instanceof EditorView)) { return; }
                TextShape t = ((EditorView) focus).state;
                // Removes the box's overlay before the box is taken off the page.
                app.getEditor().getOverlay().replaceShape(t, null);
                // The box leaves the page as one undo step, as the selection menu's delete does.
                app.getUndoManager().addAction(new RemoveShapeAction(app.getEditor().detachShape(t, true)));
                // Focus moves to the pad view, so the deleted box's editor no longer holds it.
                activity.getPadView().requestFocus();
                app.getMenu().getSelectTool().consumeBack();
                tool.clearPath();
            }
        }
    }
}
