/*
 * Turns each shape in an eraser CollectionEvent into an entry on the undo manager, which is taken
 * from the bus. A graph shape gets an EraseLineCommand whose undoPartial is run at once against
 * the workspace. Other shapes that are not groups get a RemoveShapesAction prepared against the
 * workspace and bus.
 */
package app.handlers;

import java.util.Collection;

import app.events.CollectionEvent;
import app.events.EventManager;
import app.shape.BaseShape;
import app.shape.GraphShape;
import app.shape.ShapeGroup;
import app.shape2.EraseLineCommand;
import app.undo.RemoveShapesAction;
import app.undo.UndoManager;
import com.alsatro.Workspace;

/** 
 * Records an undo action for each shape touched by the eraser.
 */

public class EraserHandler extends ContactBase {
	private EventManager eventBus;
	private UndoManager undoManager;

	
	public EraserHandler(Workspace view, EventManager bus) {
		super(view);
		bus.registerProcessor(this, "eraser");
		eventBus = bus;
		undoManager = bus.getDocument();
	}
	
	@Override
	public void onCollectionEvent(CollectionEvent e) {
		Collection collection = e.items;
		// A null item list records nothing.
		if (collection == null) {
			return;
		}
		// The raw collection is cast unchecked, so any element that is not a BaseShape throws
		// ClassCastException here.
		for (BaseShape shape : (Collection<BaseShape>)collection) {
			BaseShape s = shape;
			if (s instanceof ShapeGroup) { } else if (s instanceof GraphShape) {
				EraseLineCommand elc = new EraseLineCommand((GraphShape)s);
				elc.undoPartial(workspace, eventBus, true);
				undoManager.addAction(elc);
			} else {
				undoManager.addAction(new RemoveShapesAction(s).prepare(workspace, eventBus));
			}
		}
		
	}
}
