/*
 * Builds a lasso selection from one pointer's drag. beginLasso starts a point list and the
 * screen-space outline and dot paths. onTouch adds a vertex when the pointer strays from the
 * straight line through the current anchor, or when it pauses. endLasso triangulates the polygon,
 * queries the spatial index with the triangles, and selects the non-group shapes found. The three
 * Path objects are registered with the cover view once and are reset rather than replaced, so the
 * view keeps drawing them.
 */
package app.strokes;

import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import com.alsatro.AppController;
import com.alsatro.Workspace;
import com.alsatro.Workspace.EditMode;
import com.alsatro.ui.CoverView;
import com.alsatro.ui.menu.EditorMenu;

import app.shape.BaseShape;
import app.shape.ShapeGroup;
import app.shape.Vec2;
import selection.History;
import selection.History.HistoryAction;
import curves.CurveMath;
import geometry.GeometryUtil;
import geometry.ShapeGroupUtil;
import spatial.SpatialHashSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Lasso selector allows users to select shapes by drawing around them.
 * 
 * <p>
 * The selector draws a temporary outline on the cover view, which is
 * adjusted as the user draws their selector. When the outline completes,
 * the area is converted to a collection of triangles, and all the objects
 * inside these triangles are found.
 */
public class LassoSelector {

  private Workspace editor;
  private CoverView view;
  private History selectionManager;
  private SpatialHashSystem document;
  private EditorMenu toolbar;
  /**
   * Lasso vertices in page coordinates. The first one doubles as the fallback query point in
   * endLasso.
   */
  private List points = new ArrayList();
  private Rect bounds;

  private Vec2 anchorPoint;
  /**
   * Direction vector from the anchor, used to define the line for the deviation test in onTouch.
   */
  private Vec2 dragOffset;
  private Vec2 lastPoint;

  private long lastTime;

  private Path lassoPath = new Path();
  private Path dotPath = new Path();

  private Paint fillPaint = new Paint();
  private Paint strokePaint = new Paint();
  private Paint fillStrokePaint = new Paint();
  private float dotRadius;

  public LassoSelector(AppController app) {
    editor = app.getEditor();
    view = app.getActivity().getCoverView();
    selectionManager = editor.getOverlay();
    document = editor.getSelector();
    toolbar = app.getMenu();

    fillPaint.setStyle(Paint.Style.FILL);
    fillPaint.setARGB(32, 0, 100, 255);

    fillStrokePaint.setStyle(Paint.Style.FILL_AND_STROKE);

    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setARGB(255, 0, 100, 255);

    // The dash on and off lengths both equal dotRadius. The outline width is one density unit.
    dotRadius = Workspace.getBaseSize();
    strokePaint.setStrokeWidth(app.getDocument().getViewMetrics().getDensity() * 1f);
    float[] intervals = new float[] { dotRadius, dotRadius };
    strokePaint.setPathEffect(new DashPathEffect(intervals, 0));

    strokePaint.setDither(true);
    strokePaint.setAntiAlias(true);

    // The same lassoPath is registered twice, once for the translucent fill and once for the
    // dashed outline.
    view.addPath(lassoPath, fillPaint);
    view.addPath(lassoPath, strokePaint);
    view.addPath(dotPath, fillStrokePaint);
  }

  private void beginLasso(TouchEvent event) {
    // Leftover vertices from an earlier gesture are cleared so they don't mix into the new
    // polygon.
    if (!points.isEmpty()) {
      clearLasso();
    }
    // Refreshed each gesture so dot size follows the current scale.
    dotRadius = editor.getScaledBaseSize();

    bounds = editor.getPageRect(0f);

    anchorPoint = lastPoint = event.pointers[0].points[0];
    dragOffset = new Vec2(0, 0);

    points.add(lastPoint);
    float mdx = editor.toScreenX(lastPoint.x);
    float mdy = editor.toScreenY(lastPoint.y);

    lassoPath.moveTo(mdx, mdy);
    // Each vertex is marked with a small circle of a quarter dotRadius.
    dotPath.addCircle(mdx, mdy, dotRadius / 4f, Path.Direction.CCW);

    lastTime = event.time();
    view.invalidate();
  }

