package app.strokes;

import android.graphics.Rect;

import app.shape.BaseShape;
import app.shape.GraphShape;
import app.shape.ShapeGroup;
import app.shape.StrokeStyle;
import app.shape.Vec2;
import app.undo.StyleChangeAction;
import com.alsatro.AppController;
import com.alsatro.Workspace;
import com.alsatro.ui.menu.EditorMenu;
import curves.BezierCurve;
import geometry.GeometryUtil;
import spatial.SpatialHashSystem;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * An editor action that picks the nearest shape group under the pointer
 * and restyles it.
 */
class ShapePicker {
  private AppController app;
  private Workspace editor;
  private SpatialHashSystem document;
  private EditorMenu toolbar;
  private float startX;
  private float startY;
  private int layer;
  /**
   * Maps each changed shape to its style before the first change, and is flushed as one undo
   * action.
   */
  private HashMap changes = new HashMap();

  class DistanceComparator implements Comparator {

    Vec2 origin;
    float tolerance;

    public DistanceComparator(Vec2 pt, float tol) {
      origin = pt;
      tolerance = tol;
    }

    @Override
    public int compare(Object o1, Object o2) {
      return compareByDistance((ShapeGroup) o1, (ShapeGroup) o2);
    }

    /**
     * Shapes of equal length compare as equal.
     */
    public int compareByDistance(ShapeGroup a, ShapeGroup b) {
      if (a == b) {
        return 0;
      }
      // Compare by midpoint screen distance, then length
      Rect ar = a.getBounds();
      Rect br = b.getBounds();

      final double al = a.getLength();
      final double bl = b.getLength();

      // Check if the lengths are approx equal
      if (GeometryUtil.isApproxEqual(al, bl, 0.3,
          2 * tolerance * tolerance)
          && ar != null && br != null) {
        double ad = Vec2.ofRectCenter(ar).distanceTo(origin);
        double bd = Vec2.ofRectCenter(br).distanceTo(origin);
        if (Math.abs(ad - bd) > tolerance / 2f) {
          return (ad < bd) ? -1 : 1;
        }
      }

      // More specific shapes (smaller)
      // should come first
      return Double.compare(al, bl);
    }
  }

  public ShapePicker(AppController app) {
    editor = app.getEditor();
    this.app = app;
    document = editor.getSelector();
    toolbar = app.getMenu();
  }

  private void flushChanges() {
    if (changes.isEmpty()) {
      return;
    }
    // Send changes to the document and clear
    app.getUndoManager().addAction(new StyleChangeAction(changes));
    // A new map is created rather than cleared, because the pushed action holds the old map.
    changes = new HashMap();
  }

  private BaseShape pickNearest(
      final Collection shapes, int layer, Vec2 pt) {
    // Find a suitable shape
    LinkedList tmp = new LinkedList();
    for (BaseShape s : (Collection<BaseShape>) shapes) {
      if (s instanceof ShapeGroup) {
        tmp.add((ShapeGroup) s);
      }
    }
    Collections.sort(tmp, new DistanceComparator(pt, editor
        .getScaledBaseSize()));

    // Apply layer to the selected group
    // and all contained objects
    final ShapeGroup g = (ShapeGroup) tmp.poll();
    if (g == null) {
      return null;
    }
    applyOrder(g, layer);
    g.touch();

    // Locking the contents is applied only while bounds are shown.
    if (!editor.showBounds) {
      return g;
    }

    // Update the visibility of contained items
    HashSet contents = new HashSet();
    // Curves are replaced by their parent group, so locking applies per group; curves without a
    // group are skipped.
    for (Object s : g.getElements(true, false)) {
      if (s instanceof BezierCurve) {
        s = ((BezierCurve) s).parentGroup;
        if (s == null) {
          continue;
        }
      }
      contents.add(s);
    }
    for (Object s : contents) {
      if (s == null) {
        continue;
      }
      if (((GraphShape) s).isClearOf(editor
          .getScaledBaseSize())) {
        applyLocked((BaseShape) s, false);
      } else {
        applyLocked((BaseShape) s, true);
      }
    }
    return g;
  }

  /**
   * Apply a layer to the shape, recording its previous style
   * 
   * @param s
   *            Shape to change
   * @param layer
   *            New layer
   */
  private void applyOrder(BaseShape s, int layer) {
    StrokeStyle z = s.getStyle();
    // The layer is stored as the fill colour, so an equal value means no change and no undo
    // record.
    if (z.getFillColor() == layer) {
      return;
    }
    // Keeps the first pre-change copy; a second change to the same shape before a flush keeps
    // the recorded original.
    if (!changes.containsKey(s)) {
      changes.put(s, new StrokeStyle(z));
    }
    s.getStyle().setFillColor(layer);
    editor.refresh();
  }

  private void applyLocked(BaseShape s, boolean locked) {

    StrokeStyle z = s.getStyle();
    // locked is written as the visibility flag, so a locked shape ends up visible.
    if (z.isVisible() == locked) {
      return;
    }
    if (!changes.containsKey(s)) {
      changes.put(s, new StrokeStyle(z));
    }
    s.getStyle().setVisible(locked);
    editor.updateShapeNotify(s, false, false);
  }

  void onDown(TouchEvent event) {
    startX = event.x();
    startY = event.y();

    Vec2 pt = new Vec2(startX, startY);
    final Collection shapes = document.queryPointNearby(pt);
    pickNearest(shapes, layer, pt);
  }

  void onTouch(TouchEvent event) {
    if (event.isDown()) {
      layer = toolbar.getBucketTool().currentColor();
      onDown(event);
      return;
    } else if (event.isUp()) {
      flushChanges();
      return;
    }
    // Test bounds for an approx radius from the start
    float x = event.x();
    float y = event.y();
    // The query is repeated only after the pointer leaves a square of one cell size around the
    // last query point.
    if (Math.abs(x - startX) <= document.getCellSize()
        && Math.abs(y - startY) <= document.getCellSize()) {
      return;
    }

    // The user has panned enough distance to justify another query
    Vec2 pt = new Vec2(x, y);
    final Collection shapes = document.queryPointNearby(pt);
    pickNearest(shapes, layer, pt);
    startX = x;
    startY = y;
  }

  public void finish() {
    // Push grouped changes to history manager
    flushChanges();
  }
}
