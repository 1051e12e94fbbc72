package app.snap;

import android.view.View;

import app.shape.Vec2;

public interface DragTarget {
    /**
     * Called when the target is attached; the shown implementations do nothing here.
     */
    void onAttach();

    void onDetach();

    /**
     * Returns the handle's view, creating it on first use.
     *
     * @param hide if true, no view is created.
     *
     * @return null if no view has been created.
     */

    View getView(boolean hide);

    /**
     * Creates a drag action that captures the current state of the target.
     */

    DragAction createDragSession();

    /**
     * Updates the target and its view; returns false when there is no view to show.
     */

    boolean commit();

    /**
     * Returns a copy of the handle's position.
     */

    Vec2 getPosition();
}
