/*
 * Uses the text shape as both the updated shape and the mask. It dispatches as an ordinary shape
 * update.
 */
package app.events;

import app.editor.TextShape;
import app.handlers.ContactBase;

public class ShapeMaskEvent extends ShapeUpdateEvent {

	private TextShape mask;

	public ShapeMaskEvent(TextShape textShape) {
		super(textShape);
		mask = textShape;
	}

	@Override
	public void dispatch(ContactBase handler) {
		handler.onShapeUpdateEvent(this);
	}

	public TextShape getMask() {
		return mask;
	}

}
