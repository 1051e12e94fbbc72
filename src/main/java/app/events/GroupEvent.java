/*
 * Gathers sets describing a container group for onGroupEvent handlers. The constructor fills setG
 * with the group's children and setI through AreaUpdater, unless allowEmpty is set. setF refers to
 * the document's own shape set. The shared and remaining sets are null until callers assign them.
 * linkGroup lets several events share one set.
 */
package app.events;

import app.handlers.ContactBase;
import app.shape.ShapeContainer;
import app.shape2.AreaUpdater;
import app.shape2.ShapeTracker;

import java.util.Collection;
import java.util.HashSet;

public class GroupEvent extends Event {

	public ShapeContainer group;
	public boolean debugFlagE = false;
	public boolean debugFlagK = false;


	public HashSet sharedSetD;
	public HashSet setG;
	public HashSet sharedSetH;
	public HashSet setI;
	public HashSet sharedSetJ;
	public HashSet setF;

	public GroupEvent(ShapeContainer shape, ShapeTracker document) {
		this(shape, false, document);
	}

	/**
	 * With allowEmpty true, setG starts empty and setI is not filled. setF is assigned only when a
	 * document is given.
	 */
	public GroupEvent(ShapeContainer shape, boolean allowEmpty,  ShapeTracker document) {
		group = shape;

		setG = allowEmpty ? new HashSet() : new HashSet(group.getChildren2());
		setI = new HashSet();
		if (document != null) {
			setF = document.shapes;
		}
		if (!allowEmpty) {
			AreaUpdater.collectFromShape(shape, setI, null,  false);
		}

	}
	public static void linkGroup(Collection events) {
		HashSet sharedSet = new HashSet();
		// Every element must be a GroupEvent, or the cast throws. All of them receive the same new
		// set.
		for (Object e : events) {
			((GroupEvent) e).sharedSetH = sharedSet;
		}
	}

	@Override
	public void dispatch(ContactBase handler) {
		handler.onGroupEvent(this);
	}
}
