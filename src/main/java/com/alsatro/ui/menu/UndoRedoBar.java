package com.alsatro.ui.menu;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alsatro.AppController;
import com.alsatro.MainAndroidActivity;
import com.alsatro.R;
import com.alsatro.Workspace;

import app.events.EventManager;
import app.undo.UndoManager;
import app.undo.UndoableAction;

/**
 * Undo and redo buttons of the tool bar.
 * 
 *  * <dt><b>Persistent attributes:</b><dd> 
 *      pendingUndo -- set to true if user requests undo, but it
 *                     is not allowed currently. deal with it
 *                     when interaction with UI becomes allowed. 
 *      pendingRedo -- set to true if the buttons could not be refreshed.
 * 
 */
class UndoRedoBar {
  private AppController app;
  private MainAndroidActivity activity;
  private UndoManager shapes;
  private Workspace drawing;
  private ViewGroup container;
  private LinearLayout undoButton;
  private LinearLayout redoButton;
  private TextView undoLabel;
  private TextView redoLabel;
  private EventManager menu;
  private boolean pendingUndo = false;
  private boolean pendingRedo = false;
  private SelectionMenu editPointTool;

  /**
   * In point editing, the selector handles the request instead of the shape history.
   */
  private void performUndo() {
    if (drawing.isMode(Workspace.EditMode.EditPoint)) {
      editPointTool.getSelector().undo();
      return;
    } else {
      shapes.redo();
    }
  }

  private void bindButtons() {
    container = (LinearLayout) activity.findViewById(R.id.undo_redo_bar);
    undoLabel = (TextView) activity.findViewById(R.id.undo_label);
    redoLabel = (TextView) activity.findViewById(R.id.redo_label);
    undoButton = (LinearLayout) activity.findViewById(R.id.undo);
    undoButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        performUndo();
        refreshButtons();
      }
    });

    redoButton = (LinearLayout) activity.findViewById(R.id.redo);
    redoButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (drawing.isMode(Workspace.EditMode.EditPoint)) {
          editPointTool.getSelector().reset();
        } else {
          shapes.undo();
        }
        refreshButtons();
      }
    });
  }

  
  void init() {
    drawing = app.getEditor();
    menu = app.getTaskQueue();
    shapes = app.getUndoManager();
    editPointTool = app.getMenu().getDrawController();
    bindButtons();
  }

  public void hide() {
    container.setVisibility(View.GONE);
  }

  /**
   * Undoes the last change-of-state in the paper.
   */
  public void undo() {
    if (app.getSettings().hasSelection()) {
      pendingUndo = true;
      // The buttons show the stacks as they are after the deferred undo.
      pendingRedo = true;
      return;
    }
    if (drawing.isMode(Workspace.EditMode.EditPoint)) {
      editPointTool.getSelector().undo();
    } else {
      shapes.redo();
    }
  }


  /**
   * While app.getSettings().hasSelection() is true, the buttons are left as they are and marked for
   * runPending. The bar is shown only when at least one of the two buttons is visible.
   */
  void refreshButtons() {
    boolean editPointMode = drawing.isMode(Workspace.EditMode.EditPoint);
    if (app.getSettings().hasSelection()) {
      pendingRedo = true;
      return;
    }
        
    boolean visible = false;
    UndoableAction action = null;      
    // Point editing takes both labels from the selector's own history rather than from the shape
    // history.
    if (editPointMode) {
      action = editPointTool.getSelector().peek();
    } else { 
      action = shapes.peekUndo();            
    }
    if (action != null) {
      undoLabel.setText("undo " + action.getName());
      undoButton.setVisibility(View.VISIBLE);
      visible = true;
    } else
      undoButton.setVisibility(View.GONE);
    if (editPointMode) {
      action = editPointTool.getSelector().peekNothing();
    } else {
      action = shapes.peekRedo();        
    }
    if (action != null) {
      redoLabel.setText("redo " + action.getName());
      redoButton.setVisibility(View.VISIBLE);
      visible = true;
    } else
      redoButton.setVisibility(View.GONE);
    if (visible)
      container.setVisibility(View.VISIBLE);
    else
      container.setVisibility(View.GONE);
  }

  /**
   * Replays the deferred requests once, clearing each flag before acting so a second call does
   * nothing.
   */
  void runPending() {
    if (pendingUndo) {
      pendingUndo = false;
      undo();
    }
    if (pendingRedo) {
      pendingRedo = false;
      refreshButtons();
    }    
  }
  
  public UndoRedoBar(AppController appController, MainAndroidActivity activity2) {
    super();
    this.activity = activity2;
    app = appController;
  }
}
