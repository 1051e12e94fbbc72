package app.snap3;

import app.shape.Vec2;

/**
 * A test that says whether a position is accepted.
 */
public interface Acceptor {
    /**
     * Whether the given position is accepted.
     */
    boolean accept(Vec2 target);
}
