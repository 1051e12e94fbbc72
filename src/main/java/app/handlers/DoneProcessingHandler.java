/*
 * Registers on the bus under the DoneProcessingEvent name and turns finished shapes into container
 * events. An indexed shape, or a finished raw line once it is detached from the workspace, is
 * wrapped in a ContainerEvent and posted back to the same bus. A container event hands its
 * container to the settings' releaseConnector.
 */
package app.handlers;

import app.events.ContainerEvent;
import app.events.EventManager;
import app.events.IndexedShapeEvent;
import app.events.RawLineCreateEvent;
import com.alsatro.AppController;
import com.alsatro.Workspace;

public class DoneProcessingHandler extends ContactBase {
	private EventManager eventBus;
	private AppController controller;
	
	public DoneProcessingHandler(Workspace view, EventManager bus, AppController appController) {
		super(view);
		bus.registerProcessor(this, "DoneProcessingEvent");
		
		eventBus = bus;
		controller = appController;
		
	}

	@Override
	public void onContainerEvent(ContainerEvent e) {
		controller.getSettings().releaseConnector(e.getContainer());
	}
	
	@Override
	public void onIndexedShapeEvent(IndexedShapeEvent e) {
		eventBus.post(new ContainerEvent(e.getShape()));
	}
	
	@Override
	public void onRawLineCreateEvent(RawLineCreateEvent e) {
		// done drawing a rawline
		workspace.detachShape(e.shape2, false);

		eventBus.post(new ContainerEvent(e.shape2));
	}
}
