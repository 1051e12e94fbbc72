/*
 * Shows four text buttons (select more, unselect, merge, delete all) in the top bar around a
 * multi-shape selection and applies them to the Workspace selection. The constructor inflates and
 * adds the buttons once; they start INVISIBLE and are placed around the union of the selected
 * shapes' bounds by showAroundSelection. Select more and unselect start a History action and
 * switch to SelectMulti. Merge and delete change the document and record actions on the task
 * queue's document. History here is the Workspace overlay, the same object EditorMenu uses.
 */
package com.alsatro.ui.menu;

import app.undo.MergeLinesAction;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.alsatro.AppController;
import com.alsatro.MainAndroidActivity;
import com.alsatro.R;
import com.alsatro.Workspace;
import com.alsatro.Workspace.EditMode;

import java.util.HashSet;
import java.util.Set;

import app.events.EventManager;

import app.shape.BaseShape;

import app.shape.GroupShape;

import app.shape2.ShapeLinker2;
import app.shape2.ShapeTracker;

import app.undo.RemoveShapeAction;

import selection.History;
import selection.History.HistoryAction;

import geometry.ShapeGroupUtil;

class SelectionMenu2 {
	private RelativeLayout selectionLayout;
	private Button selectMoreButton;
    private Button unselectButton;
	private Button mergeButton;
    private Button deleteAllButton;
    private MainAndroidActivity activity;
    private ShapeLinker2 shapeMerger;
    private AppController appContext;
	private EditorMenu editorMenu;
    private Workspace document;
    private History history;
    private EventManager commandQueue;

