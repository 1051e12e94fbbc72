/*
 * Records each container's state before an edit and later reapplies those states, posting
 * GroupEvents for the affected top-level shapes. save keeps only the first state per container, so
 * the earliest state wins. restore first builds one event per root container and can record
 * current states into another tracker for reversal. It then applies every saved state and finally
 * posts the events. SplitCommand relies on this pairing: restoring into an after-tracker, then
 * restoring that tracker, undoes the change.
 */
package app.shape2;

import app.events.EventManager;
import app.events.GroupEvent;
import app.shape.BaseShape;
import app.shape.GraphShape;
import app.shape.ShapeContainer;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

public class ShapeTracker {
    public HashMap states = new HashMap();
    public HashSet shapes = new HashSet();

    public void save (ShapeContainer container) {
        if (container == null) return;
        // A state already saved is kept, so later saves during the same edit cannot overwrite the
        // earlier state.
        if (states.containsKey(container)) return;
        states.put(container, container.getBounds2());
    }

    public void saveShape (BaseShape shape) {
        if (shape == null) return;
        if (!(shape instanceof ShapeContainer)) return;
        save ((ShapeContainer) shape);
    }

    public void clear() {
        states.clear();
        shapes.clear();
    }

    public void restore(ShapeTracker before, HashSet jSet, EventManager actions) {
        HashSet groupShapes = new HashSet();
        // Roots of the given shapes that are containers receive an event even when no state was
        // saved for them.
        if (jSet!=null) {
            for (GraphShape pathShape : (HashSet<GraphShape>) jSet) {
                BaseShape root = pathShape. getRoot();
                if (root instanceof ShapeContainer) {
                    groupShapes.add (root);
                }
            }
        }

        HashMap hiMap = new HashMap();
        for (ShapeState state : (Collection<ShapeState>) states.values()) {
            ShapeContainer shape = state.getOwner();

            // The current state is captured before any state is applied, so before holds the
            // membership as it was just prior to this restore.
            if (before != null) {
                before.save(shape);
            }
            GroupEvent event;
            if ((((BaseShape) shape).container == null)) {
                event = new GroupEvent(shape, before);
            } else {
                // events for nested shapes go to their root
                shape = (ShapeContainer) ((BaseShape)shape).getRoot();
                if (hiMap.containsKey(shape)) continue;
                event = new GroupEvent(shape, before);
            }
            hiMap.put(shape, event);
        }

        // States are applied only after every event is built and every current state is saved into
        // before.
        for (ShapeState state : (Collection<ShapeState>) states.values()) {
            state.apply();
        }

        if (actions == null) return;

        GroupEvent.linkGroup(hiMap.values());

        for (Object shapex : hiMap.keySet()){
            ShapeContainer group = (ShapeContainer)shapex;
            GroupEvent e = (GroupEvent) hiMap.get(group);
            e.sharedSetJ = jSet;
            e.sharedSetD = this.shapes;
            e.debugFlagE = true;
            // Roots that already have an event are dropped, so the loop below posts only for jSet
            // roots that had no saved state.
            groupShapes.remove(group);
            actions.post(e);
        }

        for (Object shapex : groupShapes) {
            ShapeContainer group = (ShapeContainer)shapex;
            GroupEvent event = new GroupEvent(group, before);
            event.sharedSetJ = jSet;
            event.sharedSetD = this.shapes;
            event.debugFlagE = true;
            actions.post(event);
        }
    }
}
