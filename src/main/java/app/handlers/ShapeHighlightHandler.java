/*
 * On a raw line create event, runs the stroke's ProfileTracer analysis in a fixed order. Peaks,
 * corners and smoothing come first, then the peaks and corners are drawn on the debug canvas when
 * one exists. After that it builds segments, flags sharp turns, refreshes the monotonic data and
 * prunes the segments.
 */
package app.handlers;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.HashMap;
import java.util.List;

import debug.DebugDraw;
import app.events.Event;
import app.events.EventManager;
import app.events.RawLineCreateEvent;
import app.events.RawLineUpdateEvent;
import app.layout.ProfileTracer;
import app.shape.RawLine;
import app.shape.Vec2;
import com.alsatro.Workspace;

public class ShapeHighlightHandler extends ContactBase {
	private HashMap shapeCache = new HashMap();
	private EventManager eventBus;

	

	public ShapeHighlightHandler(Workspace view, EventManager bus) {
		super(view);
		eventBus = bus;
		bus.registerProcessor(this, RawLineUpdateEvent.EVENT_NAME);
	}

	// debug overlay: peaks in red, corners in blue
	private void drawHighlights(ProfileTracer pt, List ps) {
		// With no debug canvas the overlay is skipped, but the tracer steps in handle still run.
		Canvas c = DebugDraw.getInstance().getCanvas();
		if (c == null)
			return;
		
		Paint p = new Paint();
		p.setColor(Color.RED);

		if (pt.peaks != null)
			for (int i : (List<Integer>) pt.peaks) {
				c.drawCircle(((Vec2) ps.get(i)).x, ((Vec2) ps.get(i)).y, 5, p);
			}
		p.setColor(Color.BLUE);
		if (pt.corners != null)
			for (int i : (List<Integer>) pt.corners) {
				c.drawCircle(((Vec2) ps.get(i)).x, ((Vec2) ps.get(i)).y, 5, p);
			}
	}
	
	@Override
	public void handle(Event e) {
		if (e instanceof RawLineUpdateEvent) {
			RawLine rl = ((RawLineUpdateEvent)e).shape2;
			ProfileTracer pt = rl.getListener();
			
			
			// Create events are a subtype of update events, so this check picks out creates; plain
			// updates do nothing.
			if (e instanceof RawLineCreateEvent) {
				pt.computePeaks();
				pt.computeCorners();
				pt.computeSmoothing();
				drawHighlights(pt, rl.getPointList());
				pt.buildSegments();
				pt.flagSharpTurns();
				pt.refreshMonotonic();
				pt.pruneSegments();				
			}
		}
	}
}
