/*
 * Shows a popup of three buttons (multi-select, paper colour and page size) arranged around a
 * workspace point. The buttons are built once in the constructor, put in a container that is added
 * to the main layout, and hidden. showAt converts the point to screen coordinates and places the
 * buttons around it. Each button hides the menu after it acts.
 */
package com.alsatro.ui.menu;

import android.view.View;
import android.widget.RelativeLayout;

import com.alsatro.AppController;
import com.alsatro.MainAndroidActivity;
import com.alsatro.R;
import com.alsatro.Workspace;

import selection.History;

import dialogs.PaperSizeDialog;

import yuku.ambilwarna.AmbilWarnaDialog;

class EditMenuPopup {
  private AppController mainController;
  private EditorMenu editor;
  private History toolState;
  private Workspace board;
  private RelativeLayout container, parentLayout;
  private MainAndroidActivity activity;
  private MenuButton selectShapesButton;
  private MenuButton pageSizeButton;
  private MenuButton paperColorButton;

  private void buildButtons() {
    container = new RelativeLayout(activity);

    selectShapesButton = new MenuButton(activity,
        R.drawable.q_multi_select, "Select\nshapes", new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        board.setModeAndRemember(Workspace.EditMode.SelectMulti);
        toolState.reset();
        hideMenu();
      }
    });

    paperColorButton = new MenuButton(activity,
        R.drawable.q_paper_color_change, "Paper\ncolor", new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The paper colour is picked without transparency.
        showColorPicker(false);
        hideMenu();
      }
    });

    pageSizeButton = new MenuButton(activity, R.drawable.q_page_size, "Page\nsize",
        new View.OnClickListener() {
      public void onClick(View v) {
        PaperSizeDialog dialog = new PaperSizeDialog();
        dialog.setup(board, mainController.getUndoManager());
        dialog.show(activity.getSupportFragmentManager(), "paperSizeDialog");
        hideMenu();
      }
    });

    selectShapesButton.show();
    paperColorButton.show();
    pageSizeButton.show();

    parentLayout = (RelativeLayout) activity.findViewById(R.id.main_layout);
    container.addView(selectShapesButton.getContainer());
    container.addView(pageSizeButton.getContainer());
    container.addView(paperColorButton.getContainer());
    parentLayout.addView(container);

    // Starts hidden; only showAt makes the container visible.
    hideMenu();
  }

  private void showColorPicker(boolean supportTransparent) {
    // The picker opens on the current page fill colour, so getPage must not be null here.
    int backColor = board.getPage().getPaintStyle().getFillColor();
    AmbilWarnaDialog colorPicker;
    colorPicker = new AmbilWarnaDialog(activity, backColor, supportTransparent,
        new AmbilWarnaDialog.OnAmbilWarnaListener() {
      @Override
      public void onCancel(AmbilWarnaDialog dialog) {}

      @Override
      public void onOk(AmbilWarnaDialog dialog, int color) {
        // After the fill is set, the page is marked as changed, the viewport is refreshed and the
        // editor panels are reset.
        board.getPage().getPaintStyle().setFillColor(color);
        board.getPage().touch();
        mainController.getDocument().getViewport().refresh();
        editor.resetPanels();
      }
    });
    colorPicker.show();
  }

  void hideMenu() {
    container.setVisibility(View.INVISIBLE);
  }

  public void showAt(float x, float y) {
    // The inputs are workspace coordinates; button positions are set in screen pixels.
    x = board.toScreenX(x);
    y = board.toScreenY(y);

    // Spacing scales with button height. For a 120 px button, normal = 100, so the top button sits
    // 100 above, and the two lower buttons sit 60 below and 110 to each side.
    int normalSpaceSize = Math.round(selectShapesButton.getButtonHeight() / 1.2f);
    int inspectionSpaceSize = Math.round(normalSpaceSize * 0.6f);
    int clearPageSpaceSize = Math.round(normalSpaceSize * 1.1f);

    // Select sits above the point, paper colour at lower right and page size at lower left,
    // forming a triangle.
    selectShapesButton.setPosition((int) x, (int) y - normalSpaceSize);
    paperColorButton.setPosition((int) x + clearPageSpaceSize,
        (int) y + inspectionSpaceSize);
    pageSizeButton.setPosition((int) x - clearPageSpaceSize,
        (int) y + inspectionSpaceSize);
    container.setVisibility(View.VISIBLE);
  }

  EditMenuPopup(AppController controller, MainAndroidActivity owner) {
    mainController = controller;
    activity = owner;
    editor = controller.getMenu();
    toolState = controller.getEditor().getOverlay();
    board = controller.getEditor();
    buildButtons();
  }
}
