/*
 * Carries one RawLine container to a handler's onContainerEvent.
 */
package app.events;

import app.handlers.ContactBase;
import app.shape.RawLine;

public class ContainerEvent extends Event {

	private RawLine container;

	public ContainerEvent(RawLine container ) {
		this.container = container;
	}

	@Override
	public void dispatch(ContactBase handler) {
		handler.onContainerEvent(this);
	}

	public RawLine getContainer() {
		return container;
	}

}
