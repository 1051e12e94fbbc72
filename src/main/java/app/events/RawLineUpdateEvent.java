/*
 * Holds the line both as the base shape and as a typed RawLine. It dispatches as a plain shape
 * update and overrides the name with EVENT_NAME.
 */
package app.events;

import app.handlers.ContactBase;
import app.shape.RawLine;

public class RawLineUpdateEvent extends ShapeUpdateEvent {

	public static String EVENT_NAME = "RawLineUpdateEvent";
	public RawLine shape2;

	public RawLineUpdateEvent(RawLine shape) {
		super(shape);
		shape2 = shape;
	}

	@Override
	public void dispatch(ContactBase handler) {
		handler.onShapeUpdateEvent(this);
	}

	@Override
	public String getEventName() {
		return EVENT_NAME;
	}

}
