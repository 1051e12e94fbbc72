/*
 * Registered under the ForceRecogEvent name, it reads an indexed shape event and uses the index to
 * pick which forced fit the workspace scheduler applies to the shape, then refreshes the hints.
 */
package app.handlers;

import app.events.EventManager;
import app.events.IndexedShapeEvent;
import com.alsatro.AppController;
import com.alsatro.Workspace;
import com.alsatro.ui.menu.HintController;

/**
 * Forces a recognition on a particular region.
 */
public class ForceRecogHandler extends ContactBase {
	private AppController controller;
	
	public ForceRecogHandler(Workspace view, EventManager bus, AppController appController) {
		super(view);
		
		controller = appController;
		bus.registerProcessor(this, "ForceRecogEvent");

	}
	

	@Override
	public void onIndexedShapeEvent(IndexedShapeEvent e) {
		int index = e.getIndex();
		// Index 1 forces a straight line, 2 a circle and 3 a Bezier; any other index changes
		// nothing, though the hints still refresh.
		switch (index) {
		case 1:
			workspace.getScheduler().forceStraightLine(e.getShape());
			break;
		case 2:
			workspace.getScheduler().forceCircle(e.getShape());
			break;
		case 3:
			workspace.getScheduler().forceBezier(e.getShape());
			break;
		}

		HintController.refresh(true);
	}
}
