/*
 * Listens for raw line events and, when a finished stroke's profile tracer holds no segments,
 * detaches the stroke from the workspace and may put a single dot at its first point instead. The
 * dot takes the workspace painter's style and is recorded on the bus document as a DrawingUndo
 * entry before it is added and announced.
 */
package app.handlers;

import java.util.LinkedList;

import app.events.EventManager;
import app.events.RawLineCreateEvent;
import app.events.RawLineUpdateEvent;
import app.shape.BaseShape;
import app.shape.DotShape;
import app.shape.RawLine;
import app.undo.UndoableAction;
import com.alsatro.Workspace;
import geometry.CrashLog;

/**
 * Tries to draw a dot in place of a dot line.
 */
public class PointDrawHandler extends ContactBase {
	private EventManager eventBus;

	
	public PointDrawHandler(Workspace view, EventManager bus) {
		super(view);
		
		eventBus = bus;
		bus.registerProcessor(this, RawLineUpdateEvent.EVENT_NAME);
	}
	

	private DotShape convertToShape(RawLine rl) {
		// Only a stroke with no segments qualifies; any other stroke is left alone and null is
		// returned.
		if (rl.getListener().getSegments(false).isEmpty()) {
			workspace.detachShape(rl, false);
			// A segmentless stroke is expected to hold at most one point, so more is logged but
			// still handled.
			if (rl.getPointList().size() > 1) {
				CrashLog.logStack(getClass().getSimpleName(), "no rawline segment but size is more than 1");
			}
			
			// no dot for a quick stroke with a large duration value
			if ((rl.getElapsedTime() >= 200) || rl.getDuration() <= 300) {
				DotShape dp = new DotShape(rl.getPointAt(0));

				dp.setStyle(workspace.getPainter());
				UndoableAction drawing = new DrawingUndo(dp);
				eventBus.getDocument().addAction(drawing);
				workspace.addShape(dp, false, false);
				workspace.updateShapeNotify(dp, true, false);
				
				return dp;
			}			

		}
		return null;
	}
	
	/**
	 * Tries to convert point drawn items
	 */
	@Override
	public void onRawLineCreateEvent(RawLineCreateEvent e) {
		convertToShape(e.shape2);
	}

	/**
	 * Holds exactly one dot; with any other count, both undo and redo log the problem and do
	 * nothing.
	 */
	public class DrawingUndo extends UndoableAction {
		LinkedList shapes;

		public DrawingUndo(DotShape ds) {
			shapes = new LinkedList();
			shapes.add(ds);
		}

		@Override
		public String getName() {
			return "drawing";
		}

		@Override
		public void undo(Workspace view, EventManager bus) {
			if (shapes.size() != 1) {
				CrashLog.logStack("PointUndo", "Have wrong number of shapes");
				return;
			}
			view.addShape((BaseShape)shapes.getFirst(), true, false);
		}

		@Override
		public void redo(Workspace view, EventManager bus) {
			if (shapes.size() != 1) {
				CrashLog.logStack("PointUndo", "Have wrong number of shapes");
				return;
			}
			view.detachShape((BaseShape)shapes.getFirst(), true);
			
		}
		
	}

}
