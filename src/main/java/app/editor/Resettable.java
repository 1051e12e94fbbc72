/*
 * Callback that EditorView runs on each registered listener when it finishes hiding itself.
 */
package app.editor;

interface Resettable {
    void reset();
}
