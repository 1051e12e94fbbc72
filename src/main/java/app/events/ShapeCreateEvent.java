/*
 * Routes to onShapeCreateEvent. added defaults to true. With the one-argument constructor,
 * container and shapeList stay null.
 */
package app.events;

import app.handlers.ContactBase;
import app.shape.RawLine;
import app.shape.SegmentPath;

import java.util.List;

public class ShapeCreateEvent extends ShapeUpdateEvent {

	private RawLine container;
	public boolean added = true;
	private List shapeList;

	public ShapeCreateEvent(SegmentPath shape) {
		super(shape);
	}

	public ShapeCreateEvent(SegmentPath shape, RawLine container, List shapeList) {
		super(shape);
		this.container = container;
		this.shapeList = shapeList;
	}

	@Override
	public void dispatch(ContactBase handler) {
		handler.onShapeCreateEvent(this);
	}

}
