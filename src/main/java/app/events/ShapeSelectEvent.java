/*
 * Carries the chosen shape to a handler's onShapeSelectEvent.
 */
package app.events;

import app.handlers.ContactBase;
import app.shape.BaseShape;

public class ShapeSelectEvent extends Event  {

	public BaseShape shape;

	public ShapeSelectEvent(BaseShape line) {
		shape = line;
	}

	@Override
	public void dispatch(ContactBase handler) {
		handler.onShapeSelectEvent(this);
	}

}
