/*
 * Routes to onRawLineCreateEvent instead of onShapeUpdateEvent, but keeps the inherited event name
 * "RawLineUpdateEvent".
 */
package app.events;

import app.handlers.ContactBase;
import app.shape.RawLine;

public class RawLineCreateEvent extends RawLineUpdateEvent {

	public RawLineCreateEvent(RawLine shape) {
		super(shape);
	}

	@Override
	public void dispatch(ContactBase handler) {
		handler.onRawLineCreateEvent(this);
	}

}
