/*
 * Describes one raw line and the line shapes connected to it, each paired with a Segment, and
 * routes to onConnectionEvent.
 */
package app.events;

import app.handlers.ContactBase;
import app.layout.Segment;
import app.shape.LineShape;
import app.shape.RawLine;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class ConnectionEvent extends Event {

	private RawLine shape;
	private List entries = new LinkedList();
	private HashMap mapping = new HashMap();

	public ConnectionEvent(RawLine line) {
		shape = line;
	}

	@Override
	public void dispatch(ContactBase handler) {
		handler.onConnectionEvent(this);
	}

	/**
	 * The list keeps insertion order. If the same shape is added twice, it appears twice in the
	 * list while the map keeps only the last segment.
	 */
	public void addEntry(LineShape shape2, Segment connection) {
		mapping.put(shape2, connection);
		entries.add(shape2);
	}

	public ConnectionEvent(LineShape shape2, RawLine shape, Segment connection) {
		this(shape);
		addEntry(shape2, connection);
	}
}
