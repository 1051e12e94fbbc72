/*
 * Fills the insert panel with one item per entry of the bundled Shapes asset folder, then one per
 * file in the shape storage directory. It also routes the panel's three buttons to taking a photo,
 * picking an image or reloading. Items are built only when the panel is shown while empty or when
 * refresh is pressed, so showing it again reuses the items it already has.
 */
package com.alsatro.ui.insert;

import android.view.View;

import com.alsatro.AppController;
import com.alsatro.MainAndroidActivity;
import com.alsatro.R;
import com.alsatro.ui.PadView;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;

import app.export.FileUtil;

import app.storage.StoragePaths;

public class InsertPanelController implements View.OnClickListener {
  private final AppController app;
  private final View homeButton;
  private final View menuButton;
  private final View refreshButton;
  private final PadView pad;
  private final InsertObjectPanel panel;
  private final JSONArray shapeList = null;
  private final MainAndroidActivity activity;


  /**
   * Clears first so that a reload does not duplicate items; asset shapes always come before user
   * files in the panel.
   */
  private void reloadPanel() {
    panel.clearItems();
    panel.postInvalidate();

    addShapes();
    addFiles();
  }

  private void addShapes() {
    try {
      String[] shapeFiles = activity.getAssets().list("Shapes");
      for (String fileName : shapeFiles) {
        InsertItem item = new ShapeAssetItem(fileName, app.getSettings(), activity.getAssets());
        panel.addItem(item);
      }
    } catch (IOException ex) {
      // An unreadable asset folder is only logged; reloadPanel still goes on to add user files.
      ex.printStackTrace();
    }
  }

  private void addFiles() {
    File shapeDirectory = FileUtil.getOrCreateDirectory(StoragePaths.svgShapesDirectory, true);
    // A missing directory (null) or one that cannot be listed leaves the panel with asset shapes
    // only.
    if (shapeDirectory == null) {
      return;
    }

    File[] files = shapeDirectory.listFiles();
    if (files == null) {
      return;
    }

    for(File file : files) {
      InsertItem item = new FileItem(file, app.getSettings());
      // FileItem's constructor does not set fileName, so it is taken here from the file's own
      // name.
      item.setFileName(file.getName());
      panel.addItem(item);
    }
  }

  public void hide() {
    panel.setVisibility(View.GONE);
  }

  public void show() {
    panel.setVisibility(View.VISIBLE);

    if (panel.isEmpty()) {
      reloadPanel();
    }

    panel.invalidate();
  }

  public InsertPanelController(AppController app, MainAndroidActivity activity) {
    this.app = app;
    this.activity = activity;

    pad = activity.getPadView();
    panel = (InsertObjectPanel) activity.findViewById(R.id.object_panel);
    panel.setup(app, activity);

    homeButton = activity.findViewById(R.id.q_insert_photo);
    homeButton.setOnClickListener(this);

    menuButton = activity.findViewById(R.id.q_insert_pick);
    menuButton.setOnClickListener(this);

    refreshButton = activity.findViewById(R.id.q_insert_refresh);
    refreshButton.setOnClickListener(this);
  }

  public void onClick(View v) {
    if (v == homeButton) {
      activity.takePhoto();
    } else if (v == menuButton) {
      activity.pickImage();
    } else if (v == refreshButton) {
      reloadPanel();
      pad.requestFocus();
    }
  }
}