  private void endLasso() {
    if (points.isEmpty()) {
      return;
    }
    // The csp array outlives clearLasso below and is used again for the menu position after points
    // is emptied.
    Vec2[] csp = new Vec2[points.size()];
    points.toArray(csp);
    List triangles = GeometryUtil.triangulate(csp);

    // Find all shapes in the area
    Collection shapes = document.queryByList(triangles);

    // An area query that finds nothing, for example from a tap that left one vertex, falls back to
    // a point query at the start with a radius of one scaled base size.
    if (shapes.isEmpty()) {
      // none found -- try the start point
      shapes = document.queryPoint((Vec2) points.get(0), editor.getScaledBaseSize());
    }
    // The outline is cleared before selecting, so it disappears whether or not anything was found.
    clearLasso();

    // Add all shapes to current selection
    HashSet shapeSet = new HashSet();
    for (BaseShape shape : (Collection<BaseShape>) shapes) {
      // Groups are not selected, and the set means a shape returned more than once is selected
      // only once.
      if (shape instanceof ShapeGroup) {
        continue;
      }
      shapeSet.add(shape);
    }
    selectionManager.select((BaseShape[]) shapeSet.toArray(new BaseShape[shapeSet
        .size()]));

    // Rectangle around all lasso vertices; the menu is placed at its centre.
    final Rect r = ShapeGroupUtil.expandRectToPoints(null, csp);
    // Show the menu if the selection changed
    HistoryAction action = selectionManager.getLastAction();
    // Only these three actions count as a selection change worth showing the menu for.
    if (action == HistoryAction.NewSet
        || action == HistoryAction.AddShapes
        || action == HistoryAction.RemoveShapes) {
      toolbar.refreshSelectionMenu(r.centerX(), r.centerY());
    }

    // Once the lasso is used, go back to select mode
    if (editor.isMode(EditMode.SelectMulti))
      editor.toggleMode(EditMode.SelectMulti);
    editor.refresh();
  }

  void onTouch(TouchEvent event) {
    fillPaint.setARGB(32, 0, 100, 255);
    strokePaint.setARGB(255, 0, 100, 255);
    if (event.isDown()) {
      beginLasso(event);
      return;
    } else if (event.isUp()) {
      endLasso();
      return;
    }
    Vec2 pt = event.pointers[0].points[0];
    // Samples within twice dotRadius of the anchor are ignored, which avoids very short segments.
    if (pt.isWithin(anchorPoint, dotRadius * 2.0f)) {
      return;
    }
    // The offset from the anchor is accumulated into dragOffset, and d measures how far pt lies
    // from the line through the anchor along that direction.
    Vec2 newOffset = pt.minus(anchorPoint);
    dragOffset.addInPlaceXY(newOffset.x, newOffset.y);
    double d = CurveMath.distanceToLine(pt, anchorPoint,
        anchorPoint.add(dragOffset));
    // A vertex is added when the deviation exceeds dotRadius or more than 500 ms passed since the
    // last vertex.
    if (d > dotRadius || (event.time() - lastTime) > 500) {
      points.add(pt);

      float mdx = editor.toScreenX(lastPoint.x);
      float mdy = editor.toScreenY(lastPoint.y);

      lassoPath.lineTo(mdx, mdy);
      dotPath.addCircle(mdx, mdy, dotRadius / 4f, Path.Direction.CCW);
      // dragOffset becomes pt minus lastPoint, the direction of the latest step, which sets the
      // line for the next deviation test.
      dragOffset.x = pt.x;
      dragOffset.y = pt.y;
      dragOffset.addInPlaceXY(-lastPoint.x, -lastPoint.y);

      anchorPoint = pt;
      view.invalidate();
      lastTime = event.time();
    }
    // lastPoint follows every sample, even those that add no vertex.
    lastPoint = pt;
  }

  /**
   * Empties the paths in place so they stay registered with the view, drops all vertices and
   * repaints.
   */
  void clearLasso() {
    lassoPath.reset();
    dotPath.reset();
    points.clear();
    view.invalidate();
  }
}
