package tools;

/**
 * The editor's tool bar, told when the document changed so it can refresh undo and hints.
 */
public interface ToolListener {
    /**
     * Says nothing of what changed, only that something did.
     */
    void onDocumentChanged();
}
