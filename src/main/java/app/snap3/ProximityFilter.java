package app.snap3;

import app.snap2.SnapConnector;

import java.util.Collection;
import java.util.HashSet;

/**
 * Accepts connectors whose target is in the given set. Other connectors are
 * rejected when exclusive, otherwise accepted with their shift increased by
 * three margins.
 */
public class ProximityFilter implements Filter {
    private HashSet excluded;
    private boolean exclusive;
    private float margin;

    /**
     * @param exclude   objects that should NOT receive a pushed outward score
     * @param exclusive if true, reject any candidate not in {@code exclude}
     * @param size      scaled base size used to compute the outward push
     */
    public ProximityFilter(Collection exclude, boolean exclusive, float size) {
        this.excluded = new HashSet(exclude);
        this.exclusive = exclusive;
        this.margin = size;
        
    }

    @Override
    public boolean accept(SnapConnector connector) {
        // Targets in the set pass unchanged whether or not the filter is exclusive.
        if (excluded.contains(connector.snapTarget))
            return true;
        if (exclusive)
            return false;
        // This changes the connector in place, so each accept call on the same connector adds
        // another 3 * margin.
        connector.score += 3 * margin;
        return true;
    }
}
