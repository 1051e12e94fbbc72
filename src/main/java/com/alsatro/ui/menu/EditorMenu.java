/*
 * Drives the editor's tool bar, its slide-out panels and the main pop-up menu, and routes clicks
 * on them into the shared Workspace. The constructor builds only the helper menus. initialize()
 * must run once the layout exists and before any click, panel or mode callback, since it fetches
 * the document, overlay and cursor and finds every button. onClick switches the Workspace tool
 * through setDrawTool, commits any draft overlay, closes panels, then redraws the button icons
 * from the current tool and panel state. Other components can put a PendingAction with its own
 * icon into a numbered slot, which replaces the usual click behaviour of the menu, bucket, insert
 * and extra buttons until cleared.
 */
package com.alsatro.ui.menu;

import android.content.Intent;
import android.graphics.Color;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.alsatro.AppController;
import com.alsatro.MainAndroidActivity;
import com.alsatro.R;
import com.alsatro.Workspace;
import com.alsatro.Workspace.EditMode;
import com.alsatro.Workspace.Tool;
import com.alsatro.ui.PadView;
import com.alsatro.ui.insert.InsertPanelController;

import app.editor.TextTool;
import app.events.ShapeUpdateEvent;
import app.export.PermissionHelper;
import app.export.ShareDialogFragment;
import dialogs.CreateFileDialog;
import control.Cursor2;
import selection.History;
import tools.ToolListener;
import app.server.PresentationServer;
import app.undo.UndoManager;
import app.pelvara.PelvaRa;

