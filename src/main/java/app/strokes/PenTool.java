/*
 * Turns one-pointer touches into a RawLine stroke. A down inside the page bounds creates a
 * connector, adds it to the editor and builds a PointSampler for it. Each event's samples go
 * through the sampler into the stroke, and the RawLineUpdateEvent is posted again whenever its
 * handled flag is set. On up, the stroke's timing is set, its creation is announced and a small
 * stroke is scaled down. onTimeout finishes a still-open stroke, posting a RawLineCreateEvent if
 * it is long enough and otherwise hiding and detaching it.
 */
package app.strokes;

import android.graphics.Rect;
import android.util.Log;

import app.events.Event;
import app.events.EventManager;
import app.events.RawLineCreateEvent;
import app.events.RawLineUpdateEvent;
import app.shape.RawLine;
import app.shape.ShapeManager;
import app.shape.Vec2;
import app.undo.UndoManager;
import control.Cursor2;
import com.alsatro.Workspace;

class PenTool {

  private EventManager history;
  private Workspace editor;
  private PointSampler strokeBuilder;
  private ShapeManager strokeFactory;
  private Cursor2 styleManager;
  private UndoManager toolState;
  private TouchManager settings;
  private Event drawCommand;
  /**
   * Null between strokes; set on down or on the first move without a stroke.
   */
  RawLine currentStroke;
  private RawLine pendingStroke;
  private boolean showGuides = false;
  /**
   * Set by a down outside the page so that the moves and the up of that gesture are ignored.
   */
  private boolean skipNextUp = false;

  public PenTool(EventManager history, Workspace editor, TouchManager settings) {
    this.history = history;
    this.editor = editor;
    this.settings = settings;

    toolState = history.getDocument();
    strokeFactory = this.editor.getScheduler();
    styleManager = this.editor.getCursor();
  }

  private void addPoints(TouchEvent event) {
    if (event.pointers.length > 1) {
      Log.e("DrawAction", "More than 1 pointer in draw action");
    }
    // Only the first pointer's samples are used, and a null from the sampler drops that point.
    for (TimedPoint tp : event.pointers[0].points) {
      final Vec2 newPoint = strokeBuilder.sample(tp.x, tp.y, tp.time);

      if (showGuides) {
        // Add a debug point for the original point
        pendingStroke.addPoint(newPoint.offsetY(-100), tp.time);
      }
      if (newPoint != null) {
        currentStroke.addPoint(newPoint, tp.time);
      }
    }
    // The handled flag gates posting: it starts true, so the first batch of points posts the
    // update, and later batches post again only after the flag has been set back to true.
    if (drawCommand.handled) {
      drawCommand.handled = false;
      history.post(drawCommand);
    }
  }

  public void onTouch(TouchEvent event) {
    if (event.isDown()) {
      if (!editor.getPage().getBounds().contains(event.x(), event.y())) {
        skipNextUp = true;
        return;
      }
      currentStroke = strokeFactory.createConnector();
      editor.addShape(currentStroke, false, false);
      drawCommand = new RawLineUpdateEvent(currentStroke);
      drawCommand.handled = true;
      strokeBuilder = new PointSampler(currentStroke);
      addPoints(event);
    } else if (event.isUp()) {
      if (skipNextUp) {
        skipNextUp = false;
        return;
      }
      addPoints(event);
      currentStroke.setTiming(event.time(), settings.downTime);
      strokeFactory.announceCreated(currentStroke);
      final Rect dirty = strokeBuilder.dirtyRect;

      // Calculate an appropriate base stroke size
      float baseSize = editor.getScaledBaseSize();
      // With a base size of 4, maxSize is 24: a 12-unit stroke gets scale 0.5, an 18-unit stroke
      // gets 0.75, and a stroke of 24 or more keeps its scale. The scale never drops below 0.5.
      float size = Math.max(dirty.width(), dirty.height());
      float maxSize = baseSize * 6f;
      if (size < maxSize) {
        float strokeWidth = Math.max(size / maxSize, 0.5f);
        currentStroke.getListener().setScale(strokeWidth);
      }

      currentStroke = null;
    } else {
      if (skipNextUp) {
        return;
      }
      // A move with no open stroke, for example after onTimeout cleared it, starts a new stroke
      // without a down.
      if (currentStroke == null) {
        currentStroke = strokeFactory.createConnector();
        editor.addShape(currentStroke, false, false);
        drawCommand = new RawLineUpdateEvent(currentStroke);
        drawCommand.handled = true;
        strokeBuilder = new PointSampler(currentStroke);
      } 
      addPoints(event);
      editor.refresh();
    }
  }

  public void onTimeout(long time) {
    if (currentStroke != null) {
      // Make sure time values make sense
      currentStroke.setTiming(time, settings.downTime);

      // Once complete, report changes to history
      if (currentStroke.getTotalLength() > editor
          .getScaledBaseSize() * 20f && currentStroke.getElapsedTime() > 800) {

        Event e = new RawLineCreateEvent(currentStroke);
        e.handled = false;
        history.post(e);
      } else {
        currentStroke.visible = false;
        editor.detachShape(currentStroke, true);
      }

      currentStroke = null;
    }
  }
}
