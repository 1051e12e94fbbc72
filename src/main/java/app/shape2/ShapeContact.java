package app.shape2;

import app.events.EventManager;
import app.events.ShapeCreateEvent;
import app.handlers.ContactBase;
import app.handlers.EventHandler;
import app.shape.ShapeManager;
import com.alsatro.Workspace;

/**
 * ShapeContact registers itself for "ShapeContactEvent" events.
 * It is a subclass of ContactBase, which implements the EventHandler
 * interface.
 */
public class ShapeContact extends ContactBase implements EventHandler {

    private ShapeManager world;
    private Workspace board;
    private EventManager history;

    private ShapeLinker2 tools;

    public ShapeContact(Workspace board, EventManager history) {
        super(board);
        this.history = history;
        this.board = board;
        // Registration happens in the constructor, so every instance receives the events as soon
        // as it is built.
        history.registerProcessor(this, "ShapeContactEvent");
        this.world = board.getScheduler();
        this.tools = world.getLinker();
    }

    @Override
    public void onShapeCreateEvent(ShapeCreateEvent shapes) {
        // no action on contact
    }
}