public class EditorMenu implements OnFocusChangeListener, OnClickListener,
		ToolListener {
	/**
	 * Callback placed in a slot by setPendingAction; a click on the button for that slot calls
	 * run2 instead of the button's usual behaviour.
	 */
	public interface PendingAction {
		void run2();
	}

	private ResizeHandles viewController;

	/**
	 * In EditPoint mode the point-edit controls are refreshed; in every other mode the
	 * single-selection menu re-lays itself out.
	 */
	public void refreshActiveTool() {
		if (document.isMode(EditMode.EditPoint))
			drawController.refresh();
		else
			drawTool.refreshLayout();
	}
	

	/**
	 * Translucent grey: alpha 0x30 (48 of 255, about 19% opacity) over RGB 128,128,128.
	 */
	static final int highlight = Color.argb(0x30, 128, 128, 128);

    /**
     * Opens the file loader activity.
     */
    private void launchFileLoader() {
        final android.content.Intent intent = new android.content.Intent(activity, com.alsatro.file.FileLoaderActivity.class);
        // The result comes back to the activity's onActivityResult under request code 1234.
        activity.startActivityForResult(intent, 1234);
    }
    

	private InsertPanelController insertController;
	/**
	 * Static, so constructing another EditorMenu replaces the controller seen by every instance
	 * and by the anonymous listeners below.
	 */
	private static AppController app;
	private UndoRedoBar moreMenu;
	private EditMenuPopup pointerTool;
	private MainAndroidActivity activity;
	private ColorPanelController bucketTool;
	private History history;
	private float canvasHeight;
	private float cacheHeight;
	private TextTool textTool;
	private Workspace document;
	SelectionMenu2 selectionMenu;
	private HintController hintController;
	private SelectionMenu drawController;
	private Button actionButton;

	private View clearItem;
	private View exportItem;
	private View newItem;
	private View openItem;
	private View serverItem;
    private View howToItem;

	private UndoManager docStore;
	private PopupMenu overflowMenu;
	private ViewGroup penPanel;
	private ViewGroup insertPanel;
	private int buttonSizePx;
	private ImageButton penButton;
	private ImageButton textButton;
	private Cursor2 scrollState;
	private ImageButton eraserButton;
	private ImageButton bucketButton;
	private ViewGroup bucketPanel;
	private ImageButton menuButton;
	private ImageButton extraButton;
	private ImageButton insertButton;
	private PadView canvasView;
	private SelectionMenu3 drawTool;
	/**
	 * Records whether this class last marked the soft keyboard as shown; hidePanels reads it to
	 * decide whether hideKeyboard is needed.
	 */
	private boolean keyboardShown;

	private InputMethodManager inputMethods;

	private LinearLayout menuLayout;

	/**
	 * The canvas gets focus before showSoftInput, which acts only on a view that has input focus.
	 */
	private void showKeyboard() {
		canvasView.requestFocus();
		inputMethods.showSoftInput(canvasView, 2);
		canvasView.invalidate();
		keyboardShown = true;

	}

	private ProgressBar progressBar;

	/**
	 * Recomputes each tool button's visibility and icon from the mode, the active tool and which
	 * panels are open; it is called after every click and every slot change.
	 */
	private void updateToolButtons() {
		int i;
		// In EditPoint the buttons at positions 0 to 5 show only icons placed in pending slots; a
		// slot with icon 0 makes its button INVISIBLE, which keeps its space in the bar.
		if (document.isMode(EditMode.EditPoint)) {
			for (i = 0; i < 6; i++) {
				ImageButton ib = getToolButton(i);
				if (pendingIcons[i] != 0) {
					ib.setVisibility(View.VISIBLE);
					ib.setImageResource(pendingIcons[i]);
				} else {
					ib.setVisibility(View.INVISIBLE);
				}
			}
			extraButton.setVisibility(View.VISIBLE);
		} else {
			menuButton.setVisibility(View.VISIBLE);
			menuButton.setImageResource(R.drawable.ic_tool_menu);
			penButton.setVisibility(View.VISIBLE);
			if (document.isTool(Tool.Pen)) {
				// 8 is View.GONE: the active icon means the pen is selected with its panel closed,
				// the open icon means the panel is showing.
				if (penPanel.getVisibility() == 8) {
					penButton.setImageResource(R.drawable.ic_tool_pen_active);
				} else {
					penButton
							.setImageResource(R.drawable.ic_tool_pen_open);
				}
			} else {
				penButton.setImageResource(R.drawable.ic_tool_pen);
			}
			bucketButton.setVisibility(View.VISIBLE);
			if (document.isTool(Tool.Bucket)) {
				if (bucketTool.isShowing()) {
					bucketButton.setImageResource(R.drawable.ic_tool_bucket_open);
				} else {
					bucketButton.setImageResource(R.drawable.ic_tool_bucket_active);
				}
			} else {
				bucketButton.setImageResource(R.drawable.ic_tool_bucket);
			}
			eraserButton.setVisibility(View.VISIBLE);
			if (document.isTool(Tool.Eraser)) {
				eraserButton.setImageResource(R.drawable.ic_tool_eraser_active);
			} else {
				eraserButton.setImageResource(R.drawable.ic_tool_eraser);
			}
			textButton.setVisibility(View.VISIBLE);
			if (document.isTool(Tool.Text)) {
				if (!textTool.getMenu().isShowing()) {
					textButton.setImageResource(R.drawable.ic_tool_text_active);
				} else {
					textButton.setImageResource(R.drawable.ic_tool_text_open);
				}
			} else {
				textButton.setImageResource(R.drawable.ic_tool_text);
			}
			insertButton.setVisibility(View.VISIBLE);
			if (document.isTool(Tool.Insert)) {
				// Same GONE test as the pen: a closed panel gives the active icon, an open one the
				// open icon.
				if (insertPanel.getVisibility() == 8) {
					insertButton.setImageResource(R.drawable.ic_tool_insert_active);
				} else {
					insertButton.setImageResource(R.drawable.ic_tool_insert_open);
				}
			} else {
				insertButton.setImageResource(R.drawable.ic_tool_insert);
			}
			extraButton.setVisibility(View.VISIBLE);
			extraButton.setImageResource(R.drawable.ic_tool_extra);
		}
	}

	/**
	 * New arrays drop every pending action and icon at once, with the same seven slots as the
	 * declaration.
	 */
	private void clearPending() {
		pendingActions = new PendingAction[7];
		pendingIcons = new int[7];
	}

	/**
	 * Selecting the tool that is already active does nothing, so panels and the text tool are left
	 * as they are.
	 */
	private void setDrawTool(Workspace.Tool toolId) {
		if (document.isTool(toolId)) {
			return;
		}
		// Read before setTool, since afterwards the old tool can no longer be asked; the text tool
		// is told only when Text is the tool being left.
		boolean wasText = document.isTool(Workspace.Tool.Text);
		// Leaving Insert needs the cover view redrawn; this test also has to run before setTool.
		if (document.isTool(Workspace.Tool.Insert)) {
			activity.getCoverView().postInvalidate();
		}
		document.setTool(toolId);
		if (wasText)
			textTool.onSelectionChanged();
		HintController.refreshIfBeginner(true);
	}

	private void initInsertPanel() {
		insertPanel = (ViewGroup) activity.findViewById(R.id.font_ui_container);
		insertPanel.setVisibility(View.GONE);
		// The panel starts GONE; onClick makes it visible and asks the controller to show.
		insertController = new InsertPanelController(app, activity);
	}

	private void initBucketPanel() {
		bucketPanel = ((RelativeLayout) activity
				.findViewById(R.id.color_panel_container));
		bucketPanel.setVisibility(View.GONE);
		bucketTool = new ColorPanelController(app, bucketPanel, document,
				activity);
	}

	/**
	 * Wires the main pop-up menu. Each item closes the menu before acting, so it is not left open
	 * behind a dialog or a new activity.
	 */
	private void initMenu() {
		menuLayout = (LinearLayout) activity.findViewById(R.id.mainPop);
		menuLayout.setVisibility(View.GONE);
		actionButton = (Button) menuLayout.findViewById(R.id.addBtn);
		actionButton.setVisibility(View.GONE);
		exportItem = menuLayout.findViewById(R.id.saveButton);
		exportItem.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				menuLayout.setVisibility(View.GONE);
				// Export, New and Open all wait for the storage permission result; a refusal calls
				// showExportDialog in each of the three cases.
				PermissionHelper.requestStoragePermission(activity, new PermissionHelper.PermissionCallback() {
					@Override
					public void onResult(boolean granted) {
						if (granted) {
							ShareDialogFragment f = new ShareDialogFragment();
							f.init(document, activity);
							f.show(activity.getSupportFragmentManager(),
									"export");
						} else {
							PermissionHelper.showExportDialog(activity);
						}
					}
				});
			}
		});
		clearItem = menuLayout.findViewById(R.id.deleteButton);
		clearItem.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				menuLayout.setVisibility(View.GONE);
				document.clear();
				// postInvalidate schedules the redraw and may be called from any thread.
				canvasView.postInvalidate();
			}
		});
		newItem = menuLayout.findViewById(R.id.newButton);
		newItem.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				menuLayout.setVisibility(View.GONE);
				PermissionHelper.requestStoragePermission(activity, new PermissionHelper.PermissionCallback() {
					@Override
					public void onResult(boolean granted) {
						if (granted) {
							CreateFileDialog f = new CreateFileDialog();
							f.setup(document, app.getTaskQueue());
							f.show(activity.getSupportFragmentManager(),
									"file create");
						} else {
							PermissionHelper.showExportDialog(activity);
						}
					}
				});
			}
		});
		openItem = menuLayout.findViewById(R.id.openButton);
		openItem.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				menuLayout.setVisibility(View.GONE);
				PermissionHelper.requestStoragePermission(activity, new PermissionHelper.PermissionCallback() {
					@Override
					public void onResult(boolean granted) {
						if (granted) {
							launchFileLoader();
						} else {
							PermissionHelper.showExportDialog(activity);
						}
					}
				});
			}
		});

		serverItem = menuLayout.findViewById(R.id.serverButton);
		serverItem.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				menuLayout.setVisibility(View.GONE);
				new PresentationServer()
						.show(activity.getSupportFragmentManager(),
								"Presentation server");
			}
		});

        howToItem = menuLayout.findViewById(R.id.helpButton);
        howToItem.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                menuLayout.setVisibility(View.GONE);
                Intent intent = new Intent(activity, SettingHowToActivity.class);
                intent.putExtra("isTablet", MainAndroidActivity.isTablet);
                activity.startActivity(intent);
            }
        });
		// The overflow listener is attached only when an overflow menu exists; without one these
		// items never fire.
		if (overflowMenu != null) {
			overflowMenu
					.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem arg0) {
							switch (arg0.getItemId()) {
							case R.id.action_toggle_antialias:
								// Each toggle flips one viewState flag and redraws; the flag holds
								// the state, so two clicks restore it.
								document.viewState.snapToGrid = !document.viewState.snapToGrid;
								canvasView.postInvalidate();
								return true;
							case R.id.action_toggle_pointer:
								document.viewState.snapToShape = !document.viewState.snapToShape;
								canvasView.postInvalidate();
								return true;
							case R.id.action_toggle_debug:
								document.viewState.showGuides = !document.viewState.showGuides;
								canvasView.postInvalidate();
								return true;
							case R.id.action_toggle_pressure:
								// This item switches the canvas debug mode rather than a viewState
								// flag.
								canvasView.toggleDebugMode();
								return true;
							case R.id.action_select_all:
								// Logs the selector's contents; the selection itself is unchanged.
								document.getSelector().logContents();
								return true;
							case R.id.action_tool_youtube:
								AppController appController = app;
								// A new shape is created at 500, 500 and handed to the task queue
								// as a ShapeUpdateEvent instead of being added to the document
								// directly.
								PelvaRa wShape = new PelvaRa(appController, "http://www.youtube.com/", 500f, 500f);
								appController.getTaskQueue().post(new ShapeUpdateEvent(wShape));
								return true;
							case R.id.extra_delete:
								document.clear();
								canvasView.postInvalidate();
								return true;
							// Consumed with no action, so the click is not passed on.
							case R.id.action_settings: {
								return true;
							}
							// Unknown ids return false so other handlers may take them.
							default:
								return false;
							}
						}
					});
		}
	}

	/**
	 * Only EditPoint has work here; other modes leave the switch with nothing done.
	 */
	public void onModeChanged(EditMode editMode) {
		switch (editMode) {
		case EditPoint:
			// Leaving EditPoint resets the cursor to the origin and clears all overrides before
			// the edit state is committed.
			scrollState.setPosition(0, 0);
			document.getToolManager().reset();
			// Emptying the slots removes the exit button installed by onModeEntered;
			// setToolEnabled(true) turns point editing back on.
			clearPending();

			setToolEnabled(true);
			history.clear();
			// With Text active, the text tool receives a centre tap before the document refreshes.
			if (document.isTool(Workspace.Tool.Text))
				textTool.tapAtCenter();
			document.refresh();
			break;
		}
	}

	/**
	 * Maps a slot number to its button: 0 menu, 1 pen, 2 bucket, 3 eraser, 4 text, and both 5 and
	 * 6 the insert button; any other number returns null.
	 */
	private ImageButton getToolButton(int position) {
		switch (position) {
		case 0:
			return menuButton;
		case 1:
			return penButton;
		case 2:
			return bucketButton;
		case 3:
			return eraserButton;
		case 4:
			return textButton;
		case 5:
			return insertButton;
		case 6:
			return insertButton;
		}
		return null;
	}

	private void initPenPanel() {
		penPanel = ((RelativeLayout) activity
				.findViewById(R.id.pen_panel_container));
		penPanel.setVisibility(View.GONE);
		penController = new StylePanel(app, penPanel, document, activity);
	}

	private StylePanel penController;

	public void setCanvasEnabled(boolean e) {
		drawController.setActive(e);
	}

	/**
	 * Forwards to the point-edit controls; onModeChanged passes true in its EditPoint case.
	 */
	public void setToolEnabled(boolean toolEnabled) {
		drawController.setEditing(toolEnabled);
	}

	public void resetSelection() {
		refreshSelectionMenu(0, 0);
	}

	/**
	 * The menu shown depends on selection size: EditPoint mode or an empty selection shows
	 * nothing, one shape goes to the single-shape menu, and two or more to the group buttons
	 * placed at the selection's centre.
	 */
	public void refreshSelectionMenu(float x, float y) {
		if (document.isMode(EditMode.EditPoint))
			return;
		if (document.getOverlay().getSelection().isEmpty())
			return;
		if (document.getOverlay().getSelection().size() == 1) {
			drawTool.onSelectionChanged();
		}
		if (document.getOverlay().getSelection().size() > 1) {
			selectionMenu.showAroundSelection();
		}
	}

	public void onEmptyEvent() {
	}

	public void onFocusChange(View v, boolean hasFocus) {
		// Any EditText gaining focus marks the keyboard as shown and swaps in the keyboard icon;
		// losing focus changes nothing here.
		if (v instanceof EditText & hasFocus) {
			textButton.setImageResource(R.drawable.ic_tool_text_keyboard);
			keyboardShown = true;
		}

	}

	/**
	 * Commits the overlay only when history.isEmpty() is false and the editor is outside EditPoint mode,
	 * so a point edit is never committed here.
	 */
	private void commitDraft() {
		if (!history.isEmpty() && !document.isMode(EditMode.EditPoint)) {
			history.clear();
			document.refresh();
		}
	}

	private void initProgressBar() {
		progressBar = (ProgressBar) activity.findViewById(R.id.progressBar1);
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * Each branch changes tool or panel state, and the final updateToolButtons call then brings
	 * every icon in line with that state.
	 */
	public void onClick(View v) {
		if (v == penButton) {
			// In EditPoint the pen button only opens or closes its style panel and never changes
			// the tool.
			if (document.isMode(EditMode.EditPoint)) {
				if (penPanel.getVisibility() != 8) {
					penController.hide();
				} else {
					dismissPanels();
					penController.show();
				}
			} else if (!document.isTool(Workspace.Tool.Pen)) {
				setDrawTool(Workspace.Tool.Pen);
				commitDraft();
				hidePanels(false);
			} else if (penPanel.getVisibility() != 8) {
				penController.hide();
			} else {
				dismissPanels();
				penController.loadStyle(document.getPainter());
				penController.show();
			}
		} else if (v == bucketButton) {
			// A filled slot 2 overrides the bucket button in every mode.
			PendingAction action = pendingActions[2];
			if (action == null) {
				if (!document.isTool(Workspace.Tool.Bucket)) {
					setDrawTool(Workspace.Tool.Bucket);
					commitDraft();
					hidePanels(false);
				} else if (bucketTool.isShowing()) {
					bucketTool.hide();
				} else {
					dismissPanels();
					bucketTool.show();
				}
			} else {
				action.run2();
			}
		} else if (v == eraserButton) {
			if (!document.isTool(Workspace.Tool.Eraser)) {
				setDrawTool(Workspace.Tool.Eraser);
				commitDraft();
				hidePanels(false);
			}
		} else if (v == textButton) {
			// The first tap selects Text and opens the keyboard; later taps alternate between
			// showing the text menu and hiding it, and the keyboard comes back when the menu
			// hides.
			if (!document.isTool(Workspace.Tool.Text)) {
				setDrawTool(Workspace.Tool.Text);
				commitDraft();
				hidePanels(false);
				showKeyboard();
			} else if (!textTool.getMenu().isShowing()) {
				textTool.getMenu().show();
				textTool.onSelectionChanged();
			} else {
				textTool.getMenu().hide();
				textTool.onSelectionChanged();

				showKeyboard();
			}
		} else if (v == insertButton) {
			// A filled slot 5 overrides the insert button.
			PendingAction action = pendingActions[5];
			if (action == null) {
				if (!document.isTool(Workspace.Tool.Insert)) {
					setDrawTool(Workspace.Tool.Insert);
					commitDraft();
					hidePanels(false);
					insertPanel.setVisibility(View.VISIBLE);
					insertController.show();
					activity.getCoverView().postInvalidate();
				} else if (insertPanel.getVisibility() != 8) {
					insertPanel.setVisibility(View.GONE);
					insertController.show();
				} else {
					dismissPanels();
					insertPanel.setVisibility(View.VISIBLE);
					insertController.show();
					activity.getCoverView().postInvalidate();
				}
			} else {
				action.run2();
			}
		} else if (v == extraButton) {
			// A filled slot 6 overrides the extra button.
			PendingAction sButton = pendingActions[6];
			if (sButton == null) {
				// With no override, the extra button calls undo, closes panels and refreshes the
				// undo/redo buttons.
				moreMenu.undo();
				dismissPanels();
				moreMenu.refreshButtons();
			} else {
				sButton.run2();
			}
		} else if (v == menuButton) {
			// Slot 0 overrides the menu button; in EditPoint it holds the exit action from
			// onModeEntered.
			PendingAction button = pendingActions[0];
			if (button == null) {
				// Opening the menu first closes panels and commits any draft, so menu actions run
				// against the committed overlay.
				if (menuLayout.getVisibility() == 8) {
					dismissPanels();
					commitDraft();
					menuLayout.setVisibility(View.VISIBLE);
				} else {

					menuLayout.setVisibility(View.GONE);
				}
			} else {
				button.run2();
			}
		}
		updateToolButtons();
	}

	private ViewGroup topBar;

	/**
	 * Puts back the plain text icon, which also replaces the keyboard icon set in onFocusChange,
	 * and returns focus to the canvas.
	 */
	private void hideKeyboard() {
		inputMethods.hideSoftInputFromWindow(canvasView.getWindowToken(), 0);
		textButton.setImageResource(R.drawable.ic_tool_text);
		canvasView.invalidate();
		canvasView.requestFocus();
		keyboardShown = false;

	}

	/**
	 * Seven slots indexed as in getToolButton. A null action leaves the button's default
	 * behaviour, and icon 0 hides the button in EditPoint.
	 */
	private PendingAction[] pendingActions = new PendingAction[7];
	private int[] pendingIcons = new int[7];

	/**
	 * Only the helper menus are constructed here; their init methods and all view lookups run
	 * later in initialize().
	 */
	public EditorMenu(AppController appController, MainAndroidActivity activity) {
		app = appController;
		this.activity = activity;
		float density = activity.getResources().getDisplayMetrics().density;
		drawTool = new SelectionMenu3(appController, activity);
		moreMenu = new UndoRedoBar(appController, activity);
		hintController = new HintController(appController, activity);
		viewController = new ResizeHandles(appController, activity);
		drawController = new SelectionMenu(appController, activity);
		// 55 dp to pixels with rounding: density 2.0 gives 110 + 0.5 = 110.5, cast to 110; density
		// 1.5 gives 82.5 + 0.5 = 83.
		this.buttonSizePx = (int) ((density * 55f) + 0.5f);
	}
	
	/**
	 * Every tool button reports to this class's onClick, which tells them apart by reference.
	 */
	private void findToolButtons() {
		topBar = ((RelativeLayout) activity.findViewById(R.id.topbar));
		penButton = ((ImageButton) activity.findViewById(R.id.toolPenButton));
		penButton.setOnClickListener(this);
		bucketButton = (ImageButton) activity
				.findViewById(R.id.toolColorButton);
		bucketButton.setOnClickListener(this);
		eraserButton = (ImageButton) activity
				.findViewById(R.id.toolEraserButton);
		eraserButton.setOnClickListener(this);
		textButton = (ImageButton) activity.findViewById
				(R.id.toolTextButton);
		textButton.setOnClickListener(this);
		insertButton = (ImageButton) activity
				.findViewById(R.id.toolInsertButton);
		insertButton.setOnClickListener(this);
		extraButton = (ImageButton) activity
				.findViewById(R.id.toolExtraButton);
		extraButton.setOnClickListener(this);
		menuButton = (ImageButton) activity
				.findViewById(R.id.toolMenuButton);
		menuButton.setOnClickListener(this);
	}

	/**
	 * Must run after the activity's layout is set and before any click or mode callback. The
	 * Workspace, overlay and cursor are fetched first because the panel controllers built below
	 * receive the document.
	 */
	public void initialize() {
		canvasView = activity.getPadView();
		inputMethods = (InputMethodManager) activity
				.getSystemService("input_method");
		document = app.getEditor();
		textTool = app.getFileOps();
		docStore = app.getUndoManager();
		history = document.getOverlay();
		scrollState = document.getCursor();
		pointerTool = new EditMenuPopup(app, activity);
		selectionMenu = new SelectionMenu2(app, activity);
		// The helpers built in the constructor are initialised before the buttons and panels are
		// looked up.
		viewController.attach();
		drawTool.init();
		drawController.init();
		moreMenu.init();
		hintController.bindViews();
		findToolButtons();
		initProgressBar();
		initPenPanel();
		initBucketPanel();
		initInsertPanel();
		initMenu();

		textTool.getMenu().setUp();
		// getHeight returns 0 if the canvas has not been laid out yet, so in that case both
		// heights start at 0.
		canvasHeight = (float) canvasView.getHeight();
		cacheHeight = canvasHeight;
	}

	/**
	 * Empties one slot and redraws the icons; an index outside 0 to 6 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void clearPendingAction(int index) {
		pendingActions[index] = null;
		pendingIcons[index] = 0;
		updateToolButtons();
	}

	/**
	 * Closing started by the user hides the beginner hints.
	 */
	public void dismissPanels() {
		hidePanels(true);
	}

	/**
	 * Closes every panel and pop-up. userInitiated true hides hints and false shows them; the tool
	 * switches in onClick pass false.
	 */
	public void hidePanels(boolean userInitiated) {
		HintController.setHintsVisible(!userInitiated);
		menuLayout.setVisibility(View.GONE);
		penPanel.setVisibility(View.GONE);
		bucketTool.hide();
		textTool.getMenu().hide();
		moreMenu.hide();
		drawTool.consumeBack();
		penController.hide();
		selectionMenu.hideButtons();
		pointerTool.hideMenu();
		insertPanel.setVisibility(View.GONE);
		// insertController.hide() is skipped only while Insert is the tool and the mode is Normal.
		boolean activeInsert = (document.isTool(Workspace.Tool.Insert)) && document.isMode(EditMode.Normal);
		if (!activeInsert)
			insertController.hide();
		activity.getCoverView().postInvalidate();
		updateToolButtons();
		// Close the keyboard if it is open and the text tool is not active
		if (!document.isTool(Workspace.Tool.Text) && keyboardShown) {
			this.hideKeyboard();
		}

	}

	public ColorPanelController getBucketTool() {
		return bucketTool;
	}

	public StylePanel getPenController() {
		return penController;
	}

	public SelectionMenu getDrawController() {
		return drawController;
	}

	ResizeHandles getViewController() {
		return viewController;
	}

	public SelectionMenu3 getSelectTool() {
		return drawTool;
	}

	public void movePointer(float x, float y) {
		pointerTool.showAt(x, y);
	}

	/**
	 * Installs an override with its icon. The icon appears only in EditPoint, where
	 * updateToolButtons draws slot icons; the override itself applies in any mode.
	 */
	public void setPendingAction(int actionNumber, PendingAction act, int imageId) {
		pendingActions[actionNumber] = act;
		pendingIcons[actionNumber] = imageId;
		updateToolButtons();
	}

	/**
	 * pos follows the getToolButton mapping; a number outside 0 to 6 yields null, and
	 * startAnimation then throws NullPointerException.
	 */
	public void animateToolButton(int pos, Animation animation) {
		getToolButton(pos).startAnimation(animation);
	}

	public void resetPanels() {
		penController.updatePreview();
		bucketTool.applyAllColors();
	}

	@Override
	public void onDocumentChanged() {
		// runOnUiThread runs the block at once when already on the UI thread and otherwise posts
		// it there, so this listener may be called from any thread.
		activity.runOnUiThread(new Runnable(){@Override public void run()
		{
		moreMenu.runPending();
		hintController.onSelectionChanged(true);
		}});
	}

	/**
	 * Entering EditPoint turns the canvas on and puts the exit action into slot 0: it toggles
	 * EditPoint off and closes the panels.
	 */
	public void onModeEntered(Workspace.EditMode editMode) {
		switch (editMode) {
		case EditPoint:
			canvasView.requestFocus();
			setCanvasEnabled(true);
			setPendingAction(0, new PendingAction() {
				public void run2() {
					document.toggleMode(EditMode.EditPoint);
					dismissPanels();
				}
			}, R.drawable.ic_exit_edit_point);
			updateToolButtons();
			document.refresh();

			break;
		}
		// Hints refresh for every mode entered, not only EditPoint.
		HintController.refreshIfBeginner(true);
	}
}
