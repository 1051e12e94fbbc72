package app.handlers;

import app.events.ConnectionEvent;
import app.events.CollectionEvent;
import app.events.ContainerEvent;
import app.events.Event;
import app.events.FileEvent;
import app.events.GroupEvent;
import app.events.IndexedShapeEvent;
import app.events.RawLineCreateEvent;
import app.events.ShapeCreateEvent;
import app.events.ShapeSelectEvent;
import app.events.ShapeUpdateEvent;

import com.alsatro.Workspace;

/**
 * Base event handler whose visit methods do nothing; subclasses override only the event kinds they
 * handle.
 */
public abstract class ContactBase implements EventHandler {
	protected Workspace host;
	
	protected ContactBase(Workspace host)
	{
		this.host = host;
	}

	@Override
	public void handle(Event e) {
		
		// The event itself picks which visit method runs, so this class needs no switch on event
		// type.
		e.dispatch(this);
	}
	
	public void visitGroup(GroupEvent e){}	
	public void visitShapeCreate(ShapeCreateEvent e){}
	public void visitContainer(ContainerEvent e){}
	public void visitCollection(CollectionEvent e){}
	public void visitFile(FileEvent fileEvent){}
	public void visitIndexedShape(IndexedShapeEvent indexedShapeEvent){}
	public void visitRawLineCreate(RawLineCreateEvent event){}
	public void visitShapeSelect(ShapeSelectEvent event){}
	public void visitShapeUpdate(ShapeUpdateEvent event){}
	public void visitConnection(ConnectionEvent event){}

	/**
	 * Does nothing by default.
	 */
	public void finish() {
	}
}
