/*
 * Handles two-pointer gestures. The first event with two pointers records start coordinates and a
 * zoom baseline. Each later event pans by the average movement of both pointers and accumulates
 * the drag, then steps the zoom when the pointer spread changes enough and re-pans to keep the
 * pinch midpoint fixed. While panning at a page edge, updateExtensions arms a direction once the
 * drag passes half the page size and shows hints. When fewer than two pointers remain,
 * finishResize grows the page in the armed directions with one undo step and clears the drag
 * state.
 */
package app.strokes;

import app.undo.SizeChangeAction;
import app.undo.UndoManager;
import control.Cursor2;
import control.ToolManager;
import com.alsatro.AppController;
import com.alsatro.Page;
import com.alsatro.Workspace;
import com.alsatro.Workspace.EditMode;
import com.alsatro.ui.menu.HintController;
import drawing.model.Viewport;

/**
 * A paper resizer pans and zooms with a two-pointer gesture, and grows
 * the paper when it is dragged far enough past an edge.
 */

public class PaperResizer {

  private AppController app;
  private Viewport undoHelper;
  private Workspace editor;
  private ToolManager zoomController;
  private UndoManager commandBus;
  private Cursor2 styleManager;

  /**
   * Each array holds four values: x and y of pointer 0, then x and y of pointer 1.
   */
  private float[] startCoords = null;
  private float[] lastCoords = null;
  private float[] prevCoords = null;
  /**
   * Starts at 0 and is only raised by increaseThreshold; resetState does not lower it.
   */
  private float snapThreshold = 0f;

  /**
   * Pointer spread at the last zoom step, never below 16 base sizes.
   */
  private double baseZoom = 0d;

  private float dragX = 0;
  private float dragY = 0;

  private boolean extendedUp = false;
  private boolean extendedDown = false;
  private boolean extendedLeft = false;
  private boolean extendedRight = false;
  /**
   * 0 means no hint yet, 1 means the pan hint is showing, 2 means the release hint is showing;
   * this keeps the same hint from repeating.
   */
  private int hintState = 0;

  public PaperResizer(AppController app) {
    this.app = app;
    undoHelper = app.getDocument().getViewport();
    editor = app.getEditor();
    zoomController = editor.getToolManager();
    styleManager = editor.getCursor();
    commandBus = app.getUndoManager();
  }

  /** Finished with a paper resizing operation. */
  private void finishResize() {
    applyExtension();
    resetState();

    if (editor.isTool(Workspace.Tool.Text) && !editor.isMode(EditMode.EditPoint)) {
      app.getFileOps().tapAtCenter();
    }
  }

  private void startResize(TouchEvent event) {
    if (editor.isMode(EditMode.Normal)
        && editor.isTool(Workspace.Tool.Text)) {
      undoHelper.reset();
    }
    hintState = 0;
    startCoords = readCoords(event);
    lastCoords = startCoords;
    // The floor keeps pointers held close together from swinging the zoom ratio. With a base size
    // of 4 the floor is 64.
    baseZoom = Math.max(diagonalLength(startCoords),
        Workspace.getBaseSize() * 16f);
  }

  private double diagonalLength(float[] a) {
    return Math.hypot(a[0] - a[2], a[1] - a[3]);
  }

  private void applyExtension() {
    final Page p = editor.getPage();

    // The undo step is added before any bound changes, and only when at least one flag is set.
    if (extendedUp || extendedDown || extendedLeft
        || extendedRight) {
      // Only add an undo step if something will change
      commandBus.addAction(new SizeChangeAction(p));
    }
    // Up wins over down and left wins over right, so at most one change per axis. Each change is
    // half the current page size; a height of 1000 moves the top up by 500.
    if (extendedUp) {
      float heightDelta = editor.getPageHeight() / 2f;
      p.setTop(p.getTop() - heightDelta);
      showExtendedHint();
      p.touch();
    } else if (extendedDown) {
      float heightDelta = editor.getPageHeight() / 2f;
      p.setBottom(p.getBottom() + heightDelta);
      p.touch();
      showExtendedHint();
    }

    if (extendedLeft) {
      float widthDelta = editor.getPageWidth() / 2f;
      p.setLeft(p.getLeft() - widthDelta);
      p.touch();
      showExtendedHint();
    } else if (extendedRight) {
      float widthDelta = editor.getPageWidth() / 2f;
      p.setRight(p.getRight() + widthDelta);
      p.touch();
      showExtendedHint();
    }
  }

  /** Read the current coordinates of the first two pointers. */
  private float[] readCoords(TouchEvent event) {
    float[] coords = new float[4];
    for (int i = 0; i < 2; i++) {
      coords[i * 2] = event.pointers[i].points[0].dragX;
      coords[i * 2 + 1] = event.pointers[i].points[0].dragY;
    }
    return coords;
  }

  /** Double the threshold until it exceeds a fifth of the smaller page side. */
  private void increaseThreshold() {
    // Once the threshold exceeds a fifth of the smaller side, for example 160 on a 1000 by 800
    // page, it stops growing.
    if (snapThreshold > Math.min(editor.getPageHeight(), editor
        .getPageWidth()) / 5f) {
      //Prevent increases past this
      return;
    }
    // Values below two base sizes restart from one base size before doubling. With a base size of
    // 4: 0 becomes 8, then 16, 32 and so on.
    snapThreshold = snapThreshold < Workspace.getBaseSize() * 2.0f ? Workspace
        .getBaseSize()
        : snapThreshold;
    snapThreshold *= 2f;
  }

