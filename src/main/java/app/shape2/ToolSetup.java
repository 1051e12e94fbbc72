/*
 * Holds the board, the event manager, and the linker and cache the board provides; all stay unset
 * until setup runs.
 */
package app.shape2;

import app.events.EventManager;
import app.snap3.SnapManager;
import com.alsatro.Workspace;

/**
 * Shared Member Initialization
 */

public class ToolSetup {
    private Workspace board;

    private EventManager history;
    private ShapeLinker2 context;
    private SnapManager stage;

    public void setup(Workspace board, EventManager history) {
        this.board = board;
        this.history = history;
        this.context = board.getScheduler().getLinker();
        this.stage = this.board.getCache();
    }
}