	private void initButtons() {
		LayoutInflater inflater = (LayoutInflater)activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		selectMoreButton = (Button) inflater.inflate(R.layout.text_button, null);
        unselectButton = (Button) inflater.inflate(R.layout.text_button, null);
        mergeButton = (Button) inflater.inflate(R.layout.text_button, null);
        deleteAllButton = (Button) inflater.inflate(R.layout.text_button, null);

        // Set text for the buttons
        selectMoreButton.setText("Select more");
        unselectButton.setText("Unselect some");
        mergeButton.setText("Merge together");
        deleteAllButton.setText("Delete All");

        // All four buttons share one LayoutParams of 100 by 50 converted by the view metrics'
        // toPixels, so their sizes match and showButtons can use the first button's size for all.
        int height = (int) appContext.getDocument().getViewMetrics().toPixels(50);
		int width = (int) appContext.getDocument().getViewMetrics().toPixels(100);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        selectMoreButton.setLayoutParams(params);
        unselectButton.setLayoutParams(params);
        mergeButton.setLayoutParams(params);
        deleteAllButton.setLayoutParams(params);

		// The buttons go into the top bar that EditorMenu also uses and start INVISIBLE, so
		// isShowing is false until showButtons runs.
		selectionLayout = ((RelativeLayout) activity.findViewById(R.id.topbar));
        selectionLayout.addView(selectMoreButton);
        selectionLayout.addView(unselectButton);
        selectionLayout.addView(mergeButton);
        selectionLayout.addView(deleteAllButton);
        selectMoreButton.setVisibility(View.INVISIBLE);
        unselectButton.setVisibility(View.INVISIBLE);
        mergeButton.setVisibility(View.INVISIBLE);
        deleteAllButton.setVisibility(View.INVISIBLE);

        selectMoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The two select buttons differ only in the History action, AddShapes here and
				// RemoveShapes below; each then enters SelectMulti and hides the buttons.
				history.startAction(HistoryAction.AddShapes, null);
				document.setModeAndRemember(EditMode.SelectMulti);
                hideButtons();
			}
        });
        unselectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                history.startAction(HistoryAction.RemoveShapes, null);
                document.setModeAndRemember(EditMode.SelectMulti);
                hideButtons();
            }
        });
        mergeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShapeTracker tracker = new ShapeTracker();
                // makeGroup returns null when it builds no group; then nothing is changed or
                // recorded.
                GroupShape resut = shapeMerger.makeGroup(document.getOverlay().getSelection(), tracker);
                if(resut != null) {
                    // The merge is recorded with its tracker. The selection is then cut to the new
                    // group alone, so resetSelection sees a size of 1 and opens the single-shape
                    // menu instead of these buttons.
                    commandQueue.getDocument().addAction(new MergeLinesAction(resut, tracker));
                    document.addShape(resut, false, false);
                    history.clear();
                    history.select(resut);
                    editorMenu.dismissPanels();
                    editorMenu.resetSelection();
                }
            }
        });
        deleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A set gathers the shapes returned by each detach, so a shape returned more than
                // once is recorded only once.
                Set<BaseShape> detachedShapes = new HashSet<BaseShape>();

                for (BaseShape shape : (Set<BaseShape>) document.getOverlay().getSelection())
                    detachedShapes.addAll(document.detachShape(shape, true));
                // As the single-shape Delete does: the removed shapes leave the selection and
                // the buttons go, so they cannot act on shapes that are gone.
                history.clear();
                editorMenu.dismissPanels();

                // One RemoveShapeAction holds all detached shapes and is added only after every
                // detach has run.
                commandQueue.getDocument().addAction(new RemoveShapeAction(detachedShapes));
            }
        });
	}

	/**
	 * x and y are document coordinates converted to screen space. Buttons are centred horizontally
	 * and each is one height tall, stacked at offsets of -2.25, -1.0, +0.25 and +1.5 heights,
	 * which leaves quarter-height gaps. With 50 px buttons and y 400 the tops are 287.5, 350,
	 * 412.5 and 475.
	 */
	private void showButtons(float x, float y) {
		float butWidth = (float) selectMoreButton.getWidth();
		float butHeight = (float) selectMoreButton.getHeight();
		x = document.toScreenX(x);
		y = document.toScreenY(y);
		selectMoreButton.setX(x-butWidth/2.0f);
		selectMoreButton.setY(y-(1.5f+0.75f)*butHeight);
        unselectButton.setX(x-butWidth/2.0f);
        unselectButton.setY(y-1.0f*butHeight);
        mergeButton.setX(x-butWidth/2.0f);
        mergeButton.setY(y+0.25f*butHeight);
        deleteAllButton.setX(x - butWidth / 2.0f);
        deleteAllButton.setY(y + 1.50f * butHeight);

        selectMoreButton.setVisibility(View.VISIBLE);
        unselectButton.setVisibility(View.VISIBLE);
        mergeButton.setVisibility(View.VISIBLE);
        deleteAllButton.setVisibility(View.VISIBLE);

        // The overlay becomes visible with the buttons; hideButtons hides it again except in
        // EditPoint.
        history.setVisible(true);
		HintController.refreshIfBeginner(false);
	}

	/**
	 * Returns true only when the buttons were showing and are now GONE, so a caller can tell
	 * whether anything was closed.
	 */
	boolean hideButtons() {
		if(selectMoreButton.getVisibility() == View.VISIBLE) {
			selectMoreButton.setVisibility(View.GONE);
            unselectButton.setVisibility(View.GONE);
            mergeButton.setVisibility(View.GONE);
            deleteAllButton.setVisibility(View.GONE);
            if (!document.isMode(EditMode.EditPoint))
				history.setVisible(false);
			return true;
		} else
			return false;
	}

	/**
	 * The first button's visibility stands for all four, since this class always changes the four
	 * together.
	 */
	boolean isShowing() {
		return selectMoreButton.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Unions the bounds of every selected shape, starting from null; an empty selection leaves
	 * null and nothing is shown. The Rect centre values are integers.
	 */
	void showAroundSelection() {
		Rect cur = null;
		for (BaseShape shape : (Set<BaseShape>) document.getOverlay().getSelection())
			cur = ShapeGroupUtil.unionRects(cur, shape.getBounds());
		if (cur == null) return;
		showButtons(cur.centerX(), cur.centerY());
	}

	/**
	 * initButtons runs before editorMenu, shapeMerger, commandQueue and history are set; the click
	 * handlers read those fields only when clicked, and showButtons needs history, so nothing may
	 * show the buttons during construction.
	 */
	SelectionMenu2(AppController appContext, MainAndroidActivity activity) {
		this.appContext = appContext;
		this.activity = activity;
		this.document = appContext.getEditor();
		initButtons();

		editorMenu = appContext.getMenu();
		shapeMerger = appContext.getSettings().getLinker();
		commandQueue = appContext.getTaskQueue();
		history = document.getOverlay();
	}

}
