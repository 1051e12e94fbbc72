/*
 * Lets the user set the page width and height, with a preview image padded to show the aspect
 * ratio. setup must run before the dialog is created: it seeds the size, sets the upper limit and
 * starts a background load of the content bounds. Every size change goes through setWidth or
 * setHeight, which clamp the value, show it in its field and update the preview; applyPadding
 * stores the size in paperWidth and paperHeight. Apply fits the size to the content plus a margin.
 * Set size records an undo action, then centres the page on the content bounds.
 */
package dialogs;

import app.undo.SizeChangeAction;
import app.undo.UndoManager;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.AppCompatButton;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsatro.Page;
import com.alsatro.R;
import com.alsatro.Workspace;

public class PaperSizeDialog extends AppCompatDialogFragment {
EditText widthField,heightField,marginField;
    AppCompatButton applyButton;
    ImageView paperImage;
    ImageView sideFrame;
    ImageView topBottomFrame;
    /**
     * Size held by the dialog, rounded in setup and afterwards written only by applyPadding;
     * applyBoundsToPaper reads these values.
     */
    float paperHeight,paperWidth;
    /**
     * Pixel width of the preview from its layout params, used as the scale for the padding.
     */
    int imageWidth;
    /**
     * Caps the padding so the preview keeps at least the ruler's width, e.g. image 200 and ruler
     * 40 give (200-40)/2 = 80.
     */
    int maxPadding;
    /**
     * Upper clamp for both sides: six times the larger page dimension, rounded, e.g. 800 and 600
     * give 4800.
     */
    float maxSize;
    /**
     * Content bounds, filled by LoadBoundsTask or read directly when needed before it finishes.
     */
    Rect bounds;
    Workspace paper;
    UndoManager callback;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.page_size, null);

        // Each field is filled right after its lookup, because showWidth and showHeight write to
        // these fields.
        widthField = (EditText) view.findViewById(R.id.width_input);
        showWidth(paperWidth);
        heightField = (EditText) view.findViewById(R.id.height_input);
        showHeight(paperHeight);
        marginField = (EditText) view.findViewById(R.id.margin_input);
        applyButton = (AppCompatButton) view.findViewById(R.id.btn_apply);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A blank or invalid margin counts as 0. The margin is added once per dimension,
                // e.g. bounds 300x200 with margin 20 give 320x220.
                float margin = parseFloatOrZero(marginField.getText().toString());
                // Sizes the page to fit the drawn content plus the margin. bounds comes from a
                // background task; if that task has not finished yet, the bounds are read here.
                if (bounds == null) bounds = paper.getBounds();
                float width = bounds.width()+margin;
                float height = bounds.height()+margin;

                setHeight(height);
                setWidth(width);
            }
        });
        paperImage = (ImageView) view.findViewById(R.id.paper_size_image);
        imageWidth = paperImage.getLayoutParams().width;
        ImageView ruler = (ImageView) view.findViewById(R.id.ruler_view);
        int rulerHeight = ruler.getLayoutParams().height;
        // Computed before applyPadding below, which caps padding with it.
        maxPadding = (imageWidth - rulerHeight)/2;
        sideFrame = (ImageView) view.findViewById(R.id.side_frame);
        topBottomFrame = (ImageView) view.findViewById(R.id.top_bottom_frame);

        // Draws the initial preview from the size seeded by setup.
        applyPadding(paperWidth,paperHeight);

        // Returning true marks the editor action, such as Done, as handled after the width is
        // applied.
        widthField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                float width = parseFloatOrZero(textView.getText().toString());
                setWidth(width);
                return true;
            }
        });
        // Losing focus also commits the typed width, through the same clamping path.
        widthField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    float width = parseFloatOrZero(widthField.getText().toString());
                    setWidth(width);
                }
            }
        });

        heightField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                float height = parseFloatOrZero(textView.getText().toString());
                setHeight(height);
                return true;
            }
        });
        heightField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    float height = parseFloatOrZero(heightField.getText().toString());
                    setHeight(height);
                }
            }
        });


        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(getActivity());

        builder.setTitle("Set custom paper size")
                .setView(view)
                .setPositiveButton("Set size", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Added before the page edges change below.
                        callback.addAction(new SizeChangeAction(paper.getPage()));
                        // What both fields show counts, also a value typed with no Next or Done.
                        setWidth(parseFloatOrZero(widthField.getText().toString()));
                        setHeight(parseFloatOrZero(heightField.getText().toString()));
                        applyBoundsToPaper();
                        paper.getCursor().update();
                    }
                })
        ;
        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Whole numbers are shown without a decimal part: 12.0 shows as 12, 12.5 as 12.5.
     */
    void showHeight(float height) {

        heightField.setText(Math.ceil(height) == height
                ? "" + Math.round(height)
                : "" + height);
    }

    void showWidth(float width) {

        widthField.setText(Math.ceil(width) == width
                ? "" + Math.round(width)
                : "" + width);
    }

    /**
     * Records the size, then pads the shorter side of the preview. E.g. width 400, height 200,
     * imageWidth 200: fraction (1 - 0.5)/2 = 0.25, so 50 px top and bottom, capped at maxPadding.
     * Equal sides get no padding.
     */
    void applyPadding(float width,float height){
        int sidePadding = 0;
        int topBottomPadding = 0;
        paperHeight = height;
        paperWidth = width;
        if (width > height) {
            float fraction = (1 - height / width)/2;
            topBottomPadding = Math.round(imageWidth * fraction);
            topBottomPadding = Math.min(maxPadding,topBottomPadding);
        } else if (height > width) {
            float fraction = (1 - width / height)/2;
            sidePadding = Math.round(imageWidth * fraction);
            sidePadding = Math.min(maxPadding,sidePadding);
        }
        sideFrame.setPadding(sidePadding,0,sidePadding,0);
        topBottomFrame.setPadding(0,topBottomPadding,0,topBottomPadding);
        paperImage.setPadding(sidePadding,topBottomPadding,sidePadding,topBottomPadding);
    }

    /**
     * Clamps to the range 1 to maxSize, so an unparsable entry read as 0 becomes 1. The max runs
     * last, so 1 wins even if maxSize were below 1.
     */
    void setHeight(float height){
        height = Math.min(height,maxSize);
        height = Math.max(height,1);
        showHeight(height);
        applyPadding(paperWidth,height);
    }

    void setWidth(float width){
        width = Math.min(width,maxSize);
        width = Math.max(width,1);
        showWidth(width);
        applyPadding(width,paperHeight);
    }


    /**
     * Centres the new size on the content. E.g. centerX 500 and width 320 give left 340 and right
     * 660.
     */
    void applyBoundsToPaper() {
        Page page = paper.getPage();
        // Keeps the page centred on the content bounds, read here if not yet loaded.
        if (bounds == null) bounds = paper.getBounds();
        page.setLeft(bounds.centerX() - paperWidth / 2);
        page.setRight(bounds.centerX() + paperWidth / 2);
        page.setTop(bounds.centerY() - paperHeight / 2);
        page.setBottom(bounds.centerY() + paperHeight / 2);
    }

    /**
     * Computes the bounds off the UI thread; onPostExecute stores them on the UI thread for the
     * Apply and Set size handlers.
     */
    class LoadBoundsTask extends AsyncTask<Void,Void,Rect>{

        @Override
        protected Rect doInBackground(Void... voids) {
            return loadBounds(voids);
        }

        @Override
        protected void onPostExecute(Rect bounds) {
            storeBounds(bounds);
        }


        protected Rect loadBounds(Void... voids){
            Rect bounds = paper.getBounds();
            return bounds;
        }

        protected void storeBounds(Rect bounds){
            PaperSizeDialog. this.bounds= bounds;
        }

    }

    /**
     * Sizes are rounded to whole numbers before the fields show them. Each call starts a new
     * bounds task.
     */
    public void setup(Workspace paper, UndoManager callback) {
        Page page = paper.getPage();
        float width = page.getWidth();
        width =  Math.round(width);
        float height = page.getHeight();
        height =  Math.round(height);

        paperHeight = height;
        paperWidth = width;
        maxSize = Math.max(paper.getPageWidth(),paper.getPageHeight());
        maxSize = Math.round(maxSize * 6);

        this.paper = paper;
        this.callback = callback;
        LoadBoundsTask task = new LoadBoundsTask();
        task.execute();
    }



    /**
     * Null or unparsable text gives 0, which setWidth and setHeight then raise to 1.
     */
    static float parseFloatOrZero(String str) {
        float value = 0;

        try {
            value = Float.parseFloat(str);
        } catch (NumberFormatException ex) {
            // unparsable input counts as zero
        }

        return value;
    }





}
