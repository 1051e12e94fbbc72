/*
 * Has no constructor. Callers fill its public fields, which start as null, before dispatch to
 * onShapeGroupEvent.
 */
package app.events;

import app.handlers.ContactBase;
import app.shape.BaseShape;
import app.shape.Vec2;

public class ShapeGroupEvent extends Event {

	public BaseShape shape;
	public BaseShape shapes[];
	public Vec2 points[];

	@Override
	public void dispatch(ContactBase handler) {
		handler.onShapeGroupEvent(this);
	}

}
