/*
 * Pairs an int index with a RawLine and routes to onIndexedShapeEvent.
 */
package app.events;

import app.handlers.ContactBase;
import app.shape.RawLine;

public class IndexedShapeEvent extends Event {

	private int index;
	private RawLine shape;

	public IndexedShapeEvent(int index, RawLine shape) {
		this.index = index;
		this.shape = shape;
	}

	@Override
	public void dispatch(ContactBase handler) {
		handler.onIndexedShapeEvent(this);
	}

	public int getIndex() {
		return index;
	}

	public RawLine getShape() {
		return shape;
	}

}
