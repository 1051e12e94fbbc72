package app.editor;

/**
 * A handle on a text box, refreshed by the box's editor once a layout it waited for is done.
 */
interface Handle {
    /**
     * Called only after the layout the editor waited for is done.
     */
    void commit2();
}
