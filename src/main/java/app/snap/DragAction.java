package app.snap;

/**
 * A recorded drag state that can be replayed to put a target back where it was.
 */
public interface DragAction {
    /* Resets the target before its state is restored */
    void start();

    /* Restores the state captured when the action was created, unless nothing changed */
    void finish();

    /* Owner of drag target */
    DragTarget getTarget();

    /**
     * Returns whether the target is still in the state captured when the action was created.
     * */
    boolean isUnchanged();
}