  /** Clear the drag state. */
  private void resetState() {
    dragX = 0;
    dragY = 0;
    styleManager.update();
    // Passing false clears all four direction flags.
    updateExtensions(false);
    prevCoords = null;
    lastCoords = null;
  }

  private void updateExtensions(boolean drawHint) {
    // Flags are cleared instead of updated when no hint is drawn or while points are being edited.
    if (!drawHint || editor.isMode(EditMode.EditPoint)) {
      extendedUp = false;
      extendedDown = false;
      extendedLeft = false;
      extendedRight = false;
      return;
    }

    final float pageHeight = editor.getPageHeight();
    final float pageWidth = editor.getPageWidth();
    // At the left edge a positive drag past half the width arms the left extension; at the right
    // edge the drag must be negative. With a width of 800, dragX 450 at the left edge arms left.
    if (styleManager.isAtLeftEdge(0) && Math.abs(dragX) > snapThreshold) {
      if (dragX < pageWidth / 2f) {
        showPanHint();
        extendedLeft = false;
      } else {
        extendedLeft = true;
        showReleaseHint();
      }
    } else if (styleManager.isAtRightEdge(0)
        && Math.abs(dragX) > snapThreshold) {
      if (dragX > -pageWidth / 2f) {
        showPanHint();
        extendedRight = false;
      } else {
        showReleaseHint();
        extendedRight = true;
      }
    }
    if (styleManager.isAtBottomEdge(0)
        && Math.abs(dragY) > snapThreshold) {
      if (dragY > -pageHeight / 2f) {
        showPanHint();
        extendedDown = false;
      } else {
        showReleaseHint();
        extendedDown = true;
      }
    } else if (styleManager.isAtTopEdge(0)
        && Math.abs(dragY) > snapThreshold) {
      if (dragY < pageHeight / 2f) {
        showPanHint();
        extendedUp = false;
      } else {
        showReleaseHint();
        extendedUp = true;
      }
    }
  }

  private void showExtendedHint() {
    HintController.showStaticMessageFor("Paper extended", 2000);
  }

  private void showPanHint() {
    if (hintState == 1) {
      return;
    }
    HintController.showStaticMessageFor(
        "Pan further to expand paper", 2000);
    hintState = 1;
    // Each time the pan hint shows again after the release hint, the threshold grows, so later
    // extensions need a longer drag.
    increaseThreshold();
  }

  private void showReleaseHint() {
    if (hintState == 2) {
      return;
    }
    HintController.showStaticMessageFor("Release to expand",
        2000);
    hintState = 2;
  }

  public void onTouch(TouchEvent event) {
    // With one pointer or none, a gesture in progress is finished.
    if (event.pointers.length <= 1) {
      if (lastCoords == null) {
        return;
      }
      finishResize();
      return;
    }
    if (startCoords == null || lastCoords == null) {
      startResize(event);
      return;
    }

    // Track current and previous points
    prevCoords = lastCoords;
    lastCoords = readCoords(event);

    if (prevCoords == null) {
      return;
    }
    if (editor.isMode(EditMode.EditPoint)) {
      app.getMenu().setToolEnabled(false);
    }
    // Apply a pan operation
    float panX = (lastCoords[0] - prevCoords[0]
        + lastCoords[2] - prevCoords[2]) * 0.5f;
    float panY = (lastCoords[1] - prevCoords[1]
        + lastCoords[3] - prevCoords[3]) * 0.5f;

    editor.pan(panX, panY);
    dragX += panX;
    dragY += panY;
    updateExtensions(true);

    // Apply a scale operation
    double curZoom = Math.max(diagonalLength(lastCoords),
        Workspace.getBaseSize() * 16f);
    // Midpoint of the two pointers
    float pCenterX = (lastCoords[0] + lastCoords[2]) / 2f;
    float pCenterY = (lastCoords[1] + lastCoords[3]) / 2f;
    // Page coordinates of the midpoint are taken before zooming so the same page point can be
    // restored afterwards.
    float lCenterX = editor.toPageX(pCenterX);
    float lCenterY = editor.toPageY(pCenterY);
    // With baseZoom 200, a spread of 250 (ratio 1.25) zooms in and 160 (0.8) zooms out. Between
    // these limits baseZoom stays unchanged, so the ratio builds up across events. When a zoom
    // step fails, baseZoom is also left unchanged.
    if (curZoom / baseZoom > 1.2) {
      if (!zoomController.zoomIn()) {
        HintController.showStaticMessageFor(
            "At maximum zoom level",2000);
        return;
      }
    } else if (curZoom / baseZoom < 0.85) {
      if (!zoomController.zoomOut()) {
        HintController.showStaticMessageFor(
            "At minimum zoom level", 2000);
        return;
      }
    } else {
      return;
    }
    baseZoom = curZoom;
    // After zooming, the view pans by how far the midpoint's page position moved on screen,
    // keeping it under the pointers.
    float screenX = editor.toScreenX(lCenterX);
    float screenY = editor.toScreenY(lCenterY);
    editor.pan(pCenterX - screenX, pCenterY
        - screenY);
  }
}
