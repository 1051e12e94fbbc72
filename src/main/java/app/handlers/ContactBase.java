/*
 * Base for event handlers. handle passes this handler to the event's dispatch method, and every
 * on-callback here is an empty default, so a subclass overrides only the events it needs.
 * Subclasses share the workspace field.
 */
package app.handlers;

import app.events.ConnectionEvent;
import app.events.CollectionEvent;
import app.events.ContainerEvent;
import app.events.Event;
import app.events.FileEvent;
import app.events.GroupEvent;
import app.events.IndexedShapeEvent;
import app.events.RawLineCreateEvent;
import app.events.ShapeGroupEvent;
import app.events.ShapeCreateEvent;
import app.events.ShapeSelectEvent;
import app.events.ShapeUpdateEvent;

import com.alsatro.Workspace;

public abstract class ContactBase implements EventHandler {
	protected Workspace workspace;
	
	/**
	 * Stores host as the workspace; CircleHelper's attachDocument later overwrites it.
	 */
	protected ContactBase(Workspace host)
	{
		this.workspace = host;
	}

	@Override
	public void handle(Event e) {
		
		e.dispatch(this);
	}
	
	public void onGroupEvent(GroupEvent e){}	
	public void onShapeCreateEvent(ShapeCreateEvent e){}
	public void onContainerEvent(ContainerEvent e){}
	public void onCollectionEvent(CollectionEvent e){}
	public void onFileEvent(FileEvent fileEvent){}
	public void onIndexedShapeEvent(IndexedShapeEvent indexedShapeEvent){}
	public void onRawLineCreateEvent(RawLineCreateEvent event){}
	public void onShapeSelectEvent(ShapeSelectEvent event){}
	public void onShapeUpdateEvent(ShapeUpdateEvent event){}
	public void onConnectionEvent(ConnectionEvent event){}
	public void onShapeGroupEvent(ShapeGroupEvent event){}

	public void finish() {
	}
}
