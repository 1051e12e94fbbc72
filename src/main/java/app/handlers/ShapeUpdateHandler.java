/*
 * Registered under the ShapeMaskEvent class name; for each mask event it lays out the TextShape
 * outline, marks the shape touched and then recomputes its bounds, so the bounds follow the new
 * layout.
 */
package app.handlers;

import app.editor.TextShape;
import app.events.Event;
import app.events.EventManager;
import app.events.ShapeMaskEvent;
import com.alsatro.Workspace;

public class ShapeUpdateHandler extends ContactBase {
	private EventManager eventBus;
	public ShapeUpdateHandler(Workspace view, EventManager bus) {
		super(view);
		
		
		bus.registerProcessor(this, ShapeMaskEvent.class.getName());
		
		eventBus = bus;
	}
	
	@Override
	public void handle(Event e) {
		if (e instanceof ShapeMaskEvent) {
			TextShape ts = ((ShapeMaskEvent)e).getMask();
			ts.layoutOutline();
			ts.touch();
			ts.recomputeBounds();
		}
	}

}
