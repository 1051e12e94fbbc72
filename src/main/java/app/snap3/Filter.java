package app.snap3;

import app.snap2.SnapConnector;

/**
 * Decides whether a snap candidate is kept; lookForAndApplySnapShapes drops the rejected ones.
 */
public interface Filter {
    /**
     * Returning false drops the candidate; true keeps it.
     */
    boolean accept(SnapConnector connector);
}
