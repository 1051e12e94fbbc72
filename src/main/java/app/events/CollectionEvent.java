/*
 * Carries a collection, stored as given, to a handler's onCollectionEvent.
 */
package app.events;

import app.handlers.ContactBase;

import java.util.Collection;

public class CollectionEvent extends Event {

	public Collection items;

	public CollectionEvent(Collection shapeSet2) {
		items = shapeSet2;
	}

	@Override
	public void dispatch(ContactBase handler) {
		handler.onCollectionEvent(this);
	}
}
