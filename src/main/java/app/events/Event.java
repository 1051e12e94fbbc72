/*
 * Base event with public active and handled flags. Each subclass picks its handler method in
 * dispatch, and the name defaults to the simple class name.
 */
package app.events;

import app.handlers.ContactBase;

public abstract class Event {

	public boolean active = true;
	public boolean handled =  false;

	public String getEventName() {
		return getClass().getSimpleName();
	}

	public abstract void dispatch(ContactBase handler);

}
