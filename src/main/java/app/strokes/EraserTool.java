/*
 * Erases shapes as a single pointer moves. Each touch sample goes through onTouch into onMove,
 * which either erases every shape the spatial index returns along the segment since the last
 * point, or, after a pause, erases the shape found at a smoothed anchor point. Each erase pass
 * gathers the detached shapes in a set and posts one CollectionEvent only if something was
 * removed. A down event clears lastPoint so the next sample starts a fresh pass.
 */
package app.strokes;

import app.ellipse.Ellipse;
import app.events.CollectionEvent;
import app.events.EventManager;
import app.shape.ArcShape;
import app.shape.BaseShape;
import app.shape.ShapeGroup;
import app.shape.Vec2;
import com.alsatro.Workspace;
import curves.BezierCurve;
import finder.ShapeFinder;
import spatial.SpatialHashSystem;

import java.util.Collection;
import java.util.HashSet;

class EraserTool {

  private Workspace editor;
  private SpatialHashSystem document;
  private EventManager history;

  private Vec2 lastPoint;
  private Vec2 anchorPoint;

  private long anchorTime;

  private double threshold = 0;

  public EraserTool(EventManager history, Workspace editor) {
    this.editor = editor;

    document = editor.getSelector();
    this.history = history;
  }

  /**
   * Null, unindexed and group shapes are skipped. A curve whose parent is an ArcShape or Ellipse
   * removes the whole parent, detached with true, instead of the curve alone. Any other shape is
   * detached with false. Each removed shape goes into the caller's set, so duplicates collapse.
   */
  private void eraseShape(BaseShape found, HashSet eraseShapes) {
    if (found == null) {
      return;
    }
    if (!found.isIndexed()) {
      return;
    }
    if (found instanceof ShapeGroup) {
      return;
    }
    if (found instanceof BezierCurve) {
      BezierCurve c = (BezierCurve) found;
      BaseShape g = c.parentGroup;
      if (g != null) {
        g.touch();
        if (g instanceof ArcShape || g instanceof Ellipse) {
          // Erase the entire group
          editor.detachShape(g, true);
          eraseShapes.add(g);
          return;
        }
      }
    }
    editor.detachShape(found, false);
    eraseShapes.add(found);
  }

  private void eraseAlong(Vec2 or) {
    final ShapeFinder f = new ShapeFinder(or, editor);
    HashSet eraseShapes = new HashSet();
    BaseShape found = f.find();
    eraseShape(found, eraseShapes);
    if (!eraseShapes.isEmpty()) {
      history.post(new CollectionEvent(eraseShapes));
    }
  }

  private void eraseRegion(Vec2 start, Vec2 end) {
    final Collection shapes = document.queryLine(start, end, 0,
        0f);
    HashSet eraseShapes = new HashSet();
    for (BaseShape found : (Collection<BaseShape>) shapes) {
      eraseShape(found, eraseShapes);
    }
    if (!eraseShapes.isEmpty()) {
      history.post(new CollectionEvent(eraseShapes));
    }
  }

  // Erases along the path once the point is far enough from the last
  // point, or around the anchor point after a pause
  private void onMove(Vec2 point, final long time) {
    if (lastPoint == null) {
      setAnchor(point, time);
      // Backdating the anchor by 450 ms lets the pause branch fire about 150 ms after the stroke
      // starts instead of 600 ms.
      anchorTime = anchorTime - 450;
      anchorPoint = point.clone();
      // The threshold is eight scaled base sizes measured as Manhattan distance. With a base size
      // of 4 it is 32, so a move of dx 20 and dy 15 (sum 35) erases along the segment.
      threshold = editor.getScaledBaseSize() * 8f;
      return;
    }
    if (point.manhattanDistance(lastPoint) > threshold) {
      eraseRegion(lastPoint, point);
      setAnchor(point, time);
    } else if ((time - anchorTime) > 600) {
      eraseAlong(anchorPoint);
      setAnchor(point, time);
    } else {
      // Otherwise the anchor is blended toward the current point with factor 0.3, so brief jitter
      // does not move the erase spot much.
      final double blendFactor = 0.3;
      anchorPoint = anchorPoint.interpolate(point, blendFactor);
    }
  }

  private void setAnchor(Vec2 point, final long time) {
    lastPoint = point;
    anchorPoint = point.clone();
    anchorTime = time;
  }

  public void onTouch(TouchEvent event) {
    if (event.isDown()) {
      lastPoint = null;
    }
    // Only the first sample of the first pointer is used.
    Vec2 pt = event.pointers[0].points[0];
    onMove(pt, event.time());
  }
}
