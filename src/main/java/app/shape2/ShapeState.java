package app.shape2;

import app.shape.ShapeContainer;

/**
 * A shape state can be restored to an existing shape,
 * and reports the changes that happened back in a changeset.
 */
public abstract class ShapeState {
    /**
     * The container this state is restored to.
     */
    public abstract ShapeContainer getOwner();
    /**
     * Restores the state and returns the containers it changed along the way.
     */
    public abstract ShapeTracker apply();
}
