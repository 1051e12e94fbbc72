/*
 * Contract for objects that receive an Event through one handle call.
 */
package app.handlers;

import app.events.Event;

public interface EventHandler {
	public void handle(Event e);
}
