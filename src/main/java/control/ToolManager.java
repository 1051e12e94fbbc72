package control;

import com.alsatro.Workspace;

import drawing.model.ResourceProvider;

/**
 * Steps the zoom of the workspace through fixed levels, from a quarter to four times the page
 * size, and tells the resources the new scale.
 */
public class ToolManager {
    /**
     * Neighbouring levels are about 1.4 apart, so two steps double the zoom: 0.25, 0.5, 1, 2, 4.
     */
    static final float[] LEVELS = {0.25f, 0.35f, 0.5f, 0.7f, 1f, 1.4f, 2f, 2.8f, 4f};
    /**
     * Index of 1f in LEVELS, the page's own size. It must move with LEVELS if levels are added
     * below it.
     */
    private static final int DEFAULT_LEVEL = 4;

    private Workspace workspace;
    private ResourceProvider resources;
    private int level = DEFAULT_LEVEL;

    public ToolManager(Workspace workspace, ResourceProvider resources) {
        this.workspace = workspace;
        this.resources = resources;
    }

    /**
     * Returns false, changing nothing, at the largest level.
     */
    public boolean zoomIn() {
        if (level == LEVELS.length - 1) {
            return false;
        }
        apply(level + 1);
        return true;
    }

    /**
     * Returns false, changing nothing, at the smallest level.
     */
    public boolean zoomOut() {
        if (level == 0) {
            return false;
        }
        apply(level - 1);
        return true;
    }

    /**
     * Back to the page's own size.
     */
    public void reset() {
        apply(DEFAULT_LEVEL);
    }

    /**
     * Workspace and resources get the same value here, so they never disagree on the scale.
     */
    private void apply(int newLevel) {
        level = newLevel;
        workspace.setScale(LEVELS[level]);
        resources.setScale(LEVELS[level]);
    }
}
